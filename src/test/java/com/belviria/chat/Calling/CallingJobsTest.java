package com.belviria.chat.Calling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.belviria.chat.Calling.fragments.DialerFragment;
import com.belviria.chat.R;
import com.belviria.chat.baseUtils.UserSessionManager;

import java.util.concurrent.Callable;

import callserver.CallServer;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CallingJobsTest {
    static final String USER = "9123456789";
    private FragmentActivity activity;
    private DialerFragment dialer;

    @BeforeClass
    public static void startCallServer() throws Exception {
        CallServer.start();
    }

    @Before
    public void openDialer() {
        // Sign-in's stand-in: the signed-in user's number in the session preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences(UserSessionManager.PREF_NAME, Context.MODE_PRIVATE)
                .edit().putString(UserSessionManager.KEY_PHONE_NUMBER, USER).commit();
        activity = Robolectric.setupActivity(FragmentActivity.class);
        dialer = new DialerFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, dialer).commitNow();
    }

    private void tap(int... ids) {
        for (int id : ids) {
            activity.findViewById(id).performClick();
        }
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String dialogMessage() {
        return shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void keypadAppendsKeysAndClearRemovesTheLast() {
        TextView number = activity.findViewById(R.id.tv_number);
        tap(R.id.btn_1, R.id.btn_0, R.id.btn_9, R.id.btn_star, R.id.btn_h);
        assertEquals("109*#", number.getText().toString());
        tap(R.id.btn_clear, R.id.btn_clear);
        assertEquals("109", number.getText().toString());
        tap(R.id.btn_clear, R.id.btn_clear, R.id.btn_clear, R.id.btn_clear);
        assertEquals("", number.getText().toString());
    }

    @Test
    public void callKeyConnectsThroughTheServerAndPollsUntilFinished() throws Exception {
        tap(R.id.btn_9, R.id.btn_8, R.id.btn_7, R.id.btn_6, R.id.btn_5, R.id.btn_4, R.id.btn_3, R.id.btn_2, R.id.btn_1, R.id.btn_0, R.id.btn_call);
        assertEquals("Please wait ...", dialogMessage());
        final View callKey = activity.findViewById(R.id.btn_call);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return callKey.getVisibility() == View.GONE;
            }
        });
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return callKey.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("Call in progress ... ", dialogMessage());
        CallServer.Call call = CallServer.calls.get(CallServer.calls.size() - 1);
        assertEquals(USER, call.callerNo);
        assertEquals("919876543210", call.receiverNo);
        assertEquals(3, call.statusRequests);
    }

    @Test
    public void emptyNumberShowsAnErrorAndSendsNothing() {
        tap(R.id.btn_call);
        assertEquals("enter phone number", ((TextView) activity.findViewById(R.id.tv_number)).getError().toString());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void refusedNumberShowsTheServersMessage() throws Exception {
        tap(R.id.btn_9, R.id.btn_8, R.id.btn_h, R.id.btn_call);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals("receiverNo must be 10 to 15 digits", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.btn_call).getVisibility() == View.VISIBLE);
    }

    @Test
    public void grantingCallPermissionShowsPermissionGranted() {
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        dialer.onRequestPermissionsResult(1, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Permission Granted", ShadowToast.getTextOfLatestToast());
    }
}
