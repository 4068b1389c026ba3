package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services (not served, and it needs the Play services app): an API a
 * GoogleApiClient is built with, known by its name.
 */
public final class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
