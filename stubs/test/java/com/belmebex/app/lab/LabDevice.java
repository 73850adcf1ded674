/*
 * STAND-IN for the phone itself, for Robolectric: describes the phone's Wi-Fi from the network
 * namespace the run is in (the first interface with an IPv4 address, its prefix, the default
 * gateway of /proc/net/route and the name servers of /etc/resolv.conf) to Robolectric's
 * ConnectivityManager and WifiManager, and installs the in-memory AndroidKeyStore. The radio
 * values are invented here, as the lab has no radio: SSID "BelmeBex-Lab", RSSI -58 dBm, 5180 MHz
 * (5 GHz channel 36, 80 MHz wide), links of 866/866/780 Mbps, Wi-Fi 5, and two neighbouring access
 * points in the scan results.
 */
package com.belmebex.app.lab;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

public final class LabDevice {
    public static final String SSID = "BelmeBex-Lab";
    public static final String BSSID = "02:77:00:00:00:01";
    public static final int RSSI = -58;
    public static final int FREQUENCY_MHZ = 5180;

    public final String interfaceName;
    public final String localIp;
    public final int prefixLength;
    public final String gatewayIp;
    public final List<String> dnsServers;
    public final Network wifi;
    /** The connected access point's details, as the Wi-Fi network's transport info. */
    public final WifiInfo info;

    private LabDevice(Context context) throws Exception {
        InterfaceAddress found = null;
        String name = null;
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (nif.isLoopback() || !nif.isUp()) continue;
            for (InterfaceAddress a : nif.getInterfaceAddresses()) {
                if (a.getAddress() instanceof Inet4Address && found == null) {
                    found = a;
                    name = nif.getName();
                }
            }
        }
        if (found == null) throw new IllegalStateException("no IPv4 interface: run inside the lab (lab/run)");
        interfaceName = name;
        localIp = found.getAddress().getHostAddress();
        prefixLength = found.getNetworkPrefixLength();
        gatewayIp = defaultGateway();
        dnsServers = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("/etc/resolv.conf"))) {
            String[] f = line.trim().split("\\s+");
            if (f.length >= 2 && f[0].equals("nameserver")) dnsServers.add(f[1]);
        }

        info = new WifiInfo.Builder()
                .setSsid(SSID.getBytes(StandardCharsets.UTF_8))
                .setBssid(BSSID)
                .setRssi(RSSI)
                .build();
        info.setFrequency(FREQUENCY_MHZ);
        info.setLinkSpeed(866);
        info.setTxLinkSpeedMbps(866);
        info.setRxLinkSpeedMbps(780);
        info.setWifiStandard(ScanResult.WIFI_STANDARD_11AC);

        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        // Robolectric's active network is the one whose net ID is the active info's type.
        wifi = ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI);
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).addNetwork(wifi, networkInfo);
        shadowOf(cm).setActiveNetworkInfo(networkInfo);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(caps).setTransportInfo(info);
        shadowOf(cm).setNetworkCapabilities(wifi, caps);

        LinkProperties lp = new LinkProperties();
        lp.setInterfaceName(interfaceName);
        lp.addLinkAddress(new LinkAddress(found.getAddress(), prefixLength));
        if (gatewayIp != null) {
            lp.addRoute(new RouteInfo(new IpPrefix("0.0.0.0/0"), InetAddress.getByName(gatewayIp), interfaceName));
        }
        List<InetAddress> dns = new ArrayList<>();
        for (String server : dnsServers) dns.add(InetAddress.getByName(server));
        lp.setDnsServers(dns);
        shadowOf(cm).setLinkProperties(wifi, lp);

        WifiManager wm = context.getSystemService(WifiManager.class);
        shadowOf(wm).setConnectionInfo(info);
        shadowOf(wm).setScanResults(Arrays.asList(
                scanResult("Neighbour-2G", "02:77:00:00:00:02", 2437, -71, ScanResult.CHANNEL_WIDTH_20MHZ, 0),
                scanResult(SSID, BSSID, FREQUENCY_MHZ, RSSI, ScanResult.CHANNEL_WIDTH_80MHZ, 5210),
                scanResult("Neighbour-6G", "02:77:00:00:00:03", 5975, -80, ScanResult.CHANNEL_WIDTH_160MHZ, 6025)));
    }

    /** Describes the phone of this namespace to Robolectric and installs the in-memory keystore. */
    public static LabDevice install(Context context) throws Exception {
        FakeAndroidKeyStore.install();
        return new LabDevice(context);
    }

    private static ScanResult scanResult(String ssid, String bssid, int freq, int level, int width, int center) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = bssid;
        r.frequency = freq;
        r.level = level;
        r.channelWidth = width;
        r.centerFreq0 = center;
        return r;
    }

    /** The gateway of the default route in /proc/net/route (hex, little-endian), or null. */
    private static String defaultGateway() throws Exception {
        for (String line : Files.readAllLines(Paths.get("/proc/net/route"))) {
            String[] f = line.trim().split("\\s+");
            if (f.length > 2 && f[1].equals("00000000") && !f[2].equals("00000000")) {
                long g = Long.parseLong(f[2], 16);
                return (g & 0xFF) + "." + ((g >> 8) & 0xFF) + "." + ((g >> 16) & 0xFF) + "." + ((g >> 24) & 0xFF);
            }
        }
        return null;
    }
}
