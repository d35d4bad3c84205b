/*
 * Click handler for a close control that first asks the activity to handle its own close, then
 * calls the renderer's b method.
 */
package com.inmobi.ads.rendering;

import android.view.View;

import com.inmobi.media.go;

final class InMobiAdActivityCloseListener implements View.OnClickListener {
    
    final InMobiAdActivity activity;
    
    InMobiAdActivityCloseListener(InMobiAdActivity activity) {
       this.activity = activity;
    }
    
    @Override
    public void onClick(View view) {
        this.activity.handleClose(this.activity);
        // Any exception from the renderer call is caught so it cannot escape the click callback,
        // and the close above has already run.
        try {
           activity.adRenderer.b();
        } catch (Exception e) {
            InMobiAdActivity.getLogTag();
            go.a(2, "InMobi", "SDK encountered unexpected error in processing close request");
        }
    }
}
