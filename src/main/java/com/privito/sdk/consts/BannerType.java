/*
 * Each banner type carries its own ad time-to-live and ad pool bounds, and parse maps text to a
 * type by name. All four types use a pool of exactly one ad, so they differ only in their TTL.
 */
package com.privito.sdk.consts;

/**
 * Supported types of banners
 */
public enum BannerType {
    STANDARD {
        @Override
        public long ttlMillis() {
            // 30 seconds.
            return 30_000L;
        }

        @Override
        public int adPoolMinCapacity() {
            return 1;
        }

        @Override
        public int adPoolMaxCapacity() {
            return 1;
        }
    }, FULLSCREEN {
        @Override
        public long ttlMillis() {
            // 60 seconds, twice the standard banner's TTL.
            return 60_000L;
        }

        @Override
        public int adPoolMinCapacity() {
            return 1;
        }

        @Override
        public int adPoolMaxCapacity() {
            return 1;
        }
    }, VIDEO {
        @Override
        public long ttlMillis() {
            // 600,000 ms, which is 10 minutes.
            return 600_000;
        }

        @Override
        public int adPoolMinCapacity() {
            return 1;
        }

        @Override
        public int adPoolMaxCapacity() {
            return 1;
        }
    }, NATIVE {
        @Override
        public long ttlMillis() {
            // 1,800,000 ms, which is 30 minutes.
            return 1_800_000;
        }

        @Override
        public int adPoolMinCapacity() {
            return 1;
        }

        @Override
        public int adPoolMaxCapacity() {
            return 1;
        }
    };


    public abstract long ttlMillis();

    public abstract int adPoolMinCapacity();

    public abstract int adPoolMaxCapacity();

    /**
     * Matches the constant name without regard to case, so "video" and "Video" both give VIDEO.
     * Unknown text or null returns null instead of throwing, unlike valueOf.
     */
    public static BannerType parse(String text) {
        for (BannerType bannerType : BannerType.values()) {
            if (bannerType.name().equalsIgnoreCase(text)) {
                return bannerType;
            }
        }
        return null;
    }
}
