package com.elrato.icv2_sdk;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static final int playerSurface = 2131165384;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_player = 2131296286;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 2131492903;
    }
}
