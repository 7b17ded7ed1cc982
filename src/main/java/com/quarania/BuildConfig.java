package com.quarania;

public final class BuildConfig {
}
