package com.drabenix.poker;

/**
 * R.java uygulamadaki tüm kaynakların (drawable, layout, string vb.) Java 
 * tarafında referans numaralarını tutan otomatik oluşturulmuş sınıftır.
 */
public final class R {

    private R() {
        // Dışarıdan instance oluşturulmasını önlemek için deny edilir.
    }

    public static final class string {
        public static int admob_publisher_id = 0x7f0f001b;
        public static int app_name = 0x7f0f001d;
        public static int com_crashlytics_android_build_id = 0x7f0f0025;
        public static int default_web_client_id = 0x7f0f0054;
        public static int facebook_app_id = 0x7f0f0055;
        public static int facebook_client_token = 0x7f0f0056;
        public static int fb_login_protocol_scheme = 0x7f0f0057;
        public static int firebase_database_url = 0x7f0f0059;
        public static int gcm_defaultSenderId = 0x7f0f005a;
        public static int google_api_key = 0x7f0f005b;
        public static int google_app_id = 0x7f0f005c;
        public static int google_crash_reporting_api_key = 0x7f0f005d;
        public static int google_storage_bucket = 0x7f0f005e;
        public static int project_id = 0x7f0f005f;

        private string() {
        }
    }

    public static final class drawable {
        public static int icon = 0x7f070091;
        public static int icon_silhouette = 0x7f070092;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int icon_silhouette = 0x7f0d0001;

        private mipmap() {
        }
    }
    
    public static final class raw {
        public static int call2 = 0x7f0e0000;

        private raw() {
        }
    }
    
    public static final class xml {
        public static int network_security_config = 0x7f120003;

        private xml() {
        }
    }
}
