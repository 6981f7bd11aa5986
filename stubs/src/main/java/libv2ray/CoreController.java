// Stand-in for libv2ray.CoreController of the gomobile aar (AndroidLibV2rayLite), the Xray-core loop:
// no proxying, but the config is parsed and checked, and the callbacks and
// traffic counters behave like the core's.
package libv2ray;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;

public final class CoreController {
    /** Bytes counted per query of one counter while the core runs. */
    public static final long BYTES_PER_QUERY = 1024L;

    private final CoreCallbackHandler callback;
    private final Map<String, Long> counters = new ConcurrentHashMap<>();
    private volatile boolean running;
    public volatile String lastConfig;
    public volatile int lastFd = -1;
    public volatile int startCount;
    public volatile int stopCount;

    CoreController(CoreCallbackHandler callback) {
        this.callback = callback;
    }

    /** Parses the config (bad JSON, or no inbounds/outbounds, throws), then runs and reports startup. */
    public void startLoop(String configJson, int fd) throws Exception {
        if (configJson == null) {
            throw new Exception("config is null");
        }
        JSONObject config = new JSONObject(configJson);
        JSONArray inbounds = config.optJSONArray("inbounds");
        JSONArray outbounds = config.optJSONArray("outbounds");
        if (inbounds == null || inbounds.length() == 0) {
            throw new Exception("config has no inbounds");
        }
        if (outbounds == null || outbounds.length() == 0) {
            throw new Exception("config has no outbounds");
        }
        lastConfig = configJson;
        lastFd = fd;
        startCount++;
        counters.clear();
        running = true;
        callback.startup();
    }

    public void stopLoop() throws Exception {
        if (!running) {
            return;
        }
        running = false;
        stopCount++;
        callback.shutdown();
    }

    /** Each query while running counts {@link #BYTES_PER_QUERY} more bytes on that counter; 0 when stopped. */
    public long queryStats(String tag, String direction) {
        if (!running) {
            return 0L;
        }
        return counters.merge(tag + ">>>" + direction, BYTES_PER_QUERY, Long::sum);
    }

    public boolean getIsRunning() {
        return running;
    }
}
