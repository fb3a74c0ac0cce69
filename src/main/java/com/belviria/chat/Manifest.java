/*
 * Holds the app's C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.belviria.chat;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.belviria.chat.permission.C2D_MESSAGE";
  }
}
