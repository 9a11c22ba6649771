// Stand-in for the OpenVPN engine: keeps the profiles the app registered and the connected one.
package de.blinkt.openvpn.core;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import de.blinkt.openvpn.VpnProfile;

public class ProfileManager {

    private static ProfileManager instance;
    private static volatile VpnProfile connectedProfile;

    private final Map<String, VpnProfile> profiles = new HashMap<>();

    private ProfileManager() {
    }

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
        }
        return instance;
    }

    /**
     * Keeps the profile under its mName, replacing one of the same name.
     */
    public synchronized void addProfile(VpnProfile profile) {
        profiles.put(profile.mName, profile);
    }

    /**
     * Records the profile VPNLaunchHelper started, until it is marked disconnected.
     */
    static void setConnectedVpnProfile(VpnProfile profile) {
        connectedProfile = profile;
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        connectedProfile = null;
    }
}
