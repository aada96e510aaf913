package de.jalvirix.wfcwidget;

public final class R {

    private R() {}

    public static final class id {
        private id() {}

        public static int fullscreenCloseButton = 2131230894;
        public static int fullscreenContainer = 2131230895;
        public static int fullscreenWebView = 2131230896;
        public static int webView = 2131231167;

        public static int widgetDesc = 2131231168;
        public static int widgetIcon = 2131231169;
        public static int widgetMeta = 2131231170;
        public static int widgetRefresh = 2131231171;
        public static int widgetRoot = 2131231172;
        public static int widgetTemp = 2131231173;
        public static int widgetTitle = 2131231174;
        public static int widgetUpdated = 2131231175;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;

        public static int widget_wfc = 2131427436;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131623964;
        public static int loading = 2131623991;
        public static int open_full = 2131624092;
        public static int refresh_content = 2131624098;

        public static int widget_refresh = 2131624106;
        public static int widget_title = 2131624107;
    }

    public static final class color {
        private color() {}

        public static int wfc_bg = 2131034882;
        public static int wfc_blue = 2131034883;
        public static int wfc_card = 2131034884;
        public static int wfc_muted = 2131034885;
        public static int wfc_text = 2131034886;
    }
    public static final class drawable {
        private drawable() {}

        public static int wfc = 2131165411;

        public static int wfc_widget_logo            = 2131165412;

        public static int widget_bg = 2131165431;
        public static int widget_button_bg = 2131165432;
        public static int wi_clear= 2131165413;
        public static int wi_clear_day= 2131165414;

        public static int wi_clear_night = 2131165415;
        public static int wi_cloudy = 2131165416;
        public static int wi_cloudy_night = 2131165417;
        public static int wi_drizzle = 2131165418;

        public static int wi_fog= 2131165419;
        public static int wi_freezing = 2131165420;
        public static int wi_freezing_rain = 2131165421;
        public static int wi_overcast = 2131165422;
        
        public static int wi_partly= 2131165423;
        public static int wi_partly_day = 2131165424;
        public static int wi_partly_night = 2131165425;
        public static int wi_rain = 2131165426;

        public static int wi_showers= 2131165427;
        public static int wi_snow = 2131165428;
        public static int wi_storm = 2131165429;
        public static int wi_thunder = 2131165430;
    }

    public static final class style {
        private style() {}
        public static int Theme_WFCWidget = 2131690097;
    }

    public static final class xml {
        private xml() {}

        public static int wfc_widget_info = 2131820544;
    }
}
