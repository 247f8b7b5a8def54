package com.ixrarel.airwings;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
