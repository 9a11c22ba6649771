// Stand-in for the OpenVPN engine: the last connection state, readable from any thread.
package de.blinkt.openvpn.core;

import android.util.Log;

public class VpnStatus {

    private static final String TAG = "VpnStatus";

    public enum ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_START,
        LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
        LEVEL_AUTH_FAILED,
        LEVEL_WAITING_FOR_USER_INPUT,
        LEVEL_NOTCONNECTED,
        UNKNOWN_LEVEL
    }

    private static volatile ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

    /**
     * Only stores the level and logs it; the real VpnStatus also notifies its registered state
     * listeners and keeps a log buffer.
     */
    public static synchronized void updateStateString(String state, String msg, int resid,
                                                      ConnectionStatus level) {
        lastLevel = level;
        Log.i(TAG, state + " " + msg + " " + level);
    }

    /**
     * True from the first state other than LEVEL_NOTCONNECTED until LEVEL_NOTCONNECTED again.
     */
    public static boolean isVPNActive() {
        return lastLevel != ConnectionStatus.LEVEL_NOTCONNECTED;
    }

    public static void logError(int resId) {
        Log.e(TAG, "error, string resource 0x" + Integer.toHexString(resId));
    }
}
