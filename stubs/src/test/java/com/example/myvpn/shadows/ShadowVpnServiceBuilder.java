// Stand-in for the device's TUN interface behind android.net.VpnService.Builder.
package com.example.myvpn.shadows;

import android.app.PendingIntent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * VpnService.Builder for the JVM: records the configuration and establish() hands out one end
 * of a pipe (the other end is {@link #peer}). Unshadowed, addAddress/addRoute/addDnsServer call
 * the Android-only InetAddress.parseNumericAddress (NoSuchMethodError) and establish() returns null.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** The builder created last, and every builder since {@link #reset()}. */
    public static volatile ShadowVpnServiceBuilder last;
    public static final List<ShadowVpnServiceBuilder> all = new CopyOnWriteArrayList<>();
    /** Set by a test to make establish() return null (no VPN consent, another VPN took over). */
    public static volatile boolean failEstablish;

    @RealObject private VpnService.Builder real;
    public final List<String> addresses = new CopyOnWriteArrayList<>();
    public final List<String> routes = new CopyOnWriteArrayList<>();
    public final List<String> dnsServers = new CopyOnWriteArrayList<>();
    public final List<String> disallowedApps = new CopyOnWriteArrayList<>();
    public final List<String> allowedApps = new CopyOnWriteArrayList<>();
    public final List<Integer> families = new CopyOnWriteArrayList<>();
    public volatile String session;
    public volatile int mtu;
    public volatile boolean blocking = true;
    public volatile PendingIntent configureIntent;
    public volatile ParcelFileDescriptor tun;
    public volatile ParcelFileDescriptor peer;

    @Implementation protected void __constructor__(VpnService service) { last = this; all.add(this); }

    /**
     * The real builder throws IllegalArgumentException on a malformed address or an out-of-range
     * prefix length; this one records any string unchecked, and addRoute does the same.
     */
    @Implementation protected VpnService.Builder addAddress(String address, int prefixLength) { addresses.add(address + "/" + prefixLength); return real; }
    @Implementation protected VpnService.Builder addAddress(InetAddress address, int prefixLength) { return addAddress(address.getHostAddress(), prefixLength); }
    @Implementation protected VpnService.Builder addRoute(String address, int prefixLength) { routes.add(address + "/" + prefixLength); return real; }
    @Implementation protected VpnService.Builder addRoute(InetAddress address, int prefixLength) { return addRoute(address.getHostAddress(), prefixLength); }
    @Implementation protected VpnService.Builder addDnsServer(String address) { dnsServers.add(address); return real; }
    @Implementation protected VpnService.Builder addDnsServer(InetAddress address) { return addDnsServer(address.getHostAddress()); }
    /**
     * The real builder throws UnsupportedOperationException when allowed and disallowed apps are
     * mixed, and fails on an unknown package; here both lists simply grow.
     */
    @Implementation protected VpnService.Builder addDisallowedApplication(String packageName) { disallowedApps.add(packageName); return real; }
    @Implementation protected VpnService.Builder addAllowedApplication(String packageName) { allowedApps.add(packageName); return real; }
    /**
     * The real builder rejects families other than AF_INET and AF_INET6; any int is stored here.
     */
    @Implementation protected VpnService.Builder allowFamily(int family) { families.add(family); return real; }
    @Implementation protected VpnService.Builder setSession(String session) { this.session = session; return real; }
    /**
     * The real builder throws IllegalArgumentException for an MTU of zero or less; this stores it.
     */
    @Implementation protected VpnService.Builder setMtu(int mtu) { this.mtu = mtu; return real; }
    @Implementation protected VpnService.Builder setBlocking(boolean blocking) { this.blocking = blocking; return real; }
    @Implementation protected VpnService.Builder setConfigureIntent(PendingIntent intent) { this.configureIntent = intent; return real; }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (failEstablish) {
            return null;
        }
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        tun = pipe[0];
        peer = pipe[1];
        return tun;
    }

    /** Robolectric does not call @Resetter of custom shadows: tests call this. */
    public static void reset() {
        last = null;
        all.clear();
        failEstablish = false;
    }
}
