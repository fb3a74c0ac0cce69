/*
 * Robolectric tests that drive CallingActivity by clicking its views, and check the tabs, the
 * dialer keypad, server-backed calls, the contact list and permission requests. Before each test
 * the session preferences hold USER, and CallServer listens on loopback, started once for the
 * class. rows() puts phone data behind a SQLite-backed provider and must run before launch(),
 * because the fragments read the provider while the activity is set up. Replies come in on a
 * network thread, so waitUntil steps the main looper until they land.
 */
package com.belviria.chat.Calling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belviria.chat.Calling.fragments.ContactsFragment;
import com.belviria.chat.Calling.fragments.DialerFragment;
import com.belviria.chat.Calling.fragments.MissCallFragments;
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
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CallingJobsTest {
    /**
     * Ten digits, inside the server's 10 to 15 digit rule for callerNo; the call tests expect it
     * back as the recorded callerNo, so it is read from the session.
     */
    static final String USER = "9123456789";
    private CallingActivity activity;

    /** The phone's rows for one content authority (contacts, call log), in a table "t". */
    public static class Rows extends ContentProvider {
        /**
         * An in-memory database, one per provider instance; each rows() call sets up a new
         * provider for its authority, with its own empty database.
         */
        final SQLiteDatabase db = SQLiteDatabase.create(null);

        public boolean onCreate() {
            return true;
        }

        /**
         * The uri is ignored, so every path under the authority, such as Phone.CONTENT_URI under
         * com.android.contacts, reads table t; column names must match the platform's, e.g.
         * display_name and data1.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return db.query("t", projection, selection, selectionArgs, null, null, sortOrder);
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    static void rows(String authority, String columns, Object[]... rows) {
        // setupContentProvider registers the provider under the authority and returns the
        // instance, whose database receives the table.
        SQLiteDatabase db = Robolectric.setupContentProvider(Rows.class, authority).db;
        db.execSQL("CREATE TABLE t (" + columns + ")");
        for (Object[] row : rows) {
            // One placeholder per value: a 4-value row gives 3 NUL chars, each turned into ", ?",
            // so "(?, ?, ?, ?)"; an empty row throws NegativeArraySizeException.
            db.execSQL("INSERT INTO t VALUES (?" + new String(new char[row.length - 1]).replace("\0", ", ?") + ")", row);
        }
    }

    @BeforeClass
    public static void startCallServer() throws Exception {
        // start() returns early while a server already runs, so a second start does nothing.
        CallServer.start();
    }

    /** Sign-in's stand-in: the signed-in user's number in the session preferences. */
    @Before
    public void signIn() {
        RuntimeEnvironment.getApplication().getSharedPreferences(UserSessionManager.PREF_NAME, Context.MODE_PRIVATE)
                .edit().putString(UserSessionManager.KEY_PHONE_NUMBER, USER).commit();
    }

    private void launch(String... granted) {
        // Granted before setup because the fragments check permissions while the activity is
        // created and resumed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        activity = Robolectric.setupActivity(CallingActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(int... ids) {
        for (int id : ids) {
            // performClick runs the click handler at once but nothing it posts; callers drain the
            // looper when they need that.
            activity.findViewById(id).performClick();
        }
    }

    private void showTab(int tab) {
        tap(tab);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper one task at a time, so a passing state is seen. With nothing due and no
     * reply come in, its clock moves on to the next delayed task.
     */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (!looper.isIdle()) {
                looper.runOneTask();
            } else {
                // Replies are posted from Volley's network thread, so a short real sleep gives
                // them time to arrive before the clock is moved.
                Thread.sleep(20);
                // isZero means nothing is scheduled; checking isIdle again skips the jump when a
                // reply was posted during the sleep.
                if (looper.isIdle() && !looper.getNextScheduledTaskTime().isZero()) {
                    looper.runToNextTask();
                }
            }
        }
    }

    static Callable<Boolean> toastShown() {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Non-null once any toast has appeared since the last ShadowToast.reset(), which
                // the tests call before waiting for a later one.
                return ShadowToast.getTextOfLatestToast() != null;
            }
        };
    }

    static String dialogMessage() {
        // Reads the latest dialog even after it was dismissed, so tests check isShowing
        // separately; the dialog is expected to be a ProgressDialog.
        return shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    static CallServer.Call lastCall() {
        // Locked on CallServer.class because answer(), start() and stop() synchronize on it while
        // the server thread adds to calls; the last entry is the newest connect.
        synchronized (CallServer.class) {
            return CallServer.calls.get(CallServer.calls.size() - 1);
        }
    }

    @Test
    public void startsOnTheDialerAndTabsSwapTheFragments() {
        launch();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DialerFragment);
        showTab(R.id.tab_contacts);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ContactsFragment);
        showTab(R.id.tab_miss_call);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MissCallFragments);
        showTab(R.id.tab_dialer);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DialerFragment);
    }

    @Test
    public void keypadAppendsKeysAndClearRemovesTheLast() {
        launch();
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
        launch();
        long start = SystemClock.uptimeMillis();
        tap(R.id.btn_9, R.id.btn_8, R.id.btn_7, R.id.btn_6, R.id.btn_5, R.id.btn_4, R.id.btn_3, R.id.btn_2, R.id.btn_1, R.id.btn_0, R.id.btn_call);
        assertEquals("Please wait ...", dialogMessage());
        final View callKey = activity.findViewById(R.id.btn_call);
        // The call key is hidden while the call connects and is polled, and shown again when it
        // ends.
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
        // Status requests 1, 2 and 3 get RINGING, ANSWERED and then FINISHED, after which the
        // dialog, with a trailing space in its text, is dismissed.
        assertEquals("Call in progress ... ", dialogMessage());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(USER, lastCall().callerNo);
        // The ten typed digits 9876543210 reach the server with 91 in front.
        assertEquals("919876543210", lastCall().receiverNo);
        assertTrue(lastCall().finished());
        // Two unfinished replies: each next poll waited 3 s on the main thread's clock, not in a sleep.
        assertTrue(SystemClock.uptimeMillis() - start >= 6000);
    }

    @Test
    public void aFailedRequestOrStatusGivesTheCallKeyBackWithTheError() throws Exception {
        launch();
        final View callKey = activity.findViewById(R.id.btn_call);
        tap(R.id.btn_9, R.id.btn_8, R.id.btn_7, R.id.btn_6, R.id.btn_5, R.id.btn_4, R.id.btn_3, R.id.btn_2, R.id.btn_1, R.id.btn_0);
        // With the server stopped, the connect request fails on the network thread and the error
        // ends up in a toast.
        CallServer.stop();
        try {
            tap(R.id.btn_call);
            waitUntil(toastShown());
        } finally {
            // Restarted in finally, so later tests still have a server if the wait times out.
            CallServer.start();
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ShadowToast.reset();
        tap(R.id.btn_call);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return dialogMessage().equals("Call in progress ... ");
            }
        });
        // A digit typed while the call is polled asks after a call that the server doesn't have.
        tap(R.id.btn_1);
        // With one more digit, the receiver number still has 10 to 15 digits, so the server's
        // checks pass and its lookup finds no record.
        waitUntil(toastShown());
        assertEquals("No call between these numbers", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, callKey.getVisibility());
        assertTrue(callKey.isClickable());
    }

    @Test
    public void emptyNumberShowsAnErrorAndSendsNothing() {
        launch();
        tap(R.id.btn_call);
        // The check happens before anything is sent: no progress dialog has been created at all.
        assertEquals("enter phone number", ((TextView) activity.findViewById(R.id.tv_number)).getError().toString());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void refusedNumberShowsTheServersMessage() throws Exception {
        launch();
        // "98#" can't match the server's 10 to 15 digit rule, and the server's message becomes the
        // toast text.
        tap(R.id.btn_9, R.id.btn_8, R.id.btn_h, R.id.btn_call);
        waitUntil(toastShown());
        assertEquals("receiverNo must be 10 to 15 digits", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_call).getVisibility());
    }

    @Test
    public void grantingTheDialersCallPermissionShowsPermissionGranted() {
        launch();
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, asked.requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // A denied second entry after the granted first one still gives the granted toast.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("Permission Granted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dialerListsOnlyTheMissedCalls() {
        // "call_log" is CallLog.AUTHORITY; type 3 is CallLog.Calls.MISSED_TYPE and 1 is
        // INCOMING_TYPE, so only Asha's row is expected in the list.
        rows("call_log", "name, number, type INTEGER, date", new Object[]{"Asha", "9876543210", 3, 2}, new Object[]{"Ravi", "9123412345", 1, 1});
        launch(Manifest.permission.READ_CALL_LOG);
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Asha", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("9876543210", ((TextView) row.findViewById(R.id.phone_no)).getText().toString());
    }

    private ListView openContacts() {
        // Ravi is inserted first, yet the fragment's DISPLAY_NAME ASC sort puts Asha at position
        // 0.
        rows("com.android.contacts", "display_name, data1", new Object[]{"Ravi", "+91 98765-43210"}, new Object[]{"Asha", "0123 45"});
        launch(Manifest.permission.READ_CONTACTS);
        showTab(R.id.tab_contacts);
        return activity.findViewById(R.id.contacts_list);
    }

    private String nameInRow(ListView list, int position) {
        // Asks the adapter for a fresh row view instead of reading the ListView's children, so the
        // check doesn't depend on layout.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.name)).getText().toString();
    }

    @Test
    public void contactsAreListedAndSearchFiltersThemByName() {
        ListView list = openContacts();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Asha", nameInRow(list, 0));
        EditText search = activity.findViewById(R.id.search);
        // setText fires afterTextChanged at once, so the count changes without running the looper;
        // "RAV" matching "Ravi" means the filter ignores case.
        search.setText("RAV");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Ravi", nameInRow(list, 0));
        search.setText("");
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void contactsCallButtonCallsTheNormalisedNumberUntilFinished() throws Exception {
        ListView list = openContacts();
        // Asha's "0123 45" is too short for the server, which refuses it.
        list.getAdapter().getView(0, null, list).findViewById(R.id.ic_call_cont).performClick();
        waitUntil(toastShown());
        assertEquals("receiverNo must be 10 to 15 digits", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        long start = SystemClock.uptimeMillis();
        // Ravi's "+91 98765-43210" reaches the server as 919876543210, the same as the typed
        // dialer number, with the plus, space and dash dropped.
        list.getAdapter().getView(1, null, list).findViewById(R.id.ic_call_cont).performClick();
        assertEquals("Please wait ...", dialogMessage());
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // This screen's message has no trailing space, unlike the dialer's.
                return dialogMessage().equals("Call in progress ...") && !dialog.isShowing();
            }
        });
        assertEquals(USER, lastCall().callerNo);
        assertEquals("919876543210", lastCall().receiverNo);
        assertTrue(lastCall().finished());
        assertTrue(SystemClock.uptimeMillis() - start >= 6000);
    }

    @Test
    public void directCallAsksForThePermissionThenCallsTheFixedNumber() {
        launch();
        showTab(R.id.tab_miss_call);
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, asked.requestedPermissions[0]);
        tap(R.id.call_btn);
        // Without the permission, a tap asks again instead of calling.
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
        // Drains every started intent and checks that none of them is a call.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertNotEquals(Intent.ACTION_CALL, started.getAction());
        }
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        tap(R.id.call_btn);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0123456789", call.getDataString());
    }
}
