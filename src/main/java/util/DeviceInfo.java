package util;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * What the payment server and the error log are told about the device: model, country, the
 * device's IPv4 address and whether it is rooted (an su binary in the system paths).
 */
public class DeviceInfo {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su", "/vendor/bin/su"};

    private String country = "";

    public static DeviceInfo getInstance() {
        return Holder.instance;
    }

    public void init(Context context) {
        country = context.getResources().getConfiguration().getLocales().get(0).getCountry();
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getCountry() {
        return country;
    }

    /**
     * The first IPv4 address of an interface that is up and not loopback, or "" when there is
     * none.
     */
    public String getIp() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            IabLog.log("[DeviceInfo] exception: " + e);
        }
        return "";
    }

    public boolean isRooted() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    private static final class Holder {
        public static final DeviceInfo instance = new DeviceInfo();
    }
}
