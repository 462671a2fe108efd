package com.eltania.tsquare.libra;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
