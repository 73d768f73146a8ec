/*
 * Captures whether the active network is cellular or Wi-Fi-like as two flags in a new BZNetwork.
 * getNetworkInfo fills the flags from NetworkCapabilities on Android 6 and later, or from
 * NetworkInfo types on older versions. Each instance is a snapshot and does not track later
 * changes. getIPAddresses separately lists this device's non-loopback addresses as text.
 */
package bme.utils.io;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class BZNetwork {

    /**
     * Both flags start false and stay false when no active network is found.
     */
    private boolean mMobile = false;
    private boolean mWiFi = false;

    public boolean isConnected(){
        return mMobile || mWiFi;
    }

    /**
     * Returns an object even when the connectivity service or active network is missing; then
     * isConnected is false.
     */
    public static BZNetwork getNetworkInfo(Context context) {
        BZNetwork network = new BZNetwork();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network activeNetwork = cm.getActiveNetwork();
                NetworkCapabilities caps = cm.getNetworkCapabilities(activeNetwork);
                // Capabilities are null when there is no active network, which leaves both flags
                // false.
                if (caps != null) {
                    network.setMobile(caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
                    // Ethernet also sets the Wi-Fi flag, so callers that check
                    // isWiFiNetworkConnected treat wired links the same as Wi-Fi.
                    network.setWiFi(caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
                }
            } else {
                NetworkInfo active = cm.getActiveNetworkInfo();
                if (active != null) {
                    int type = active.getType();
                    network.setMobile(type == ConnectivityManager.TYPE_MOBILE);

                    // TYPE_ETHERNET exists only from API 13, so earlier versions test only Wi-Fi
                    // and WiMAX.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                        network.setWiFi(type == ConnectivityManager.TYPE_WIFI ||
                                type == ConnectivityManager.TYPE_WIMAX ||
                                type == ConnectivityManager.TYPE_ETHERNET);
                    } else {
                        network.setWiFi(type == ConnectivityManager.TYPE_WIFI ||
                                type == ConnectivityManager.TYPE_WIMAX);
                    }
                }
            }
        }

        return network;
    }

    public static String getIPAddresses(boolean useIPv4, int listenPort) {
        StringBuilder ipList = new StringBuilder();

        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());

                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        // Uppercasing makes IPv6 hex digits uppercase; it has no effect on IPv4
                        // text.
                        String sAddr = addr.getHostAddress().toUpperCase(Locale.US);

                        boolean isIPv4 = addr instanceof Inet4Address;

                        if (useIPv4) {
                            if (isIPv4) {
                                if (ipList.length() > 0){
                                    ipList.append(", ");
                                }

                                ipList.append(sAddr);

                                if (listenPort > 0) {
                                    ipList.append(":").append(listenPort);
                                }
                            }
                        } else {
                            if (!isIPv4) {
                                // strip the IPv6 zone index
                                int delim = sAddr.indexOf('%');

                                if (ipList.length() > 0){
                                    ipList.append(", ");
                                }

                                // The zone index was uppercased as well, so "FE80::1%WLAN0"
                                // becomes "FE80::1".
                                String host = delim < 0 ? sAddr : sAddr.substring(0, delim);

                                if (listenPort > 0) {
                                    // Brackets keep the port apart from the colons inside an IPv6
                                    // address, for example "[FE80::1]:8080".
                                    ipList.append("[").append(host).append("]:").append(listenPort);
                                } else {
                                    ipList.append(host);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }

        // Any exception while enumerating ends the scan, so the text may hold only the addresses
        // gathered so far, or be empty.
        return ipList.toString();
    }

    public void setMobile(boolean mobileConnected) {
        this.mMobile = mobileConnected;
    }

    public boolean isMobileNetworkConnected(){
        return mMobile;
    }

    public void setWiFi(boolean WiFiConnected) {
        this.mWiFi = WiFiConnected;
    }

    public boolean isWiFiNetworkConnected() {
        return mWiFi;
    }
}
