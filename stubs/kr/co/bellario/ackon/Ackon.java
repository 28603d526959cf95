/*
 * Stand-in for the beacon SDK's Ackon class (the SDK is not served): a Parcelable beacon as its
 * callers (BeaconService, TracseAckon, GetBeconList, CordovaBeaconPlugin, AckonCreator) use it.
 */
package kr.co.bellario.ackon;

import android.os.Parcel;
import android.os.Parcelable;

public class Ackon implements Parcelable {

    public static final Parcelable.Creator CREATOR = new AckonCreator();

    private final String id;
    private final String alias;
    private final String uuid;
    private final int major;
    private final int minor;
    private final double latitude;
    private final double longitude;
    private final long delayTime;
    private int rssi;
    private String dataday = "";

    public Ackon(String id, String alias, String uuid, int major, int minor, double lat, double lng, long delayTime) {
        this.id = id;
        this.alias = alias;
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.latitude = lat;
        this.longitude = lng;
        this.delayTime = delayTime;
    }

    public Ackon(Parcel in) {
        id = in.readString();
        alias = in.readString();
        uuid = in.readString();
        major = in.readInt();
        minor = in.readInt();
        latitude = in.readDouble();
        longitude = in.readDouble();
        delayTime = in.readLong();
        rssi = in.readInt();
        dataday = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(alias);
        dest.writeString(uuid);
        dest.writeInt(major);
        dest.writeInt(minor);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeLong(delayTime);
        dest.writeInt(rssi);
        dest.writeString(dataday);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The key the scanner finds this beacon under: "uuid_major_minor". */
    final String getKey() {
        return BeaconUtil.buildKey(uuid, major, minor);
    }

    public String getId() {
        return id;
    }

    public String getAlias() {
        return alias;
    }

    public String getUuid() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Seconds without a sighting before the beacon counts as left. */
    public long getDelayTime() {
        return delayTime;
    }

    public int getRssi() {
        return rssi;
    }

    void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public String getDataday() {
        return dataday;
    }

    public void setDataday(String dataday) {
        this.dataday = dataday;
    }
}
