// Stand-in for libv2ray.Libv2ray of the gomobile aar (AndroidLibV2rayLite).
package libv2ray;

/** Entry points of the core library; remembers what it was given for tests. */
public final class Libv2ray {
    public static volatile String envPath;
    public static volatile String envKey;
    public static volatile CoreController lastController;

    private Libv2ray() {
    }

    public static void initCoreEnv(String envPath, String key) {
        Libv2ray.envPath = envPath;
        Libv2ray.envKey = key;
    }

    public static CoreController newCoreController(CoreCallbackHandler callback) {
        CoreController controller = new CoreController(callback);
        lastController = controller;
        return controller;
    }

    /** Tests call this between cases. */
    public static void reset() {
        envPath = null;
        envKey = null;
        lastController = null;
    }
}
