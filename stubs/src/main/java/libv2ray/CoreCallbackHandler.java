// Stand-in for libv2ray.CoreCallbackHandler of the gomobile aar (AndroidLibV2rayLite).
package libv2ray;

public interface CoreCallbackHandler {
    long startup();

    long shutdown();

    long onEmitStatus(long status, String msg);
}
