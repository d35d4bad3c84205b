/*
 * Counts usages per UTC day in MyPreferences. When the stored date differs from today, it sends
 * action 4 through AppUtils and passes itself as the callback.
 */
package com.zalronia;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;

public class UsageManager implements MyRunnable {

    private Context ctx;

    public UsageManager(Context ctx) {
        this.ctx = ctx;
    }
    /**
     * Callback for the send: it stamps today's date and restarts the count at 0.
     */
    @Override
    public void run(String arg) {
        String today = getUsageDate();
        MyPreferences.setDateSent(ctx, today);
        MyPreferences.setUsages(ctx, 0);
    }
    public void setUsage() {
        String ldate = MyPreferences.getDateSent(ctx);
        String today = getUsageDate();
        if (!ldate.equals(today))
            AppUtils.sendAction(ctx, 4, null, this);
        else {
            int usages = MyPreferences.getUsages(ctx);
            usages++;
            MyPreferences.setUsages(ctx, usages);
        }
    }

    // Current date in UTC, formatted as yyyy-MM-dd
    private String getUsageDate() {
        Calendar calendar = Calendar.getInstance();
        // Subtracting the zone and DST offsets shifts local wall-clock time to UTC before
        // formatting. For example, at UTC+2, 01:30 on the 5th formats as the 4th.
        int utcOffset = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
        long tempDate = new Date().getTime();
        return DateFormat.format("yyyy-MM-dd", new Date(tempDate - utcOffset)).toString();
    }
}
