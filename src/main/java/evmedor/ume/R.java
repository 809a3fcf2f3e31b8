package evmedor.ume;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int layout_animation_fall_down = 2130771997;
        public static int slide_in_up = 2130772013;
        public static int slide_out_down = 2130772014;
        public static int stay = 2130772015;

        private anim() {
        }
    }

    public static final class color {
        public static int black = 2131034145;
        public static int orange = 2131035035;
        public static int purple_500 = 2131035044;
        public static int purple_700 = 2131035045;
        public static int teal_200 = 2131035058;
        public static int teal_700 = 2131035059;
        public static int white = 2131035062;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_add = 2131165319;
        public static int ic_back_white = 2131165321;
        public static int ic_check_double = 2131165328;
        public static int ic_contact_plus = 2131165331;
        public static int ic_launcher_background = 2131165335;
        public static int ic_launcher_foreground = 2131165336;
        public static int ic_received = 2131165345;
        public static int ic_sent = 2131165347;
        public static int ic_settings = 2131165348;
        public static int ic_stats = 2131165349;
        public static int rounded_edittext = 2131165423;
        public static int soft_glow_circle = 2131165424;
        public static int ume_logo = 2131165428;

        private drawable() {
        }
    }

    public static final class font {
        public static int ubuntu_bold = 2131230720;
        public static int ubuntu_bolditalic = 2131230721;
        public static int ubuntu_italic = 2131230722;
        public static int ubuntu_light = 2131230723;
        public static int ubuntu_lightitalic = 2131230724;
        public static int ubuntu_medium = 2131230725;
        public static int ubuntu_mediumitalic = 2131230726;
        public static int ubuntu_regular = 2131230727;

        private font() {
        }
    }

    public static final class id {
        public static int animated_tagline = 2131296336;
        public static int appBar = 2131296339;
        public static int app_name = 2131296340;
        public static int avatar_bg = 2131296351;
        public static int avatar_container = 2131296352;
        public static int avatar_image_view = 2131296353;
        public static int avatar_received = 2131296354;
        public static int avatar_sent = 2131296355;
        public static int avatar_text = 2131296356;
        public static int bg_glow = 2131296364;
        public static int bottom_controls = 2131296367;
        public static int branding_container = 2131296372;
        public static int btn_back = 2131296373;
        public static int btn_cancel_delete = 2131296374;
        public static int btn_confirm_delete = 2131296375;
        public static int btn_discard = 2131296376;
        public static int btn_get_started = 2131296377;
        public static int btn_keep_writing = 2131296378;
        public static int btn_pick_contact = 2131296379;
        public static int btn_send = 2131296380;
        public static int btn_send_sms = 2131296381;
        public static int btn_settings = 2131296382;
        public static int btn_stats = 2131296383;
        public static int card_selected_sim = 2131296388;
        public static int card_sim_selector = 2131296389;
        public static int chart_card = 2131296399;
        public static int chat_bubble_container = 2131296400;
        public static int chat_card_view = 2131296401;
        public static int chat_contact_name = 2131296402;
        public static int chat_empty_state = 2131296403;
        public static int chat_msg_text = 2131296404;
        public static int chat_msg_time = 2131296405;
        public static int chat_recycler_view = 2131296406;
        public static int content_layout = 2131296423;
        public static int delete_subtitle = 2131296439;
        public static int delete_title = 2131296440;
        public static int edit_message = 2131296470;
        public static int empty_state_layout = 2131296475;
        public static int et_message_body = 2131296482;
        public static int et_recipient = 2131296483;
        public static int fab_compose = 2131296487;
        public static int footer_layout = 2131296501;
        public static int header_settings = 2131296514;
        public static int img_avatar_received = 2131296530;
        public static int img_avatar_sent = 2131296531;
        public static int last_message = 2131296543;
        public static int logo = 2131296553;
        public static int main = 2131296555;
        public static int message_card_bg = 2131296582;
        public static int message_date = 2131296583;
        public static int message_time = 2131296584;
        public static int messages_recycler_view = 2131296585;
        public static int meta_container = 2131296586;
        public static int msg_type_icon = 2131296596;
        public static int no_data_image = 2131296635;
        public static int no_data_text = 2131296636;
        public static int offered_by = 2131296644;
        public static int row_icon = 2131296695;
        public static int row_title = 2131296697;
        public static int row_whatsapp = 2131296698;
        public static int sender_name = 2131296722;
        public static int sending_progress = 2131296723;
        public static int sms_bar_chart = 2131296734;
        public static int splash_loader = 2131296742;
        public static int swipe_refresh_layout = 2131296765;
        public static int timer_layout = 2131296799;
        public static int toolbar = 2131296804;
        public static int tv_active_sim = 2131296820;
        public static int tv_active_sim_name = 2131296821;
        public static int tv_active_sim_operator = 2131296822;
        public static int tv_app_version = 2131296823;
        public static int tv_countdown = 2131296824;
        public static int tv_stats_details = 2131296825;
        public static int tv_status_label = 2131296826;
        public static int tv_title = 2131296827;
        public static int unread_indicator_container = 2131296831;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_about = 2131492892;
        public static int activity_chat = 2131492893;
        public static int activity_compose = 2131492894;
        public static int activity_home = 2131492895;
        public static int activity_setup = 2131492896;
        public static int activity_splash = 2131492897;
        public static int activity_stats = 2131492898;
        public static int dialog_delete = 2131492915;
        public static int dialog_discard = 2131492916;
        public static int item_about_row = 2131492919;
        public static int item_chat_message = 2131492920;
        public static int item_message = 2131492921;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;

        private string() {
        }
    }

    public static final class style {
        public static int CustomDialogTheme = 2131820837;
        public static int Theme_Ume = 2131821241;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;

        private xml() {
        }
    }
}
