/*
 * Shows one button that dials a fixed number directly with ACTION_CALL once CALL_PHONE is granted.
 * The permission is requested when the view is created, and again on a click while it is still
 * missing. Both requests go through the host activity, so the grant result reaches the activity's
 * callback.
 */
package com.belviria.chat.Calling.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belviria.chat.R;

import java.util.ArrayList;
import java.util.List;

public class MissCallFragments extends Fragment {

    private Button call_btn;
    private static final int REQUEST_PHONE_CALL = 1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.miss_call_fragment, container, false);
        call_btn = (Button) view.findViewById(R.id.call_btn);

        requestRequiredPermission();

        call_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the permission, a click only asks for it, and the user must click again
                // after granting to place the call.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.CALL_PHONE}, REQUEST_PHONE_CALL);
                } else {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:0123456789"));
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    // ACTION_CALL starts the call at once without showing the dialer screen, which
                    // is why CALL_PHONE must be held.
                    startActivity(callIntent);

                }
            }
        });

        return view;
    }

    /**
     * Gathers the missing permissions into a list and requests them in one batch; with CALL_PHONE
     * already granted the list stays empty and no request is made.
     */
    private void requestRequiredPermission() {
        int hasCallPermision = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE);
        //check if permission granted
        List<String> permissions = new ArrayList<>();
        if (hasCallPermision != PackageManager.PERMISSION_GRANTED) {
            Log.e("Splash Request", "prepare fine permission");
            permissions.add(Manifest.permission.CALL_PHONE);
        } else {
            Log.e("Splash Request", "fine permission granted");
        }
        if (!permissions.isEmpty()) {
            Log.e("Splash Request", "Requesting Permission..." + permissions.size());
            ActivityCompat.requestPermissions(getActivity(), permissions.toArray(new String[permissions.size()]), REQUEST_PHONE_CALL);
        }
    }
}
