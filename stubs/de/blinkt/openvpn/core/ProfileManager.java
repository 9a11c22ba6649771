// Stand-in for the OpenVPN engine: the profile list that the app registers its profiles in. The
// stand-in service takes its profile from the start intent, so nothing is kept here.
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

public class ProfileManager {

    private static ProfileManager instance;

    private ProfileManager() {
    }

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
        }
        return instance;
    }

    /**
     * Keeps nothing; the real manager adds the profile to its stored list.
     */
    public void addProfile(VpnProfile profile) {
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
    }
}
