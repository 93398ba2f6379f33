package com.quamedor.flightchat;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
