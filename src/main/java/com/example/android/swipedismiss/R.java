package com.example.android.swipedismiss;

public final class R {
    public static final class drawable {
        public static final int icon=0x7f0200c3;
    }
    public static final class id {
        public static final int dismissable_container=0x7f0c0076;
    }
    public static final class layout {
        public static final int activity_main=0x7f03001c;
    }
}
