/*
 * Treats a view as visible only while a given container view is attached to a parent and the
 * standalone visibility checks also pass.
 */
package com.privito.sdk.mediation;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

public class RecycledVisibilityChecker extends StandaloneVisibilityChecker {
    final View containerView;

    public RecycledVisibilityChecker(View containerView) {
        this.containerView = containerView;
    }

    @Override
    public boolean isVisible(@Nullable View view, @NonNull VisibilityOptions visibilityOptions) {
        // A null container, or one without a parent, yields false before any view geometry is
        // measured.
        boolean containerHasParent = containerView != null && containerView.getParent() != null;
        return containerHasParent && super.isVisible(view, visibilityOptions);
    }
}
