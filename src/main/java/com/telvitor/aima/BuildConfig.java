package com.telvitor.aima;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
