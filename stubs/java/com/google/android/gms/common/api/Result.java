// Stand-in for Google Play services (common API), written for this project.
package com.google.android.gms.common.api;

/** The outcome of a call, carrying its status. */
public interface Result {
    Status getStatus();
}
