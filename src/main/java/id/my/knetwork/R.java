package id.my.knetwork;

public final class R {
  private R() {}

  public static final class color {
    public static int accent = 0x7f050019;

    public static int primary = 0x7f0502f6;

    public static int primary_dark = 0x7f0502f7;

    public static int splash_bg = 0x7f050306;

    public static int white = 0x7f05030f;

    private color() {}
  }

  public static final class drawable {
    public static int ic_stat_notify = 0x7f0700a7;

    public static int widget_bg = 0x7f0700f2;

    private drawable() {}
  }

  public static final class id {
    public static int btn_refresh = 0x7f08005a;

    public static int btn_retry = 0x7f08005b;

    public static int empty_view = 0x7f08009c;

    public static int item_body = 0x7f0800cc;

    public static int item_title = 0x7f0800cd;

    public static int layout_no_internet = 0x7f0800d3;

    public static int progress_bar = 0x7f080147;

    public static int splash_logo = 0x7f080179;

    public static int webview = 0x7f0801c7;

    public static int widget_list = 0x7f0801c9;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0b001c;

    public static int activity_splash = 0x7f0b001d;

    public static int notification_widget = 0x7f0b0067;

    public static int widget_item = 0x7f0b006c;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f10001c;

    public static int gcm_defaultSenderId = 0x7f100040;

    public static int google_api_key = 0x7f100041;

    public static int google_app_id = 0x7f100042;

    public static int google_crash_reporting_api_key = 0x7f100043;

    public static int google_storage_bucket = 0x7f100044;

    public static int loading = 0x7f100048;

    public static int no_internet = 0x7f1000ad;

    public static int no_internet_desc = 0x7f1000ae;

    public static int project_id = 0x7f1000b4;

    public static int retry = 0x7f1000b5;

    private string() {}
  }

  public static final class style {
    public static int Theme_KNetwork = 0x7f110227;

    public static int Theme_KNetwork_Splash = 0x7f110228;

    private style() {}
  }

  public static final class xml {
    public static int network_security_config = 0x7f130000;

    public static int notification_widget_info = 0x7f130001;

    private xml() {}
  }
}
