/*
 * Static server settings. debugEnabled overrides LogManager.setLevel, and baseUrl is read once
 * when LogManager builds its log path.
 */
package app.iab.event;

public class ServerConfig {
    private static ServerMode mode = ServerMode.SANDBOX;
    public static boolean debugEnabled = false;
    static String baseUrl = "";
    static String serviceUrl = "";

    public static String getServiceUrl() {
        return serviceUrl;
    }

    public static void setServiceUrl(String serviceUrl) {
        ServerConfig.serviceUrl = serviceUrl;
    }

    public enum ServerMode {
        SANDBOX,
        REVIEW,
        SERVICE
    }
}
