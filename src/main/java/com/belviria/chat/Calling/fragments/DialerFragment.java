/*
 * Builds a keypad that collects a number, lists the phone's missed calls, and places calls through
 * a server instead of the phone's own dialer. Pressing call sends a connectCall POST. A reply
 * whose success is true hides the call key and starts polling getCallStatus, with a new poll 3000
 * ms after each unfinished reply, until the status reads FINISHED or a reply fails. The poll count
 * in status, the progress dialog and the request maps are fields shared across these callbacks,
 * and onSuccess and onFailure reset them for the next call.
 */
package com.belviria.chat.Calling.fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.belviria.chat.Calling.adapters.MissCallAdapter;
import com.belviria.chat.Calling.models.MissCall;
import com.belviria.chat.Calling.network.PostStringRequest;
import com.belviria.chat.Calling.network.StringRequestListener;
import com.belviria.chat.Calling.utilities.Constant;
import com.belviria.chat.R;
import com.belviria.chat.baseUtils.UserSessionManager;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every key and as the StringRequestListener for both kinds of
 * server reply, which are told apart by the type tag passed to PostStringRequest.
 */
public class DialerFragment extends Fragment implements View.OnClickListener, StringRequestListener {
    private TextView tv_number;
    private Button btn_clear;
    private Button btn_call;
    private Button btn_0, btn_1, btn_2, btn_3, btn_4, btn_5, btn_6, btn_7, btn_8, btn_9, btn_h, btn_star;
    /**
     * Holds the digits typed so far; the display shows this string, while the empty check and the
     * request maps read the display text back.
     */
    private String number = "";
    private static final int MY_PERMISSION_REQUEST = 1;

    RecyclerView my_recycler_view;
    /**
     * Both request builders write into mapobject and return it, so after the first poll
     * mapobjectStatus refers to that same map and each request overwrites the previous postType.
     */
    Map<String, String> mapobject, mapobjectStatus;
    /**
     * Holds whichever progress dialog was created last: the wait dialog from callApi or the
     * in-progress dialog from the first unfinished poll.
     */
    ProgressDialog pDialog;
    UserSessionManager sessionManager;

    /**
     * Created in onCreateView on the main thread, so the delayed polls also run on the main
     * thread.
     */
    private Handler handler;

    /**
     * Counts unfinished status replies for the current call; 1 marks the first one, which opens
     * the in-progress dialog, and 0 means no call is being tracked.
     */
    int status = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View myView = inflater.inflate(R.layout.activity_dialer, container, false);

        sessionManager = new UserSessionManager(getActivity());
        mapobject = new HashMap<String, String>();
        handler = new Handler();
        mapobjectStatus = new HashMap<String, String>();
        my_recycler_view = (RecyclerView) myView.findViewById(R.id.my_recycler_view);


        tv_number = (TextView) myView.findViewById(R.id.tv_number);
        btn_call = (Button) myView.findViewById(R.id.btn_call);
        btn_call.setClickable(true);
        btn_call.setOnClickListener(this);

        btn_clear = (Button) myView.findViewById(R.id.btn_clear);
        btn_clear.setOnClickListener(this);
        btn_0 = (Button) myView.findViewById(R.id.btn_0);
        btn_0.setOnClickListener(this);

        btn_1 = (Button) myView.findViewById(R.id.btn_1);
        btn_1.setOnClickListener(this);
        btn_2 = (Button) myView.findViewById(R.id.btn_2);
        btn_2.setOnClickListener(this);
        btn_3 = (Button) myView.findViewById(R.id.btn_3);
        btn_3.setOnClickListener(this);
        btn_4 = (Button) myView.findViewById(R.id.btn_4);
        btn_4.setOnClickListener(this);
        btn_5 = (Button) myView.findViewById(R.id.btn_5);
        btn_5.setOnClickListener(this);
        btn_6 = (Button) myView.findViewById(R.id.btn_6);
        btn_6.setOnClickListener(this);
        btn_7 = (Button) myView.findViewById(R.id.btn_7);
        btn_7.setOnClickListener(this);
        btn_8 = (Button) myView.findViewById(R.id.btn_8);
        btn_8.setOnClickListener(this);
        btn_9 = (Button) myView.findViewById(R.id.btn_9);
        btn_9.setOnClickListener(this);
        btn_h = (Button) myView.findViewById(R.id.btn_h);
        btn_h.setOnClickListener(this);
        btn_star = (Button) myView.findViewById(R.id.btn_star);
        btn_star.setOnClickListener(this);

