/*
 * Describes one mediation network to the SDK. available reports whether the network can be used in
 * a given Context. Each build method creates an adapter for one ad format (standard in a
 * container, fullscreen, native or video) from the request data, and wires in the given listener
 * and logger. Each build method may throw InvalidConfigurationException instead of returning an
 * adapter. name and names give the network's identifiers.
 */
package com.privito.sdk.mediation;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import java.util.List;

public interface MediationConfig {
    
    boolean available(Context context);
    
    StandardMediationAdapter buildStandardAdAdapter(
            Activity activity, ViewGroup nativeContainer, AdRequestData adRequestData,
            MediationListener listener, MediationLogger mediationLogger
    ) throws InvalidConfigurationException;
    
    FullscreenMediationAdapter buildFullscreenAdAdapter(
            Activity activity, AdRequestData adRequestData,
            MediationListener listener, MediationLogger mediationLogger
    ) throws InvalidConfigurationException;
    
    NativeMediationAdapter buildNativeAdAdapter(
            Context context, String nativeContainerType, AdRequestData adRequestData,
            boolean videoAllowed, MediationListener listener, MediationLogger mediationLogger
    ) throws InvalidConfigurationException;
    
    VideoMediationAdapter buildVideoAdAdapter(
            Activity activity, AdRequestData adRequestData, boolean closeButtonEnabled,
            MediationListener listener, MediationLogger mediationLogger
    ) throws InvalidConfigurationException;
    
    List<String> names();
    
    String name();
}
