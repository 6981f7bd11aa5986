// Stand-in for the native hev-socks5-tunnel library behind hev.sockstun.TProxyService:
// a Robolectric shadow without System.loadLibrary whose natives record their calls.
package com.example.myvpn.shadows;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "hev.sockstun.TProxyService")
public class ShadowTProxyService {
    /** Packets and bytes counted per stats call while the tunnel runs. */
    public static final long PACKETS_PER_CALL = 1L;
    public static final long BYTES_PER_CALL = 1500L;

    public static final List<String> calls = new CopyOnWriteArrayList<>();
    public static volatile boolean running;
    public static volatile String configPath;
    /** The config file's text as it was when the tunnel started. */
    public static volatile String configText;
    public static volatile int fd = -1;
    public static volatile int startCount;
    public static volatile int stopCount;
    /** Set by a test to make the next start throw. */
    public static volatile RuntimeException startError;
    private static final long[] stats = new long[4];

    @Implementation
    protected static void __staticInitializer__() {
        // no System.loadLibrary("hev-socks5-tunnel")
    }

    @Implementation
    protected static void TProxyStartService(String path, int tunFd) {
        calls.add("start " + path + " fd=" + tunFd);
        RuntimeException error = startError;
        if (error != null) {
            startError = null;
            throw error;
        }
        configPath = path;
        fd = tunFd;
        try {
            configText = new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
        } catch (Exception e) {
            configText = null;
        }
        startCount++;
        running = true;
    }

    @Implementation
    protected static void TProxyStopService() {
        calls.add("stop");
        stopCount++;
        running = false;
    }

    /** {tx packets, tx bytes, rx packets, rx bytes}: each call while running counts one more packet each way. */
    @Implementation
    protected static synchronized long[] TProxyGetStats() {
        calls.add("stats");
        if (running) {
            stats[0] += PACKETS_PER_CALL;
            stats[1] += BYTES_PER_CALL;
            stats[2] += PACKETS_PER_CALL;
            stats[3] += BYTES_PER_CALL;
        }
        return stats.clone();
    }

    /** Robolectric does not call @Resetter of custom shadows: tests call this. */
    public static synchronized void reset() {
        calls.clear();
        running = false;
        configPath = null;
        configText = null;
        fd = -1;
        startCount = 0;
        stopCount = 0;
        startError = null;
        java.util.Arrays.fill(stats, 0L);
    }
}
