package com.zennolor.avc.diga.theaterremote2012;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
