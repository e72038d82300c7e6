package com.duowan.protocol.util;

public class BuildConfig {
    public static final boolean DEBUG = true;
}
