package ru.dorlenix.check;

public final class R {
    private R() { }

    public static final class color {
        private color() { }
        public static int background = 2130771968;
        public static int error = 2130771969;
        public static int ink = 2130771970;
        public static int primary = 2130771971;
        public static int secondary = 2130771972;
        public static int surface = 2130771973;
    }

    public static final class drawable {
        private drawable() { }
        public static int ic_tbox = 2130837504;
        public static int ic_telematics_vehicle_search = 2130837509;
        public static int ic_telematics_cabin_cool = 2130837505;
        public static int ic_telematics_cabin_heat = 2130837506;
        public static int ic_telematics_central_lock = 2130837507;
        public static int ic_telematics_tailgate = 2130837508;
    }

    public static final class id {
        private id() { }
        public static int account_menu = 2130903040;
        public static int action_circle = 2130903041;
        public static int action_hint = 2130903042;
        public static int bridge_details = 2130903043;
        public static int connection_banner = 2130903044;
        public static int dashboard = 2130903045;
        public static int error_report = 2130903046;
        public static int login = 2130903047;
        public static int login_form = 2130903048;
        public static int login_report = 2130903049;
        public static int message = 2130903050;
        public static int model_details = 2130903051;
        public static int navigation = 2130903052;
        public static int password = 2130903053;
        public static int result = 2130903054;
        public static int root = 2130903055;
        public static int signed_in = 2130903056;
        public static int sim_details = 2130903057;
        public static int tab_telematics = 2130903058;
        public static int tab_unlock = 2130903059;
        public static int telematics = 2130903060;
        public static int telematics_battery = 2130903061;
        public static int telematics_cabin = 2130903062;
        public static int telematics_controls = 2130903063;
        public static int telematics_cool = 2130903064;
        public static int telematics_demo = 2130903065;
        public static int telematics_electric_range = 2130903066;
        public static int telematics_find = 2130903067;
        public static int telematics_fuel = 2130903068;
        public static int telematics_fuel_range = 2130903069;
        public static int telematics_locks = 2130903070;
        public static int telematics_outside = 2130903071;
        public static int telematics_overlay = 2130903072;
        public static int telematics_preheat = 2130903073;
        public static int telematics_stage = 2130903074;
        public static int telematics_trunk = 2130903075;
        public static int timezone_select = 2130903076;
        public static int vehicle_sim_number = 2130903077;
        public static int vehicle_sim_settings = 2130903078;
        public static int version = 2130903079;
        public static int vin = 2130903080;
        public static int wake_vehicle = 2130903081;
    }

    public static final class layout {
        private layout() { }
        public static int activity_main = 2130968576;
    }

    public static final class string {
        private string() { }
        public static int account_menu = 2131034112;
        public static int app_name = 2131034113;
        public static int install_context = 2131034114;
        public static int install_existing_fix = 2131034115;
        public static int install_warning = 2131034116;
        public static int intro = 2131034117;
        public static int login = 2131034118;
        public static int password = 2131034119;
        public static int report = 2131034120;
        public static int tab_telematics = 2131034121;
        public static int tab_unlock = 2131034122;
        public static int timezone_context = 2131034123;
        public static int timezone_row = 2131034124;
        public static int timezone_unknown = 2131034125;
        public static int vin = 2131034126;
    }

    public static final class style {
        private style() { }
        public static int AppTheme = 2131099648;
        public static int MainButton = 2131099649;
        public static int QuietButton = 2131099650;
        public static int TabButton = 2131099651;
    }

    public static final class xml {
        private xml() { }
        public static int data_extraction_rules = 2131165184;
        public static int debug_network_security = 2131165185;
        public static int device_filter = 2131165186;
    }
}
