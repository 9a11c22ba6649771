// Stand-in for the OpenVPN engine: a connection profile as parsed from an OpenVPN config.
package de.blinkt.openvpn;

import java.io.Serializable;

/**
 * One server to connect to, built by ConfigParser.convertProfile and handed to the service in
 * the start intent.
 */
public class VpnProfile implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int DEFAULT_PORT = 1194;

    public String mName;
    public String mServerName;
    public int mServerPort = DEFAULT_PORT;
    public String mUsername;
    public String mPassword;
}
