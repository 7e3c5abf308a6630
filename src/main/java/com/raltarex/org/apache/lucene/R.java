package com.raltarex.org.apache.lucene;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public final static int app_name = 2131886127;
    }
}
