package com.belviria.chat.Calling.models;

import android.graphics.Bitmap;

/**
 * One contact row: name, phone number, an optional picture and whether its box is checked.
 */
public class SelectUser {
    private String name;
    private String phone;
    private Bitmap thumb;
    private boolean checkedBox;

    public SelectUser(String name, String phone, Bitmap thumb, boolean checkedBox) {
        this.name = name;
        this.phone = phone;
        this.thumb = thumb;
        this.checkedBox = checkedBox;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public Bitmap getThumb() {
        return thumb;
    }

    public boolean getCheckedBox() {
        return checkedBox;
    }
}
