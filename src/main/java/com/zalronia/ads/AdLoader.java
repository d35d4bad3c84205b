/*
 * Picks one AdSlot per call by a random draw against slot percentages, turns its network name into
 * a BannerAdapter and starts it on the activity. Slots come from AdNetworkManager.getReadySlots,
 * and any slot with a percentage above 100 is also queued as a priority slot. After disable, each
 * call takes the next queued priority slot with its delay cleared instead of drawing. When no slot
 * or no adapter is found, the fallback slot is loaded, and shownNetworks stops one network from
 * loading twice in a round.
 */
package com.zalronia.ads;

import com.zalronia.ActionTask;
import com.zalronia.AdNetworkManager;
import com.zalronia.AppUtils;
import com.zalronia.BaseAdActivity;
import com.zalronia.CrashReporter;
import com.zalronia.model.AdSlot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdLoader {
    AdNetworkManager adConfig;
    private List<AdSlot> slots;
    private List<AdSlot> prioritySlots;

    private boolean stopped;

    private BaseAdActivity activity;
    CrashReporter logger;

    /**
     * Holds the networks already loaded since the last non-disabled loadAdView; it is reset at the
     * start of each such call.
     */
    private ArrayList<String> shownNetworks;

    public AdLoader(BaseAdActivity activity) {
        this.activity = activity;
        this.logger = CrashReporter.getInstance(activity);

        adConfig = AdNetworkManager.getInstance(this.activity.getApplicationContext());
        slots = adConfig.getReadySlots();

        prioritySlots = new ArrayList<>();
        if (slots != null) {
            for (AdSlot slot : slots) {
                if (slot.getPercentage() > 100) {
                    prioritySlots.add(slot);
                }
            }
        }
    }

    private void loadDefaultAdView() {
        try {
            AdSlot mediationSlot = adConfig.getFallbackSlot();

            String networkName = mediationSlot.getNetwork();
            // Skips the fallback when its network was already loaded this round; an unknown
            // fallback network yields a null adapter, and the resulting exception is reported.
            if (!shownNetworks.contains(networkName)) {
                shownNetworks.add(networkName);

                BannerAdapter adapter = BannerAdapterFactory.createAdapter(networkName);
                adapter.load(activity, mediationSlot);
            }
        } catch (Exception e) {
            logger.report(e, AppUtils.appTag + ".getDefaultAdView");
        }
    }

    public void loadAdView() {
        AdSlot adSlot = null;

        try {
            if (!stopped) {
                shownNetworks = new ArrayList<>();

                // The draw is in [0, 100), and the first slot in list order whose percentage is at
                // least the draw wins, e.g. percentages 30, 70, 100 and a draw of 45 pick the
                // second slot. A slot above 100 matches any draw that reaches it.
                double random = Math.random() * 100;

                if (slots != null) {
                    for (AdSlot slot : slots) {
                        if (random <= slot.getPercentage()) {
                            adSlot = slot;
                            break;
                        }
                    }
                }

                if (adSlot != null) {
                    // Drops the queued priority slot that AppUtils.findAdSlot returns for the
                    // chosen network.
                    AdSlot prioritySlot = AppUtils.findAdSlot(prioritySlots, adSlot.getNetwork());
                    if (prioritySlot != null) {
                        // Do not load same network next time.
                        prioritySlots.remove(prioritySlot);
                    }
                }
            } else if (prioritySlots.size() > 0) {
                adSlot = prioritySlots.get(0);
                adSlot.setDelay(0);
                prioritySlots.remove(0);
            }

            if (adSlot != null) {

                String networkName = adSlot.getNetwork();
                BannerAdapter adapter = BannerAdapterFactory.createAdapter(networkName);
                if (adapter != null && !shownNetworks.contains(networkName)) {

                    adapter.load(activity, adSlot);

                    shownNetworks.add(networkName);
                    if (adSlot.getLog() == 1) reportSlot(adSlot.getSlot_id());
                }

                // An unknown network falls back to the default slot, but only before disable.
                if (!stopped && adapter == null) {
                    loadDefaultAdView();
                }
            } else {
                // Reached when no slot was drawn or the priority queue is empty, including after
                // disable.
                loadDefaultAdView();
            }
        } catch (Exception e) {
            logger.report(e, AppUtils.appTag + ".loadAdView");
            if (!stopped)
                loadDefaultAdView();
        }
    }

    public void disable() {
        stopped = true;
    }

    private void reportSlot(String slot) {
        logger.collectDeviceInfo(activity, false);
        Map<String, String> params = new HashMap<>();
        params.put("country", logger.simCountry);
        params.put("id", logger.deviceId);

        params.put("app", AppUtils.appTag);

        params.put("slot", slot);

        new ActionTask(params, null).execute(AppUtils.adLogUrl);
    }
}
