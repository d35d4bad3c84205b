/*
 * A View subclass that adds nothing beyond its context constructor.
 */
package com.zalronia;

import android.content.Context;
import android.view.View;

public class NoAdView extends View {
    public NoAdView(Context context) {
        super(context);
    }
}
