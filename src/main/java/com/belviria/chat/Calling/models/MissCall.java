package com.belviria.chat.Calling.models;

/**
 * One missed call from the phone's call log: the cached name and the number.
 */
public class MissCall {
    private String name;
    private String number;

    public MissCall(String name, String number) {
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
