package com.rg.moneytime.resources;

/**
 * Minimal stand-in for the AAPT-generated R class.
 */
public final class R {
    private R() {}
    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f110000;
    }
}
