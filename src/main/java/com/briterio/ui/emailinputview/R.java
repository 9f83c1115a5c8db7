package com.briterio.ui.emailinputview;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 2131558439;
        public static final int emailinputview_hint = 2131558440;
        public static final int emailinputview_invalid_error = 2131558441;
    }
}
