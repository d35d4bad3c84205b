/*
 * Callbacks for an ad's lifecycle events, each passing the object that raised the event as sender.
 */
package com.privito.sdk.listeners;

import com.privito.sdk.mediation.ResponseStatus;

public interface AdCallback {

    void onAdLoaded(Object sender);

    void onAdFailed(Object sender, ResponseStatus error);

    void onAdClosed(Object sender);

    void onAdOpened(Object sender);

    void onAdCompleted(Object sender);

    void onAdClicked(Object sender);
}
