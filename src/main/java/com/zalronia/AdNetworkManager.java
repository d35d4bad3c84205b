/*
 * Process-wide holder of the current ad slot list. loadSlots stores the list, starts each slot's
 * SDK the first time its network appears, and then passes the list on. The getters later pick
 * slots out of that stored list. The networks already started are kept as a map in Paper storage,
 * rewritten after each init, so a network is started only once while that map lasts.
 */
package com.zalronia;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;
import com.inmobi.sdk.InMobiSdk;
import com.zalronia.model.AdSlot;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;

import io.paperdb.Paper;

/**
 * Initialises each slot's ad SDK once per process and keeps the slots that are ready to show.
 * The networks already initialised are kept in the Paper map "xinitedNetworks", which MyApp
 * empties at every start.
 */
public class AdNetworkManager {

    private static final String INITED_KEY = "xinitedNetworks";
    private static AdNetworkManager instance;

    private final Context context;
    /**
     * Replaced by every loadSlots before any SDK init runs, even when the new list is null.
     */
    private List<AdSlot> readySlots;

    private AdNetworkManager(Context context) {
        this.context = context;
    }

    public static synchronized AdNetworkManager getInstance(Context context) {
        if (instance == null) {
            // The application context, so the static instance does not hold on to an activity.
            instance = new AdNetworkManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * slots may be null. onReady is always called afterwards, also when an SDK fails to start.
     */
    public void loadSlots(List<AdSlot> slots, ResultCallback<List<AdSlot>> onReady) {
        readySlots = slots;
        try {
            if (slots != null) {
                HashMap<String, String> inited = Paper.book().read(INITED_KEY, new HashMap<String, String>());
                for (AdSlot slot : slots) {
                    String network = slot.getNetwork();
                    // Slots with a null network are skipped. Several slots of one network start it
                    // only once; e.g. two admob slots call MobileAds.initialize once, with the
                    // first slot's init code.
                    if (network != null && !inited.containsKey(network)) {
                        initNetwork(slot);
                        // Marked and written right after each init, so if a later initNetwork
                        // throws, the networks started before it stay recorded and the failing one
                        // is tried again on a later load.
                        inited.put(network, "1");
                        Paper.book().write(INITED_KEY, inited);
                    }
                }
            }
        } catch (Exception e) {
            // The error is only reported, so the callback below still runs with the stored list.
            CrashReporter.getInstance(context).report(e, AppUtils.appTag + ".loadSlots");
        }
        onReady.accept(readySlots);
    }

    /**
     * AdMob ("admob" and "mediation") and InMobi need an init call; the other networks need none.
     */
    private void initNetwork(AdSlot slot) throws Exception {
        String network = slot.getNetwork();
        if (network.equals("admob") || network.equals("mediation")) {
            MobileAds.initialize(context, slot.getInitCode());
        } else if (network.equals("inmobi")) {
            JSONObject consent = new JSONObject();
            // gdpr is sent as the text of the slot's number; the consent string is passed as the
            // slot gives it.
            consent.put("gdpr", String.valueOf(slot.getGdpr()));
            consent.put("gdpr_consent_available", slot.getGdpr_String());
            InMobiSdk.init(context, slot.getInitCode(), consent);
        }
    }

    /**
     * The list kept by the last loadSlots; null before the first one or when it got null.
     */
    public List<AdSlot> getReadySlots() {
        return readySlots;
    }

    /**
     * The "mediation" slot, else a built-in MobFox slot, so a banner can always be tried.
     */
    public AdSlot getFallbackSlot() {
        AdSlot slot = AppUtils.findAdSlot(readySlots, "mediation");
        if (slot != null) return slot;
        // The built-in slot has percentage 100, id "0", network mobfox, code AppUtils.AD_CODE and
        // position -1.
        return new AdSlot(100, "0", "mobfox", AppUtils.AD_CODE, "", 0, "", -1, 0, 0);
    }

    /**
     * Interstitial slot of the main screen (network "interstitial", position 1), or null.
     */
    public AdSlot getPrimarySlot() {
        return findInterstitial(1);
    }

    /**
     * Interstitial slot shown after unlocking (network "interstitial", position 2), or null.
     */
    public AdSlot getSecondarySlot() {
        return findInterstitial(2);
    }

    private AdSlot findInterstitial(int position) {
        if (readySlots != null) {
            for (AdSlot slot : readySlots) {
                // Putting the constant first makes a null network simply not match; the first
                // matching slot in list order wins.
                if ("interstitial".equals(slot.getNetwork()) && slot.getPosition() == position) {
                    return slot;
                }
            }
        }
        return null;
    }
}
