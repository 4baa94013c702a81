package com.evsanix.app;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

/* synthetic lambda */
public final class PlayerActivity$$ExternalSyntheticLambda73 implements Consumer {
    /**
     * Holds a PlayerActivity and forwards every accepted value, cast to String, to a static method
     * along with that activity.
     */
    public final /* synthetic */ PlayerActivity activity;

    public /* synthetic */ PlayerActivity$$ExternalSyntheticLambda73(PlayerActivity playerActivity) {
        this.activity = playerActivity;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        PlayerActivity.$r8$lambda$9eohE4TImILRBjoHlAd_qrC7u50(this.activity, (String) obj);
    }

    @Override // java.util.function.Consumer
    public /* synthetic */ Consumer andThen(Consumer consumer) {
        return Consumer$_CC.$default$andThen(this, consumer);
    }
}
