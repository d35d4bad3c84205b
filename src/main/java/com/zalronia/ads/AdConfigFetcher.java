/*
 * Delivers a list of AdSlot entries to the caller's callback. While the ad list is still fresh,
 * the list comes from the Paper book key "xadList"; otherwise it is fetched from AppUtils.adsUrl.
 * fetch chooses between the two using the time stored by AppPreferences and the Ad_Minutes value
 * from ConfigManager. On the network path this object passes itself to ActionTask as the result
 * callback. accept then parses the JSON reply, refreshes the cache and timestamp, and forwards the
 * list.
 */
package com.zalronia.ads;

import android.content.Context;

import com.zalronia.ActionTask;
import com.zalronia.AppPreferences;
import com.zalronia.AppUtils;
import com.zalronia.ConfigManager;
import com.zalronia.CrashReporter;
import com.zalronia.ResultCallback;
import com.zalronia.model.AdSlot;

import io.paperdb.Paper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdConfigFetcher implements ResultCallback<String> {

    Context context;

    ResultCallback<List<AdSlot>> callback;
    CrashReporter analytics;

    String packageName;

    /**
     * Set once fetch has answered from the cache; after that, accept swallows parse errors instead
     * of sending null.
     */
    boolean usedCache;

    public AdConfigFetcher(Context context, ResultCallback<List<AdSlot>> callback) {
        this.context = context;
        this.callback = callback;

        this.analytics = CrashReporter.getInstance(context);
        this.packageName = this.context.getPackageName();
    }

    public void fetch() {
        long lastAdTime = AppPreferences.getTimeAd(context);
        long diff = System.currentTimeMillis() - lastAdTime;

        // Converts elapsed milliseconds to minutes, e.g. 900000 ms gives 15.0.
        float diffMinutes = diff / (1000f * 60);

        int adMinutes = ConfigManager.getInstance(context).getConfig().getAd_Minutes();

        // An Ad_Minutes of zero or below always selects the cache; with 30, a list saved 15
        // minutes ago is still reused.
        if (adMinutes <= 0 || diffMinutes <= adMinutes) {
            List<AdSlot> slots = Paper.book().read("xadList");
            usedCache = true;

            callback.accept(slots);
            return;
        }

        analytics.collectDeviceInfo(context, false);

        Map<String, String> params = new HashMap<>();
        params.put("country", analytics.simCountry);
        params.put("id", analytics.deviceId);
        params.put("appver", analytics.appVersion);

        params.put("app", AppUtils.appTag);
        params.put("pkg", packageName);

        new ActionTask(params, this).execute(AppUtils.adsUrl);
    }

    @Override
    public void accept(String result) {
        try {
            List<AdSlot> slots = null;
            if (!result.isEmpty()) {
                AdSlot[] configData = AppUtils.fromJson(result, AdSlot[].class);
                slots = Arrays.asList(configData);
            }

            if (slots != null && slots.size() > 0) {
                // Only a non-empty list moves the timestamp, so an empty reply leaves the next
                // fetch going to the network again.
                AppPreferences.setTimeAd(context, System.currentTimeMillis());
                Paper.book().write("xadList", slots);
            }

            callback.accept(slots);
        } catch (Exception e) {
            if (!usedCache)
                callback.accept(null);
        }
    }
}
