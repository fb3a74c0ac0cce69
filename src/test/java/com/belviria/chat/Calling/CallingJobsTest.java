package com.belviria.chat.Calling;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.belviria.chat.Calling.fragments.DialerFragment;
import com.belviria.chat.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallingJobsTest {
    private FragmentActivity activity;

    @Before
    public void openDialer() {
        activity = Robolectric.setupActivity(FragmentActivity.class);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new DialerFragment()).commitNow();
    }

    private void tap(int... ids) {
        for (int id : ids) {
            activity.findViewById(id).performClick();
        }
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
}
