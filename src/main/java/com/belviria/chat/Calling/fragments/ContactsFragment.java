/*
 * Lists the device's phone entries and narrows them as the user types. onCreateView wires the
 * search box and asks for READ_CONTACTS when it is missing. onResume queries the contacts provider
 * and installs a new SelectUserAdapter over the rows. The search watcher calls that adapter, which
 * only onResume assigns; in the fragment lifecycle, onResume follows onCreateView before the user
 * can type.
 */
package com.belviria.chat.Calling.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.belviria.chat.Calling.adapters.SelectUserAdapter;
import com.belviria.chat.Calling.models.SelectUser;
import com.belviria.chat.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's contacts in a list, with a search box that filters them by name.
 */
public class ContactsFragment extends Fragment {
    private static final int REQUEST_READ_CONTACTS = 1;
    private ListView contacts_list;
    private SelectUserAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // false because the fragment manager adds the returned view to the container itself.
        View view = inflater.inflate(R.layout.contacts_fragment, container, false);
        contacts_list = (ListView) view.findViewById(R.id.contacts_list);
        EditText search = (EditText) view.findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Passes the whole current text on every edit, so each filter starts from the full
                // query rather than from the change.
                adapter.filter(s.toString());
            }
        });

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // The result goes to the activity's onRequestPermissionsResult, not to this fragment;
            // the list picks up a grant when onResume runs again after the dialog closes.
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS);
        }
        return view;
    }

    /**
     * Reads the contacts each time the screen shows, so a grant given meanwhile takes effect. The
     * list is filled before the adapter is made, since the adapter keeps a snapshot of it.
     */
    @Override
    public void onResume() {
        super.onResume();
        List<SelectUser> selectUsers = new ArrayList<>();
        // Without the permission the list stays empty, and an adapter with zero rows is still set.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            // Phone.CONTENT_URI gives one row per phone number, so a contact with two numbers
            // appears twice; sorting by DISPLAY_NAME puts, for example, Asha before Ravi.
            Cursor phones = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
            while (phones.moveToNext()) {
                selectUsers.add(new SelectUser(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)),
                        phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)), null, false));
            }
            phones.close();
        }
        adapter = new SelectUserAdapter(selectUsers, getActivity());
        contacts_list.setAdapter(adapter);
    }
}
