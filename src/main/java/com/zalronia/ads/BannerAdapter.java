/*
 * Base class for banner adapters: load records the activity and slot, logs the slot's network
 * through logEvent, and only then calls the subclass's startLoading, which reads both fields.
 */
package com.zalronia.ads;

import android.view.View;

import com.zalronia.BaseAdActivity;
import com.zalronia.model.AdSlot;

public abstract class BannerAdapter {
    protected BaseAdActivity listener;

    protected AdSlot adSlot;

    public void load(BaseAdActivity listener, AdSlot adSlot){
        this.listener = listener;
        this.adSlot = adSlot;

        listener.logEvent(adSlot.getNetwork());

        startLoading();
    }

    public AdSlot getSlot(){
        return adSlot;
    }

    abstract protected void startLoading();

    public abstract View getView();

    public abstract void requestAd();
}
