/*
 * Holds the app's custom permission name as a compile-time string constant.
 */
package com.quamedor.flightchat;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.quamedor.flightchat.permission.C2D_MESSAGE";
    }
}
