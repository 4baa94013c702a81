// Stand-in for the androidx.media3 library: a seek bar users drag.
package androidx.media3.ui;

public interface TimeBar {
    void addListener(OnScrubListener listener);

    interface OnScrubListener {
        void onScrubStart(TimeBar timeBar, long position);
        void onScrubMove(TimeBar timeBar, long position);
        void onScrubStop(TimeBar timeBar, long position, boolean canceled);
    }
}
