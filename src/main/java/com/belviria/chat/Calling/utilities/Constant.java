package com.belviria.chat.Calling.utilities;

/**
 * The call server's key and address; the address is this machine's loopback, where the stand-in
 * in stubs/server listens.
 */
public class Constant {
    public static final String BASEKEY = "belviria-calling-key";
    public static final String URL = "http://127.0.0.1:8089/calling";
}
