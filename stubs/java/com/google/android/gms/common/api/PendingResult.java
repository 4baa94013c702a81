// Stand-in for Google Play services (common API), written for this project.
package com.google.android.gms.common.api;

/** A result that may arrive later; the callback gets it once, as soon as both are known. */
public class PendingResult<R extends Result> {
    private R result;
    private ResultCallback<? super R> callback;

    public void setResult(R result) {
        this.result = result;
        deliver();
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        this.callback = callback;
        deliver();
    }

    private void deliver() {
        if (result == null || callback == null) return;
        ResultCallback<? super R> receiver = callback;
        callback = null;
        receiver.onResult(result);
    }
}
