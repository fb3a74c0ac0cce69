/*
 * Lists phone contacts in a ListView with a name filter and a call button on each row that asks a
 * server to connect a call. Tapping the button normalizes the contact's number into phno and posts
 * a connectCall request; on success the adapter polls getCallStatus every three seconds through
 * onSuccess and callStatusApi until the server reports FINISHED or a failure. The progress dialog,
 * the phone number, the request map and the poll counter are shared fields, so one call is tracked
 * at a time. The context must be an Activity, since each request casts it to one.
 */
package com.belviria.chat.Calling.adapters;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belviria.chat.Calling.models.SelectUser;
import com.belviria.chat.Calling.network.PostStringRequest;
import com.belviria.chat.Calling.network.StringRequestListener;
import com.belviria.chat.Calling.utilities.Constant;
import com.belviria.chat.Calling.utilities.RoundImage;
import com.belviria.chat.R;
import com.belviria.chat.baseUtils.UserSessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectUserAdapter extends BaseAdapter implements StringRequestListener {
    /**
     * _data is the displayed list and is the caller's own list, so filter changes it in place;
     * arraylist is a snapshot of it taken in the constructor and is what filter searches.
     */
    public List<SelectUser> _data;
    Context _c;
    ViewHolder viewHolder;
    RoundImage roundedImage;
    Map<String, String> mapobject,mapobjectStatus;
    String phno;
    UserSessionManager sessionManager;
    ProgressDialog pDialog;
    /**
     * Created in the constructor, so delayed polls run on the looper of the thread that built the
     * adapter.
     */
    Handler handler;
    private ArrayList<SelectUser> arraylist;
    /**
     * Counts status replies that were not yet FINISHED; it goes back to 0 when a call ends or
     * fails, and is 1 on the first unfinished reply, which is when the in-progress dialog appears.
     */
    int status = 0;
    static class ViewHolder {
        CheckBox check;
        TextView phone,title;
        ImageView imageView;
        Button ic_call;
    }

    public SelectUserAdapter(List<SelectUser> list, Context context) {
        _data = list;
        _c = context;
        this.arraylist = new ArrayList<>();
        this.arraylist.addAll(_data);
        mapobject = new HashMap<>();
        mapobjectStatus = new HashMap<>();
        sessionManager = new UserSessionManager(_c);
        handler = new Handler();
    }

    @Override
    public int getCount() {
        return _data.size();
    }

    @Override
    public Object getItem(int position) {
        return _data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    @TargetApi(21)
    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        // Inflates a row only when ListView has none to reuse; the views are still looked up again
        // on every call.
        if (view == null) {
            LayoutInflater vi = (LayoutInflater)_c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.single_contact, null);
            Log.e("Inside","here--------------------------- In view1");
        }else{
            Log.e("Inside","here--------------------------- In view2");
        }
        viewHolder = new ViewHolder();
        viewHolder.title = (TextView) view.findViewById(R.id.name);
        viewHolder.check = (CheckBox) view.findViewById(R.id.check);
        viewHolder.phone = (TextView) view.findViewById(R.id.no);
        viewHolder.imageView = (ImageView) view
                .findViewById(R.id.pic);
        viewHolder.ic_call = (Button) view.findViewById(R.id.ic_call_cont);
        // The listener captures position i and reads _data at click time, so it dials whichever
        // contact sits at that index in the current, possibly filtered list.
        viewHolder.ic_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Strips a leading +91 or 0, then all spaces and hyphens: +91 98765-43210 becomes
                // 9876543210, which the request maps send as 919876543210.
                if(_data.get(i).getPhone().startsWith("+91")){
                    phno = _data.get(i).getPhone().replace("+91","").trim();
                    phno = phno.replace(" ", "").trim();
                    phno = phno.replace("-","").trim();
                }else if(_data.get(i).getPhone().startsWith("0")){
                    phno = _data.get(i).getPhone().substring(1).trim();
                    phno = phno.replace(" ", "").trim();
                    phno = phno.replace("-","").trim();
                }else{
                    phno = _data.get(i).getPhone().trim();
                    phno = phno.replace(" ", "").trim();
                    phno = phno.replace("-","").trim();
                }
                // Stays up until the connect reply arrives; a success dismisses it directly, a
                // failure through onFailure.
                pDialog = new ProgressDialog(_c);
                pDialog.setMessage("Please wait ...");
                pDialog.setCanceledOnTouchOutside(false);
                pDialog.show();
                mapobject = signatureobject("", "");
                new PostStringRequest((Activity) _c, mapobject, SelectUserAdapter.this, "call");
            }
        });
        SelectUser data = _data.get(i);

            viewHolder.title.setText(data.getName());
            viewHolder.check.setChecked(data.getCheckedBox());
            viewHolder.phone.setText(data.getPhone());

        try {
            if (data.getThumb() != null)
            {
                viewHolder.imageView.setImageBitmap(data.getThumb());
            } else
            {
                viewHolder.imageView.setImageResource(R.drawable.ic_contact);
            }
            // The contact's own thumbnail is drawn round when it has one.
            Bitmap bm= data.getThumb() != null ? data.getThumb() : BitmapFactory.decodeResource(view . getResources (),
                    R.drawable.ic_contact);
            // Both the thumbnail and the decoded ic_contact fallback are wrapped in RoundImage,
            // replacing the image set just above.
            roundedImage = new RoundImage(bm);
            viewHolder.imageView.setImageDrawable(roundedImage);

        } catch (OutOfMemoryError e) {
            // Context.getDrawable exists from API 21, which the @TargetApi(21) on getView covers;
            // the plain icon is used when decoding runs out of memory.
            viewHolder.imageView.setImageDrawable(_c.getDrawable(R.drawable.ic_contact));
            e.printStackTrace();
        }
        Log.e("Image Thumb","--------------"+data.getThumb());
        // The tag carries the bound SelectUser, not the holder.
        view.setTag(data);

        return view;
    }
    /**
     * Matches names case-insensitively by substring under the default locale, so "an" keeps Anand
     * and Susan; an empty query restores every contact from the snapshot.
     */
    public void filter(String charText) {
        charText = charText.toLowerCase(Locale.getDefault());
        _data.clear();
        if (charText.length() == 0) {
            _data.addAll(arraylist);
        } else {
            for (SelectUser wp : arraylist) {
                if (wp.getName().toLowerCase(Locale.getDefault())
                        .contains(charText)) {
                    _data.add(wp);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void onSuccess(String response, String tag) throws JSONException {
        JSONObject jsonObjectRoot,jsonObjectCallStatus;
        String message,callFinishStatus;
        switch (tag) {
            case "call":
                Log.d("Response_call", response);
                // A body that is not JSON makes this throw JSONException, which onSuccess passes
                // on to its caller.
                jsonObjectRoot = new JSONObject(response);
                String success = jsonObjectRoot.optString("success");
                // Only a success value of "true" starts status polling; any other value shows the
                // server's message.
                if (success.equalsIgnoreCase("true")){
                    pDialog.dismiss();
                    callStatusApi();

                } else {
                    onFailure(0, jsonObjectRoot.optString("message"));
                }
                break;

            case "status":
                Log.d("Status_response", response);
                jsonObjectRoot = new JSONObject(response);
                success = jsonObjectRoot.optString("success");
                message = jsonObjectRoot.optString("message");
                if (success.equalsIgnoreCase("true")) {
                    jsonObjectCallStatus = jsonObjectRoot.optJSONObject("callstatus");

                    callFinishStatus = jsonObjectCallStatus.optString("callfinishstatus");

                   // Any other value, including the empty string optString gives for a missing
                   // key, schedules another poll.
                   if(callFinishStatus.equalsIgnoreCase("FINISHED")){
                       pDialog.dismiss();
                       status = 0;
                   } else {
                       // poll the call status again until the call is finished
                       status++;
                       // Sends the next status request three seconds later; the main thread stays free.
                       handler.postDelayed(new Runnable() {
                           @Override
                           public void run() {
                               callStatusApi();
                           }
                       }, 3000);
                       // Only the first unfinished reply opens the in-progress dialog, so repeated
                       // polls do not stack dialogs; the connect dialog was already dismissed.
                       if(status==1) {
                           pDialog = new ProgressDialog(_c);
                           pDialog.setMessage("Call in progress ...");
                           pDialog.setCanceledOnTouchOutside(false);
                           pDialog.show();
                       }

                   }

                } else {
                    onFailure(0, message);
                }


                break;
        }
    }

    @Override
    public void onFailure(int errorCode, String message) {
        // Polling stops: the dialog goes, the next call counts from zero, and the error shows.
        pDialog.dismiss();
        status = 0;
        Toast.makeText(_c, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Fills the shared mapobject field in place and returns that same map, with receiverNo built
     * as 91 followed by phno.
     */
    private Map<String, String> signatureobject(String signature, String hash) {
        mapobject.put("key", Constant.BASEKEY);
        mapobject.put("postType", "connectCall");
        mapobject.put("callerNo", sessionManager.getPhoneNumber());
        mapobject.put("receiverNo", "91"+phno.replace(" ",""));
        Log.d("Phone Number : ", phno );
        return mapobject;
    }

    /**
     * Writes into mapobject as well, so after callStatusApi the status map and the connect map are
     * one object whose postType is now getCallStatus.
     */
    private Map<String, String> signatureobjectStatus(String signature, String hash) {
        mapobject.put("key", Constant.BASEKEY);
        mapobject.put("postType", "getCallStatus");
        mapobject.put("callerNo", sessionManager.getPhoneNumber());
        mapobject.put("receiverNo", "91"+phno.replace(" ",""));
        Log.d("Phone Number : ", phno );
        return mapobject;
    }
    /**
     * Each call sends one status request; the reply returns to onSuccess with tag status, which
     * reschedules this method until the call ends.
     */
    public void callStatusApi(){
        mapobjectStatus = signatureobjectStatus("","");
        new PostStringRequest((Activity)_c, mapobjectStatus, SelectUserAdapter.this, "status");
    }
}
