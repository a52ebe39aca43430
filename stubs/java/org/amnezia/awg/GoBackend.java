/*
 * Validates AmneziaWG-style settings and then drains the tunnel descriptor until the handle is
 * turned off.
 */
package org.amnezia.awg;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the AmneziaWG native library (libam-go.so and its JNI class), which can't be had
 * here. awgTurnOn checks the settings the app wrote (both keys 32 bytes hex, an endpoint), opens
 * the TUN descriptor (through /proc/self/fd) and reads packets from it until awgTurnOff; it
 * sends nothing anywhere.
 */
public final class GoBackend {
    private static final Map<Integer, InputStream> tunnels = new ConcurrentHashMap<>();
    private static int nextHandle = 1;

    private GoBackend() {}

    public static synchronized int awgTurnOn(String ifName, int tunFd, String settings) {
        String privateKey = null, publicKey = null, endpoint = null;
        for (String line : settings.split("\n")) {
            int eq = line.indexOf('=');
            if (eq < 0) continue;
            String key = line.substring(0, eq), value = line.substring(eq + 1).trim();
            if (key.equals("private_key")) privateKey = value;
            else if (key.equals("public_key")) publicKey = value;
            else if (key.equals("endpoint")) endpoint = value;
        }
        if (!isKey(privateKey) || !isKey(publicKey) || endpoint == null || !endpoint.contains(":")) return -2;
        File device = new File("/proc/self/fd/" + tunFd);
        InputStream in;
        try {
            in = new FileInputStream(device);
        } catch (Exception e) {
            return -3;
        }
        int handle = nextHandle++;
        tunnels.put(handle, in);
        Thread reader = new Thread(() -> {
            byte[] packet = new byte[1500];
            try {
                while (in.read(packet) > 0) { /* dropped: nothing leaves this machine */ }
            } catch (Exception ignored) {
            }
        }, ifName + "-standin");
        reader.setDaemon(true);
        reader.start();
        return handle;
    }

    public static void awgTurnOff(int handle) {
        InputStream in = tunnels.remove(handle);
        if (in != null) {
            try { in.close(); } catch (Exception ignored) {}
        }
    }

    private static boolean isKey(String hex) {
        return hex != null && hex.matches("[0-9a-f]{64}");
    }
}
