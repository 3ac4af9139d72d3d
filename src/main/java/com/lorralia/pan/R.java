package com.lorralia.pan;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427358;
        public static int activity_login = 2131427357;
        public static int activity_preview = 2131427359;
        public static int activity_image_preview = 2131427356;
        public static int activity_video_player = 2131427360;
        public static int fragment_home = 2131427378;
        public static int fragment_files = 2131427377;
        public static int fragment_share = 2131427380;
        public static int fragment_mine = 2131427379;
        public static int item_file = 2131427381;
        public static int item_recent = 2131427382;
        public static int item_share = 2131427383;
    }

    public static final class menu {
        private menu() {}
        public static int menu_bottom = 2131558400;
        public static int menu_video = 2131558401;
    }

    public static final class id {
        private id() {}
        public static int bottomNav = 2131230809;
        public static int nav_home = 2131231027;
        public static int nav_files = 2131231026;
        public static int nav_share = 2131231029;
        public static int nav_mine = 2131231028;
        public static int fabAdd = 2131230900;
        public static int toolbar = 2131231201;
        public static int recentList = 2131231089;
        public static int funGrid = 2131230922;
        public static int phoneCount = 2131231076;
        public static int fileGrid = 2131230902;
        public static int pathText = 2131231072;
        public static int searchBox = 2131231114;
        public static int btnSearch = 2131230822;
        public static int btnSort = 2131230824;
        public static int normalBar = 2131231041;
        public static int multiBar = 2131231023;
        public static int multiCount = 2131231024;
        public static int btnMultiShare = 2131230820;
        public static int btnMultiRename = 2131230819;
        public static int btnMultiDelete = 2131230818;
        public static int btnCancelMulti = 2131230812;
        public static int fileIcon = 2131230903;
        public static int fileName = 2131230905;
        public static int fileInfo = 2131230904;
        public static int checkBox = 2131230835;
        public static int recentIcon = 2131231087;
        public static int recentName = 2131231090;
        public static int recentInfo = 2131231088;
        public static int shareList = 2131231130;
        public static int shareEmpty = 2131231128;
        public static int shareIcon = 2131231129;
        public static int shareName = 2131231132;
        public static int shareMeta = 2131231131;
        public static int shareViews = 2131231133;
        public static int btnCopy = 2131230813;
        public static int btnShareDelete = 2131230823;
        public static int etUser = 2131230896;
        public static int etPass = 2131230895;
        public static int btnLogin = 2131230816;
        public static int btnRegister = 2131230821;
        public static int avatar = 2131230802;
        public static int mineNickname = 2131230988;
        public static int mineQuota = 2131230989;
        public static int mineSyncStats = 2131230990;
        public static int mineSyncSwitch = 2131230991;
        public static int btnSyncNow = 2131230825;
        public static int rowPhone = 2131231101;
        public static int rowWeb = 2131231102;
        public static int rowPerm = 2131231100;
        public static int rowAbout = 2131231099;
        public static int permStatus = 2131231075;
        public static int btnLogout = 2131230817;
        public static int btnBack = 2131230811;
        public static int previewWeb = 2131231082;
        public static int tvImgTitle = 2131231214;
        public static int imgPreview = 2131230941;
        public static int tvImgLoading = 2131231213;
        public static int btnImgClose = 2131230815;
        public static int videoView = 2131231220;
        public static int customViewContainer = 2131230857;
        public static int btnFullscreenOverlay = 2131230814;
        public static int action_fullscreen = 2131230778;
        public static int fragmentContainer = 2131230919;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 2131165347;
        public static int bg_gradient = 2131165309;
        public static int bg_card = 2131165306;
        public static int bg_avatar = 2131165305;
        public static int bg_edit = 2131165307;
        public static int bg_fab = 2131165308;
        public static int bg_search = 2131165314;
        public static int bg_icon_blue = 2131165310;
        public static int bg_icon_orange = 2131165311;
        public static int bg_icon_pink = 2131165312;
        public static int bg_icon_purple = 2131165313;
        public static int bg_search_light = 2131165315;
        public static int bg_server_tag = 2131165316;
        public static int bg_thumb = 2131165317;
        public static int ic_file = 2131165341;
        public static int ic_folder = 2131165342;
        public static int ic_search = 2131165368;
        public static int ic_phone = 2131165364;
        public static int ic_resource = 2131165367;
        public static int ic_recycle = 2131165365;
        public static int ic_eye = 2131165340;
        public static int ic_more = 2131165353;
        public static int ic_back = 2131165333;
        public static int ic_copy = 2131165337;
        public static int ic_rename = 2131165366;
        public static int ic_delete = 2131165338;
        public static int ic_sync = 2131165370;
        public static int ic_logout = 2131165349;
        public static int ic_new_folder = 2131165363;
        public static int ic_upload = 2131165371;
        public static int ic_image = 2131165345;
        public static int ic_music = 2131165358;
        public static int ic_video = 2131165372;
        public static int ic_doc = 2131165339;
        public static int ic_link = 2131165348;
        public static int ic_check = 2131165334;
        public static int ic_add = 2131165331;
        public static int ic_fullscreen = 2131165343;
        public static int ic_fullscreen_exit = 2131165344;
        public static int ic_nav_home = 2131165360;
        public static int ic_nav_files = 2131165359;
        public static int ic_nav_share = 2131165362;
        public static int ic_nav_mine = 2131165361;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131755038;
        public static int loading = 2131755075;
        public static int btn_back = 2131755046;
        public static int btn_cancel = 2131755047;
        public static int btn_confirm = 2131755048;
        public static int root_dir = 2131755215;
        public static int uploading_hint = 2131755246;
        public static int upload_done = 2131755243;
        public static int upload_file = 2131755244;
        public static int upload_image = 2131755245;
        public static int copy_link = 2131755054;
        public static int create_share = 2131755056;
        public static int delete = 2131755057;
        public static int copy_ok = 2131755055;
        public static int rename = 2131755212;
        public static int new_folder = 2131755201;
        public static int sort_title = 2131755231;
        public static int sort_name = 2131755228;
        public static int sort_time = 2131755230;
        public static int sort_size = 2131755229;
        public static int selected_count = 2131755221;
        public static int folder_name_hint = 2131755064;
        public static int new_name_hint = 2131755202;
        public static int delete_confirm = 2131755058;
        public static int update_title = 2131755242;
        public static int update_msg = 2131755240;
        public static int update_now = 2131755241;
        public static int update_later = 2131755239;
        public static int update_downloading = 2131755238;
        public static int announcement_title = 2131755037;
        public static int search_hint = 2131755216;
        public static int tab_home = 2131755235;
        public static int tab_files = 2131755234;
        public static int tab_share = 2131755237;
        public static int tab_mine = 2131755236;
        public static int recent_title = 2131755211;
        public static int recent_empty = 2131755210;
        public static int fun_recycle = 2131755068;
        public static int fun_phone = 2131755067;
        public static int fun_share = 2131755070;
        public static int fun_resource = 2131755069;
        public static int share_title = 2131755225;
        public static int share_empty = 2131755223;
        public static int logout_confirm = 2131755090;
        public static int share_delete_confirm = 2131755222;
        public static int share_sub = 2131755224;
        public static int mine_logout = 2131755131;
        public static int login_input_empty = 2131755078;
        public static int mine_about = 2131755129;
        public static int about_text = 2131755035;
        public static int quota_text = 2131755209;
        public static int mine_sync_title = 2131755137;
        public static int mine_sync_summary = 2131755136;
        public static int sync_stats = 2131755233;
        public static int btn_sync_now = 2131755049;
        public static int mine_login_hint = 2131755130;
        public static int mine_phone_photo = 2131755135;
        public static int mine_web = 2131755138;
        public static int mine_perm = 2131755132;
        public static int mine_perm_on = 2131755134;
        public static int mine_perm_off = 2131755133;
        public static int resource_root = 2131755214;
        public static int resource_readonly = 2131755213;
        public static int image_load_fail = 2131755073;
        public static int video_title = 2131755248;
        public static int video_load_fail = 2131755247;
        public static int fullscreen_enter = 2131755065;
        public static int fullscreen_exit = 2131755066;
        public static int preview_title = 2131755208;
        public static int login_slogan = 2131755087;
        public static int login_server_ph = 2131755085;
        public static int login_server_hint = 2131755084;
        public static int login_server_raw = 2131755086;
        public static int login_server_fixed = 2131755083;
        public static int login_username_ph = 2131755088;
        public static int login_password_ph = 2131755081;
        public static int login_btn = 2131755076;
        public static int login_register = 2131755082;
        public static int login_failed = 2131755077;
        public static int login_loading = 2131755079;
        public static int login_version = 2131755089;
        public static int login_network = 2131755080;
    }

    public static final class color {
        private color() {}
        public static int primary_blue = 2131034872;
        public static int primary_dark = 2131034873;
        public static int gradient_start = 2131034213;
        public static int gradient_end = 2131034212;
        public static int accent_green = 2131034137;
        public static int accent_purple = 2131034142;
        public static int accent_orange = 2131034140;
        public static int accent_pink = 2131034141;
        public static int danger = 2131034164;
        public static int nav_color = 2131034869;
        public static int bg_page = 2131034149;
        public static int card_white = 2131034159;
        public static int text_main = 2131034894;
        public static int text_sub = 2131034895;
        public static int divider = 2131034207;
        public static int login_status = 2131034216;
        public static int nav_bg = 2131034868;
        public static int bg_search_light = 2131034150;
    }

    public static final class style {
        private style() {}
        public static int Theme_LorraliaPan = 2131821169;
        public static int Theme_LorraliaPan_Login = 2131821170;
    }
}
