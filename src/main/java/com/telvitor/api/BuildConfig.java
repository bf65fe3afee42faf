package com.telvitor.api;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
