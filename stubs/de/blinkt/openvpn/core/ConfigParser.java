// Stand-in for the OpenVPN engine: reads the few OpenVPN config options the stand-in service uses.
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

import de.blinkt.openvpn.VpnProfile;

/**
 * Understands remote, port and auth-user-pass; every other option is ignored. One option
 * per line, '#' and ';' start comments and inline blocks such as {@code <ca> ... </ca>} are
 * skipped whole.
 */
public class ConfigParser {

    /**
     * Unlike OpenVPN, which accepts several remote lines as fallbacks, this parser keeps only the
     * first remote (see the remote case below).
     */
    private static volatile boolean lastAuthUserPass;

    private String remoteHost;
    private String remotePort;
    private String port;

    public static class ConfigParseError extends Exception {
        private static final long serialVersionUID = 1L;

        public ConfigParseError(String message) {
            super(message);
        }
    }

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        lastAuthUserPass = false;
        boolean authUserPass = false;
        BufferedReader in = new BufferedReader(reader);
        String blockEnd = null;
        String line;
        while ((line = in.readLine()) != null) {
            String trimmed = line.trim();
            if (blockEnd != null) {
                if (trimmed.equals(blockEnd)) {
                    blockEnd = null;
                }
                continue;
            }
            // The contents of inline blocks such as the CA certificate are thrown away, whereas
            // OpenVPN uses them as the inline files they replace.
            if (trimmed.startsWith("<") && trimmed.endsWith(">") && !trimmed.startsWith("</")) {
                blockEnd = "</" + trimmed.substring(1);
                continue;
            }
            String[] args = splitLine(trimmed);
            if (args.length == 0) {
                continue;
            }
            switch (args[0]) {
                case "remote":
                    if (args.length < 2) {
                        throw new ConfigParseError("remote needs a host: " + trimmed);
                    }
                    // Later remote lines are ignored, so a profile never gets the fallback servers
                    // that OpenVPN would try in turn.
                    if (remoteHost == null) {
                        remoteHost = args[1];
                        remotePort = args.length > 2 ? args[2] : null;
                    }
                    break;
                case "port":
                    if (args.length > 1) {
                        port = args[1];
                    }
                    break;
                case "auth-user-pass":
                    authUserPass = true;
                    break;
                default:
                    break;
            }
        }
        if (blockEnd != null) {
            throw new ConfigParseError("Missing " + blockEnd);
        }
        lastAuthUserPass = authUserPass;
    }

    /**
     * Builds the profile from the config read by parseConfig. The remote line's port wins over
     * the port option.
     */
    public VpnProfile convertProfile() throws ConfigParseError, IOException {
        if (remoteHost == null) {
            throw new ConfigParseError("No remote in the config");
        }
        VpnProfile profile = new VpnProfile();
        profile.mServerName = remoteHost;
        String portText = remotePort != null ? remotePort : port;
        if (portText != null) {
            profile.mServerPort = parsePort(portText);
        }
        return profile;
    }

    /**
     * Whether the config read last by parseConfig asked for a user name and password.
     */
    public static boolean checkUserPass() {
        return lastAuthUserPass;
    }

    /**
     * Splits "user-pass" at the first '-' into the profile's user name and password.
     */
    public static void useEmbbedUserAuth(VpnProfile profile, String userPass) {
        int dash = userPass.indexOf('-');
        if (dash < 0) {
            profile.mUsername = userPass;
            profile.mPassword = "";
        } else {
            profile.mUsername = userPass.substring(0, dash);
            profile.mPassword = userPass.substring(dash + 1);
        }
    }

    /**
     * The words of one config line, up to a word starting with '#' or ';'.
     */
    private static String[] splitLine(String line) {
        // Splits on whitespace only, so quoted arguments and backslash escapes, which OpenVPN
        // config lines allow, are not understood.
        String[] words = line.isEmpty() ? new String[0] : line.split("\\s+");
        for (int i = 0; i < words.length; i++) {
            if (words[i].startsWith("#") || words[i].startsWith(";")) {
                String[] kept = new String[i];
                System.arraycopy(words, 0, kept, 0, i);
                return kept;
            }
        }
        return words;
    }

    private static int parsePort(String text) throws ConfigParseError {
        try {
            int value = Integer.parseInt(text);
            if (value >= 1 && value <= 65535) {
                return value;
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new ConfigParseError("Bad port: " + text);
    }
}
