// Stand-in for the libbox VPN core (not the real library): only the members this app calls.
package io.nekohasekai.libbox;

public final class Libbox {
    private static SetupOptions options;
    private static String locale = "";

    public static void setup(SetupOptions value) {
        options = value;
    }

    public static void setLocale(String value) {
        locale = value;
    }

    /** Checks the configuration now; nothing listens until start. */
    public static BoxService newService(String config, PlatformInterface platform) throws Exception {
        if (options == null) throw new IllegalStateException("libbox is not set up");
        return new BoxService(new org.json.JSONObject(config), platform);
    }
}
