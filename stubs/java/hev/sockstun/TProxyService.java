/*
 * Counts packets read from the tunnel descriptor so that the stats call has numbers to report.
 */
package hev.sockstun;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicLong;

/**
 * STAND-IN for the native hev-socks5-tunnel library (libhev-socks5-tunnel.so and its JNI class),
 * which can't be had here. It keeps the members HevSocks5Tunnel calls and does plain work:
 * start reads the YAML config the app wrote, then a thread reads packets from the TUN descriptor
 * (through /proc/self/fd) and counts them; stop ends it; stats return the counters
 * (tx packets, tx bytes, rx packets, rx bytes). It forwards nothing.
 */
public final class TProxyService {
    public static final TProxyService INSTANCE = new TProxyService();

    private final AtomicLong txPackets = new AtomicLong();
    private final AtomicLong txBytes = new AtomicLong();
    private volatile Thread reader;
    private volatile InputStream tun;

    private TProxyService() {}

    /** The real class loads the native library here. */
    public static void ensureLoaded() {}

    public synchronized void TProxyStartService(String configPath, int fd) throws Exception {
        String config = new String(Files.readAllBytes(new File(configPath).toPath()), "UTF-8");
        if (!config.contains("socks5:")) throw new IllegalArgumentException("no socks5 section in " + configPath);
        TProxyStopService();
        txPackets.set(0);
        txBytes.set(0);
        File device = new File("/proc/self/fd/" + fd);
        if (!device.exists()) return;
        InputStream in = new FileInputStream(device);
        tun = in;
        Thread t = new Thread(() -> {
            byte[] packet = new byte[1500];
            try {
                int n;
                while ((n = in.read(packet)) > 0) {
                    txPackets.incrementAndGet();
                    txBytes.addAndGet(n);
                }
            } catch (Exception ignored) {
            }
        }, "hev-tunnel-standin");
        t.setDaemon(true);
        t.start();
        reader = t;
    }

    public synchronized void TProxyStopService() {
        InputStream in = tun;
        tun = null;
        reader = null;
        if (in != null) {
            try { in.close(); } catch (Exception ignored) {}
        }
    }

    public long[] TProxyGetStats() {
        // The received counters stay zero in this stub, since no traffic comes back through it.
        return new long[] { txPackets.get(), txBytes.get(), 0L, 0L };
    }
}
