/*
 * Same close sequence as the other listener: the activity's handleClose runs first, then the
 * renderer's b method.
 */
package com.inmobi.ads.rendering;

import android.view.View;

import com.inmobi.media.go;

final class InMobiAdActivityCloseListener2 implements View.OnClickListener {

    final InMobiAdActivity activity;
    
    InMobiAdActivityCloseListener2(InMobiAdActivity activity) {
       this.activity = activity;
    }
    
    @Override
    public void onClick(View view) {
        this.activity.handleClose(this.activity);
        // Wrapping only the renderer call means a failure there is reported and swallowed without
        // undoing handleClose.
        try {
            this.activity.adRenderer.b();
        } catch (Exception e) {
            InMobiAdActivity.getLogTag();
            go.a(2, "InMobi", "SDK encountered unexpected error in processing close request");
        }
    }
}
