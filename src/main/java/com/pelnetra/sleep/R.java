package com.pelnetra.sleep;

public final class R {
    public static final class string {
        /**
         * <p>string/app_name</p>
         */
        public static final int app_name = 0x7f0f0068;
    }
}
