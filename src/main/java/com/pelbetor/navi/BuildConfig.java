package com.pelbetor.navi;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