        // Rows never change the list's own size, which lets RecyclerView skip re-measuring it when
        // items change.
        my_recycler_view.setHasFixedSize(true);

        /*adding divider*/
        my_recycler_view.addItemDecoration(new HorizontalDividerItemDecoration.Builder(getActivity()).
                color(Color.parseColor("#dfdfdf")).
                sizeResId(R.dimen.divider).
                marginResId(R.dimen.leftmargin, R.dimen.rightmargin).
                build());


        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        my_recycler_view.setLayoutManager(linearLayoutManager);


        // CALL_PHONE, with READ_CALL_LOG beside it, is requested as soon as the view is created if it is
        // not already granted.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CALL_PHONE)) {
                requestPermissions(new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG}, MY_PERMISSION_REQUEST);
            } else {
                requestPermissions(new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG}, MY_PERMISSION_REQUEST);
            }
        }

        return myView;
    }

    /**
     * Lists the phone's missed calls each time the dialer shows, once READ_CALL_LOG is granted.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
            List<MissCall> missCalls = new ArrayList<>();
            // Filters on TYPE = MISSED_TYPE through a bound argument and sorts by DATE descending,
            // so the newest missed call comes first.
            Cursor cursor = getActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, CallLog.Calls.TYPE + " = ?",
                    new String[]{String.valueOf(CallLog.Calls.MISSED_TYPE)}, CallLog.Calls.DATE + " DESC");
            // Each row becomes a MissCall made of the cached contact name and the number; with no
            // missed calls an empty list goes to the adapter.
            while (cursor.moveToNext()) {
                missCalls.add(new MissCall(cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME)),
                        cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER))));
            }
            cursor.close();
            // A fresh adapter replaces the old one on every resume, so calls missed while away
            // from the screen appear when it returns.
            my_recycler_view.setAdapter(new MissCallAdapter(getActivity(), missCalls));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSION_REQUEST:
                // Only the first result is checked, and it belongs to CALL_PHONE because that
                // permission is requested first; a denial, or an empty result from a cancelled
                // request, does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(getActivity(), "Permission Granted", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), "No Permission Granted", Toast.LENGTH_LONG).show();
                        getActivity().finish();
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Each key appends its symbol to number and redraws the display; for example, pressing 4
        // and then 2 gives "42".
        switch (v.getId()) {
            case R.id.btn_0:
                number += "0";
                tv_number.setText(number);
                break;
            case R.id.btn_1:
                number += "1";
                tv_number.setText(number);
                break;
            case R.id.btn_2:
                number += "2";
                tv_number.setText(number);
                break;
            case R.id.btn_3:
                number += "3";
                tv_number.setText(number);
                break;
            case R.id.btn_4:
                number += "4";
                tv_number.setText(number);
                break;
            case R.id.btn_5:
                number += "5";
                tv_number.setText(number);
                break;
            case R.id.btn_6:
                number += "6";
                tv_number.setText(number);
                break;
            case R.id.btn_7:
                number += "7";
                tv_number.setText(number);
                break;
            case R.id.btn_8:
                number += "8";
                tv_number.setText(number);
                break;
            case R.id.btn_9:
                number += "9";
                tv_number.setText(number);
                break;
            case R.id.btn_h:
                number += "#";
                tv_number.setText(number);
                break;
            case R.id.btn_star:
                number += "*";
                tv_number.setText(number);
                break;
            case R.id.btn_call:
                Log.i("event", "Clicked");
                // An empty display gets an error mark instead of starting a call.
                if (tv_number.getText().length() < 1) {
                    tv_number.setError("enter phone number");
                } else {

                    callApi();
                }

                break;
            case R.id.btn_clear:
                // Backspace drops the last character, so "425" becomes "42"; on an empty number
                // the guard skips substring, which would otherwise get an end index of -1.
                int length = number.length();
                if (number.length() > 0) {
                    number = number.substring(0, length - 1);
                    tv_number.setText(number);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onSuccess(String result, String type) throws JSONException {
        // type is the tag given when the request was sent: "call" for connectCall and "status" for
        // getCallStatus.
        switch (type) {
            case "call":
                Log.d("Response_call", result);
                JSONObject object = new JSONObject(result);
                // optString returns an empty string for a missing key, so a reply whose success is
                // neither true nor false matches no branch and leaves the wait dialog open.
                String success = object.optString("success");
                String msg = object.optString("message");
                if (success.equalsIgnoreCase("true")) {
                    pDialog.dismiss();
                    // The call key stays hidden and unclickable while the call is polled, and is
                    // restored when FINISHED arrives or polling fails.
                    btn_call.setVisibility(View.GONE);
                    btn_call.setClickable(false);
                    // Sends the first status poll straight away; every later poll is scheduled
                    // from the "status" branch.
                    callStatusApi();
                } else if (success.equalsIgnoreCase("false")) {
                    pDialog.dismiss();
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                }
                break;
            case "status":
                Log.d("status_response", result);
                JSONObject jsonObject = new JSONObject(result);
                String statusSuccess = jsonObject.optString("success");
                String statusMessage = jsonObject.optString("message");
                if (statusSuccess.equalsIgnoreCase("true")) {
                    // The finish state sits in a nested callstatus object under the key
                    // callfinishstatus.
                    JSONObject callStatus = jsonObject.optJSONObject("callstatus");
                    String callfinishstatus = callStatus.optString("callfinishstatus");
                    // FINISHED is compared ignoring case; it ends polling, brings back the call
                    // key and resets the count so the next call starts from 0.
                    if (callfinishstatus.equalsIgnoreCase("FINISHED")) {
                        pDialog.dismiss();
                        btn_call.setVisibility(View.VISIBLE);
                        btn_call.setClickable(true);
                        status = 0;
                    } else {
                        // poll the call status again until the call is finished
                        status++;
                        // Each new poll is sent 3000 ms after the previous reply, so a 30-second
                        // call takes about ten polls; the main thread stays free meanwhile.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                callStatusApi();
                            }
                        }, 3000);

                        // Only the first unfinished reply opens the dialog; later replies push the
                        // count to 2, 3 and so on and only reschedule, so one dialog stays up
                        // until FINISHED or a failure dismisses it.
                        if (status == 1) {
                            pDialog = new ProgressDialog(getActivity());
                            pDialog.setMessage("Call in progress ... ");
                            pDialog.setCanceledOnTouchOutside(false);
                            pDialog.show();
                        }
                    }
                } else {
                    // Polling stops, so the call key comes back and the server's message shows.
                    onFailure(0, statusMessage);
                }
                break;
        }
    }

    @Override
    public void onFailure(int responseCode, String responseMessage) {
        // Resets the same state as a FINISHED reply, so after an error the call key is usable and
        // the count starts again from 0.
        pDialog.dismiss();
        btn_call.setVisibility(View.VISIBLE);
        btn_call.setClickable(true);
        status = 0;
        Toast.makeText(getActivity(), responseMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * The wait dialog cannot be dismissed by touching outside it; onSuccess dismisses it once the
     * reply has a true or false success value, and onFailure on an error.
     */
    public void callApi() {
        Log.i("CALLING_API", "executing");
        pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage("Please wait ...");
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.show();
        // The builder ignores both string arguments.
        mapobject = signatureobject("", "");
        new PostStringRequest(getActivity(), mapobject, this, "call");
    }

    /**
     * Fills the shared map for connectCall: the caller comes from the session, and the receiver is
     * 91 followed by the display text, so "12345" is sent as "9112345".
     */
    private Map<String, String> signatureobject(String encrypt, String decrypt) {
        mapobject.put("key", Constant.BASEKEY);
        mapobject.put("postType", "connectCall");
        mapobject.put("callerNo", sessionManager.getPhoneNumber());
        Log.i("callerno", sessionManager.getPhoneNumber());
        mapobject.put("receiverNo", "91" + tv_number.getText().toString());
        return mapobject;
    }

    /**
     * Fills the same fields as signatureobject but with postType getCallStatus, again in
     * mapobject. Because the receiver is read from the display at each poll, editing the keypad
     * during a call changes what later polls send.
     */
    private Map<String, String> signatureobjectStatus(String encrypt, String decrypt) {
        mapobject.put("key", Constant.BASEKEY);
        mapobject.put("postType", "getCallStatus");
        mapobject.put("callerNo", sessionManager.getPhoneNumber());
        mapobject.put("receiverNo", "91" + tv_number.getText().toString());
        return mapobject;
    }

    /**
     * Sends one status request per call. More polls are scheduled only from onSuccess, so polling
     * stops once a reply is FINISHED, unsuccessful or failed.
     */
    public void callStatusApi() {

        mapobjectStatus = signatureobjectStatus("", "");
        new PostStringRequest(getActivity(), mapobjectStatus, this, "status");
    }
}
