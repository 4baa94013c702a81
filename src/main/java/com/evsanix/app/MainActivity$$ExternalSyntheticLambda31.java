package com.evsanix.app;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda31 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ CatalogStore.Page f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ long f$1;

    /**
     * Stores the activity, time, page and index in the order they are passed to the MainActivity
     * method.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda31(MainActivity activity, long time, CatalogStore.Page page, int index) {
        this.f$0 = activity;
        this.f$1 = time;
        this.f$2 = page;
        this.f$3 = index;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity.$r8$lambda$mMVY1PonYuYX0j2Qp0GC_XoctPY(this.f$0, this.f$1, this.f$2, this.f$3);
    }
}
