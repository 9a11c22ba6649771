/*
 * Holds one server's CSV fields as strings, its quality as an int and a city that only the IP
 * lookup sets. Being Parcelable lets it travel in intent extras. writeToParcel and the Parcel
 * constructor must keep the same field order, with city last because the main constructor does not
 * take it.
 */
package com.valtavo.yoozvpn.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One server of a list, as its CSV row gives it, with the quality worked out when it was stored
 * and the city found by the IP lookup.
 */
public class Server implements Parcelable {

    private String hostName;
    private String ip;
    /**
     * score, ping and speed stay as the CSV text; LoadData.parse turns ping and speed into numbers
     * only to work out quality.
     */
    private String score;
    private String ping;
    private String speed;
    private String countryLong;
    private String countryShort;
    private String configData;
    /**
     * Set by ConnectionQuality.getQuality when the list is parsed: 1, 2 or 3.
     */
    private int quality;
    /**
     * DBHelper does not store it, so a server read from the database starts with a null city.
     */
    private String city;

    public Server(String hostName, String ip, String score, String ping, String speed,
                  String countryLong, String countryShort, String configData, int quality) {
        this.hostName = hostName;
        this.ip = ip;
        this.score = score;
        this.ping = ping;
        this.speed = speed;
        this.countryLong = countryLong;
        this.countryShort = countryShort;
        this.configData = configData;
        this.quality = quality;
    }

    protected Server(Parcel in) {
        // Reads the nine constructor fields in writeToParcel's order; most are strings, so reading
        // them in another order would swap values without any error.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString(), in.readString(), in.readInt());
        city = in.readString();
    }

    public static final Creator<Server> CREATOR = new Creator<Server>() {
        @Override
        public Server createFromParcel(Parcel in) {
            return new Server(in);
        }

        @Override
        public Server[] newArray(int size) {
            return new Server[size];
        }
    };

    @Override
    public int describeContents() {
        // 0, because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(hostName);
        dest.writeString(ip);
        dest.writeString(score);
        dest.writeString(ping);
        dest.writeString(speed);
        dest.writeString(countryLong);
        dest.writeString(countryShort);
        dest.writeString(configData);
        dest.writeInt(quality);
        dest.writeString(city);
    }

    public String getHostName() {
        return hostName;
    }

    public String getIp() {
        return ip;
    }

    public String getScore() {
        return score;
    }

    public String getPing() {
        return ping;
    }

    public String getSpeed() {
        return speed;
    }

    public String getCountryLong() {
        return countryLong;
    }

    public String getCountryShort() {
        return countryShort;
    }

    public String getConfigData() {
        return configData;
    }

    public int getQuality() {
        return quality;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }
}
