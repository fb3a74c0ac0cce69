/*
 * Stand-in for the calling back end, a server that connects two phones and can't be had here.
 * A small HTTP server on loopback, at the port that Constant.URL names:
 *     java stubs/server/callserver/CallServer.java
 * The tests start it themselves. It checks the key and both numbers, keeps its own call records,
 * answers connectCall and getCallStatus, and finishes a call at its third status request.
 */
package callserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class CallServer {
    public static final int PORT = 8089;
    static final String KEY = "belviria-calling-key";
    /** Every call connected, oldest first. */
    public static final List<Call> calls = new ArrayList<>();
    private static HttpServer server;

    public static class Call {
        public final int id;
        public final String callerNo, receiverNo;
        final long connectedAt = System.currentTimeMillis();
        public int statusRequests;
        long duration;

        Call(int id, String callerNo, String receiverNo) {
            this.id = id;
            this.callerNo = callerNo;
            this.receiverNo = receiverNo;
        }

        public boolean finished() {
            return statusRequests >= 3;
        }
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Call server stand-in listening on 127.0.0.1:" + PORT);
    }

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
                Map<String, String> form = new HashMap<>();
                for (String field : (scanner.hasNext() ? scanner.next() : "").split("&")) {
                    String[] pair = field.split("=", 2);
                    form.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
                }
                byte[] body = answer(form).getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    public static synchronized void stop() {
        server.stop(0);
        server = null;
    }

    static synchronized String answer(Map<String, String> form) {
        String callerNo = form.get("callerNo"), receiverNo = form.get("receiverNo");
        if (!KEY.equals(form.get("key"))) {
            return refuse("Invalid key");
        } else if (callerNo == null || !callerNo.matches("\\d{10,15}")) {
            return refuse("callerNo must be 10 to 15 digits");
        } else if (receiverNo == null || !receiverNo.matches("\\d{10,15}")) {
            return refuse("receiverNo must be 10 to 15 digits");
        } else if ("connectCall".equals(form.get("postType"))) {
            Call call = new Call(calls.size() + 1, callerNo, receiverNo);
            calls.add(call);
            return "{\"success\":\"true\",\"message\":\"Call " + call.id + " is connecting\"}";
        } else if ("getCallStatus".equals(form.get("postType"))) {
            for (int i = calls.size() - 1; i >= 0; i--) {
                Call call = calls.get(i);
                if (call.callerNo.equals(callerNo) && call.receiverNo.equals(receiverNo)) {
                    call.statusRequests++;
                    if (call.statusRequests == 3) {
                        call.duration = (System.currentTimeMillis() - call.connectedAt) / 1000;
                    }
                    return "{\"success\":\"true\",\"message\":\"Status of call " + call.id + "\",\"callstatus\":{"
                            + "\"id\":\"" + call.id + "\",\"callerNo\":\"" + call.callerNo + "\",\"receiverNo\":\"" + call.receiverNo
                            + "\",\"dialstatus\":\"" + (call.statusRequests < 2 ? "RINGING" : "ANSWERED")
                            + "\",\"callfinishstatus\":\"" + (call.finished() ? "FINISHED" : "INPROGRESS")
                            + "\",\"callduration\":\"" + call.duration + "\"}}";
                }
            }
            return refuse("No call between these numbers");
        }
        return refuse("Unknown postType");
    }

    private static String refuse(String message) {
        return "{\"success\":\"false\",\"message\":\"" + message + "\"}";
    }
}
