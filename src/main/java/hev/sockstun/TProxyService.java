package hev.sockstun;

public class TProxyService {
    public static native void TProxyStartService(String configPath, int fd);
    public static native void TProxyStopService();
    public static native long[] TProxyGetStats();

    static {
        // Runs once when the class loads, so the library is bound before any native call.
        System.loadLibrary("hev-socks5-tunnel"); // Make sure the .so file is in the correct directory
    }
}
