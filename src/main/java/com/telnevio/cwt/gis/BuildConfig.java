package com.telnevio.cwt.gis;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
