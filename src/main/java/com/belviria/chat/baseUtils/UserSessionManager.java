package com.belviria.chat.baseUtils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in user's session, kept in the app's SharedPreferences "UserSession". Sign-in writes
 * the user's phone number under "phoneNumber".
 */
public class UserSessionManager {
    public static final String PREF_NAME = "UserSession";
    public static final String KEY_PHONE_NUMBER = "phoneNumber";

    private SharedPreferences pref;

    public UserSessionManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public String getPhoneNumber() {
        return pref.getString(KEY_PHONE_NUMBER, "");
    }
}
