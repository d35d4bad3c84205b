package com.privito.sdk.mediation;

import android.support.annotation.Keep;

import java.lang.reflect.Field;

@Keep
public class ImpressionOptions extends VisibilityOptions {
    
    /**
     * Process-wide default, built with the Builder defaults (1000 ms viewed, 50% viewable, 50%
     * invisible). It is read through getImpressionOptions() and replaced only through set().
     */
    private static ImpressionOptions impressionOptions = new ImpressionOptions.Builder().build();
    
    public final int minTimeViewedMillis;
    
    /**
     * @param minViewablePercent  a value between 0 (0%) and 100 (100%) represents amount of area view that must be remained visible.
     * @param maxInvisiblePercent a value between 0 (0%) and 100 (100%) represents amount of area view that must be invisible before visibility of the entire view is deemed to have changed to not-visible.
     * @param minTimeViewedMillis amount of time in milliseconds the View must be considered visible.
     */
    public ImpressionOptions(int minViewablePercent, int maxInvisiblePercent, int minTimeViewedMillis) {
        super(minViewablePercent, maxInvisiblePercent);
        this.minTimeViewedMillis = minTimeViewedMillis;
    }
    
    /**
     * Replaces the shared default by reflection on the private static field. The name string must
     * match the field declared above: renaming that field makes this throw NoSuchFieldException. A
     * null argument is stored as is, so getImpressionOptions() then returns null.
     */
    public static void set(ImpressionOptions impressionOptions) throws NoSuchFieldException, IllegalAccessException {
        Field field = ImpressionOptions.class.getDeclaredField("impressionOptions");
        field.setAccessible(true);
        field.set(null, impressionOptions);
    }
    
    public static ImpressionOptions getImpressionOptions() {
        return ImpressionOptions.impressionOptions;
    }
    
    public Builder newBuilder() {
        return new ImpressionOptions.Builder(this);
    }
    
    public static class Builder {
        private Integer minTimeViewedMillis, minViewablePercent, maxInvisiblePercent;
        
        public Builder() {}
        
        /**
         * Copies all three values into the builder, so build() keeps them unless a setter
         * overrides them first.
         */
        public Builder(ImpressionOptions impressionOptions) {
            this.minTimeViewedMillis = impressionOptions.minTimeViewedMillis;
            this.minViewablePercent = impressionOptions.minViewablePercent;
            this.maxInvisiblePercent = impressionOptions.maxInvisiblePercent;
        }
        
        /**
         * @param minTimeViewedMillis amount of time in milliseconds the View must be considered visible.
         */
        public Builder setMinTimeViewedMillis(Integer minTimeViewedMillis) {
            this.minTimeViewedMillis = minTimeViewedMillis;
            return this;
        }
        
        /**
         * @param minViewablePercent a value between 0 (0%) and 100 (100%) represents amount of area view that must be remained visible.
         */
        public Builder setMinViewablePercent(Integer minViewablePercent) {
            this.minViewablePercent = minViewablePercent;
            return this;
        }
        
        /**
         * @param maxInvisiblePercent a value between 0 (0%) and 100 (100%) represents amount of area view that must be invisible before visibility of the entire view is deemed to have changed to not-visible.
         */
        public Builder setMaxInvisiblePercent(Integer maxInvisiblePercent) {
            this.maxInvisiblePercent = maxInvisiblePercent;
            return this;
        }
        
        /**
         * Unset values fall back to 1000 ms, 50% and 50%. The defaults are written into the
         * builder's own fields, so a later build() call reuses them.
         */
        public ImpressionOptions build() {
            if (this.minTimeViewedMillis == null) {
                this.minTimeViewedMillis = 1000;
            }
            
            if (this.minViewablePercent == null) {
                this.minViewablePercent = 50;
            }
            
            if (this.maxInvisiblePercent == null) {
                this.maxInvisiblePercent = 50;
            }
            
            return new ImpressionOptions(minViewablePercent, maxInvisiblePercent, minTimeViewedMillis);
        }
    }
}
