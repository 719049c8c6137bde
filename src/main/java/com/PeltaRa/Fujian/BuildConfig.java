package com.PeltaRa.Fujian;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
