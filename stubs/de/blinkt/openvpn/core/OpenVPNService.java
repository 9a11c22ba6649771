// Stand-in for the OpenVPN engine: a service that holds a plain TCP connection to the profile's server.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.valtavo.yoozvpn.util.TotalTraffic;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import de.blinkt.openvpn.VpnProfile;

/**
 * Started with a profile, it connects by TCP to the profile's remote (also for UDP configs), reports
 * LEVEL_CONNECTED, counts what the remote sends and reports LEVEL_NOTCONNECTED once it ends. No
 * tunnel device is created and nothing is routed. Status goes out as "de.blinkt.openvpn.VPN_STATUS"
 * broadcasts with the extras "status" and "detailstatus", traffic through TotalTraffic.
 */
public class OpenVPNService extends Service {

    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static final String EXTRA_PROFILE = "de.blinkt.openvpn.PROFILE";
    public static final String VPN_STATUS = "de.blinkt.openvpn.VPN_STATUS";

    private static final String TAG = "OpenVPNService";
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 1000;

    private final IBinder binder = new LocalBinder();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicReference<Connection> current = new AtomicReference<>();

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * The running connection, or null when there is none.
     */
    public OpenVPNManagement getManagement() {
        return current.get();
    }

    /**
     * A plain Service rather than a VpnService, so starting it needs no VPN consent from the user,
     * and no tunnel interface is created.
     */
    @Override
    @SuppressWarnings("deprecation") // the typed getSerializableExtra needs API 33, minSdk is 21
    public int onStartCommand(Intent intent, int flags, int startId) {
        Serializable extra = intent == null ? null : intent.getSerializableExtra(EXTRA_PROFILE);
        if (!(extra instanceof VpnProfile)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        Connection connection = new Connection((VpnProfile) extra);
        Connection old = current.getAndSet(connection);
        if (old != null) {
            old.stopVPN(true);
        }
        connection.report(VpnStatus.ConnectionStatus.LEVEL_START, "START");
        new Thread(connection, "OpenVPN stand-in").start();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Connection old = current.getAndSet(null);
        if (old != null) {
            old.stopVPN(false);
        }
        super.onDestroy();
    }

    private class Connection implements OpenVPNManagement, Runnable {
        private final VpnProfile profile;
        private final Socket socket = new Socket();
        private boolean ended;

        Connection(VpnProfile profile) {
            this.profile = profile;
        }

        @Override
        public boolean stopVPN(boolean replaceConnection) {
            closeSocket();
            return report(VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED, "NOPROCESS");
        }

        @Override
        public void run() {
            long bytesIn = 0;
            long reported = 0;
            long timeConnect = 0;
            try {
                socket.connect(new InetSocketAddress(profile.mServerName, profile.mServerPort),
                        CONNECT_TIMEOUT_MS);
                socket.setSoTimeout(READ_TIMEOUT_MS);
                timeConnect = System.currentTimeMillis();
                // Reported as soon as the TCP connect succeeds, with no OpenVPN handshake or
                // authentication, so LEVEL_CONNECTED does not mean a server accepted the
                // credentials.
                report(VpnStatus.ConnectionStatus.LEVEL_CONNECTED, "CONNECTED");
                InputStream in = socket.getInputStream();
                byte[] buffer = new byte[8192];
                long lastReport = timeConnect;
                while (true) {
                    int n;
                    try {
                        n = in.read(buffer);
                    } catch (SocketTimeoutException e) {
                        n = 0;
                    }
                    if (n < 0) {
                        break;
                    }
                    bytesIn += n;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= 1000) {
                        reportTraffic(bytesIn, bytesIn - reported, timeConnect);
                        reported = bytesIn;
                        lastReport = now;
                    }
                }
            } catch (IOException | RuntimeException e) {
                Log.i(TAG, "Connection to " + profile.mServerName + ":" + profile.mServerPort
                        + " ended: " + e);
            } finally {
                closeSocket();
                if (bytesIn > reported) {
                    reportTraffic(bytesIn, bytesIn - reported, timeConnect);
                }
                report(VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED, "NOPROCESS");
            }
        }

        /**
         * Records the state and posts its broadcast, unless the connection has already ended.
         * LEVEL_NOTCONNECTED ends it. Returns whether it reported.
         */
        synchronized boolean report(VpnStatus.ConnectionStatus level, String detail) {
            if (ended) {
                return false;
            }
            if (level == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED) {
                ended = true;
                current.compareAndSet(this, null);
            }
            VpnStatus.updateStateString(detail, "", 0, level);
            final Intent status = new Intent(VPN_STATUS);
            status.setPackage(getPackageName());
            status.putExtra("status", level.name());
            status.putExtra("detailstatus", detail);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    sendBroadcast(status);
                }
            });
            return true;
        }

        private void reportTraffic(final long in, final long diffIn, final long timeConnect) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Outgoing totals are always passed as zero because nothing is sent; the real
                    // engine counts both directions.
                    TotalTraffic.calcTraffic(OpenVPNService.this, in, 0, diffIn, 0, timeConnect);
                }
            });
        }

        private void closeSocket() {
            try {
                socket.close();
            } catch (IOException e) {
                Log.w(TAG, "close: " + e);
            }
        }
    }
}
