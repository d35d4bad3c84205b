/*
 * Base for activities that host the image pager; ImgPagerAdapter keeps one, and subclasses must be
 * able to switch paging on or off.
 */
package com.zalronia;

public abstract class MediaActivity extends BaseAdActivity {

    public abstract void setPagingEnabled(boolean enabled);
}
