/*
 * Callback interface whose single method hands a Location to the implementer.
 */
package com.zalronia;

import android.location.Location;

public interface ILocationValetListener {
    void onBetterLocationFound(Location location);
}
