package com.garlaza.app;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_garlaza = 2130968583;
    public static int ic_power = 2130968582;
    public static int ic_vpn_notification = 2130968584;

    private drawable() {}
  }

  public static final class xml {
    public static int network_security_config = 2131427328;
    public static int update_paths = 2131427329;

    private xml() {}
  }

  public static final class style {
    public static int AppTheme = 2131296256;
    public static int AppTheme_Base = 2131296257;

    private style() {}
  }

  public static final class string {
    public static int app_name = 2131230721;

    private string() {}
  }
}
