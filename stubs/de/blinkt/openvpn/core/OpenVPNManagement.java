// Stand-in for the OpenVPN engine: the handle through which a running connection is stopped.
package de.blinkt.openvpn.core;

public interface OpenVPNManagement {

    /**
     * Ends the connection. Returns true when this call ended it, false when it had already ended.
     */
    boolean stopVPN(boolean replaceConnection);
}
