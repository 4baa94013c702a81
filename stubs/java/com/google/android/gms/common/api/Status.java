// Stand-in for Google Play services (common API), written for this project.
package com.google.android.gms.common.api;

/** A status code where 0 means success. */
public final class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode == 0;
    }
}
