package de.jalterix.nowcast;

/*  Definiert auf Ressourcen verweisende Konstanten.
 */
public final class R {

    //Konstruktor inaktiv machen um Objekterzeugung zu verhindern
    private R(){}

    /**
     * Definiert auf vordefinierte Farbkonstanten verweisende Konstanten.
     */
    public static final class color {

        //Konstruktor inaktiv machen um Objekterzeugung zu verhindern
        private color() {}

        public static int navy = 2130903055;
    }


    /**
     * Definiert auf vordefinierte Grafikkonstanten verweisende Konstanten.
     */
    public static final class drawable {

        //Konstruktor inaktiv machen um Objekterzeugung zu verhindern
        private drawable() {}

        public static int ic_launcher_foreground = 2131034139;
        public static int ic_notification = 2131034140;
        public static int twwr_logo = 2131034154;
    }


    /**
     * Definiert auf vordefinierte Grafikkonstanten verweisende Konstanten.
     */
    public static final class mipmap {

        //Konstruktor inaktiv machen um Objekterzeugung zu verhindern
        private mipmap() {}

        public static int ic_launcher = 2131296256;
        public static int ic_launcher_round = 2131296257;
    }


    /**
     * Definiert auf eingebaute Sounddateien verweisende Konstanten.
     */
    public static final class raw {

        //Konstruktor inaktiv machen um Objekterzeugung zu verhindern
        private raw() {}

        public static int tone_cell_hit = 2131361793;
        public static int tone_evac_buzzer = 2131361794;
        public static int tone_storm_gust = 2131361795;
        public static int tone_tornado_siren = 2131361796;
        public static int tone_violet_extreme = 2131361797;
        public static int tone_weather_prewarning = 2131361798;
    }

    /**
     * Definiert auf vordefinierte Texte verweisende Konstanten
     */
    public static final class string {

        //Konstruktor inaktiv machen um Objekterzeugung zu verhindern
        private string() {}

        public static int app_name = 2131427331;
        public static int gcm_defaultSenderId = 2131427363;
        public static int google_api_key = 2131427364;
        public static int google_app_id = 2131427365;
        public static int google_crash_reporting_api_key = 2131427366;
        public static int google_storage_bucket = 2131427367;
        public static int project_id = 2131427438;
    }


    /**
     * Definiert auf vordefinierte Designvorgaben verweisende Konstanten
     */
    public static final class style {

        //Konstruktor inaktiv machen um Objekterzeugung zu verhindern
        private style() {}

        public static int Theme_WetterWarnungV3 = 2131492873;
    }

    /**
     * Definiert auf vordefinierte XML-Vorgaben verweisende Konstanten
     */
    public static final class xml {

        //Konstruktor inaktiv machen um Objekterzeugung zu verhindern
        private xml() {}

        public static int support_file_paths = 2131623936;
    }
}
