/*
 * Hosts one fragment at a time in R.id.container: the first start places a dialer, and each tab
 * click builds a new fragment that showFragment swaps in.
 */
package com.belviria.chat.Calling;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.belviria.chat.Calling.fragments.ContactsFragment;
import com.belviria.chat.Calling.fragments.DialerFragment;
import com.belviria.chat.Calling.fragments.MissCallFragments;
import com.belviria.chat.R;

/**
 * The launcher: three tab buttons swap the Dialer, Contacts and Miss Call fragments in one
 * container; the dialer shows first.
 */
public class CallingActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calling);
        // Skipped on a restart, when the fragment manager itself restores the fragment that was
        // showing.
        if (savedInstanceState == null) {
            showFragment(new DialerFragment());
        }
        findViewById(R.id.tab_dialer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new instance on each tap, so tapping the tab already shown rebuilds it.
                showFragment(new DialerFragment());
            }
        });
        findViewById(R.id.tab_contacts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(new ContactsFragment());
            }
        });
        findViewById(R.id.tab_miss_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(new MissCallFragments());
            }
        });
    }

    private void showFragment(Fragment fragment) {
        // commit() applies the swap on a later pass of the main looper, not at once, and no
        // back-stack entry is made, so Back leaves the activity.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
