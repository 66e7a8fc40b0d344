package hamza.dali.flutter_osm_plugin;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_location_on_red_24dp = 2131231117;
        public static int baseline_navigation_24 = 2131230846;
    }

    public static final class id {
        private id() {}
        public static int adresse_infowindow = 2131361881;
        public static int progress_circular_osm = 2131362574;
    }

    public static final class layout {
        private layout() {}
        public static int infowindow = 2131558514;
    }
}
