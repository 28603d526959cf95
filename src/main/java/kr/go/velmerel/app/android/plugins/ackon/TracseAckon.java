/*
 * Extends the Ackon beacon type with a battery level and a set of string fields, and lets the
 * whole object travel through an Android Parcel. writeToParcel lets the base class write its
 * fields first and then appends the extra fields. The Parcel constructor reads them back in
 * exactly the same sequence. CREATOR is the hook Android uses to rebuild instances. The remaining
 * methods are plain getters and setters with no checks.
 */
package kr.go.velmerel.app.android.plugins.ackon;

import android.os.Parcel;
import android.os.Parcelable;

import kr.co.bellario.ackon.Ackon;

public class TracseAckon extends Ackon {

    /**
     * Starts at -1 until setBattery or a parcel supplies a value. The string fields start empty
     * rather than null.
     */
    private int battery = -1;
    private String dataday = "";
    private String tracse_id = "";
    private String tracse_tme = "";
    private String atend_sttus_cd = "";
    private String traing_begin_time = "";
    private String traing_end_time = "";
    private String tratme_begin_ntcn_end = "";
    private String tratme_begin_ntcn_begin = "";
    private String tratme_end_ntcn_begin = "";
    private String tratme_end_ntcn_end = "";
    private String gnot_ntcn = "";
    private String beacon_se = "";

    /**
     * Leaves every extra field at its default; they are filled only through the setters.
     */
    public TracseAckon(String id, String alias, String uuid, int major, int minor, double lat, double lng, long delayTime) {
        super(id, alias, uuid, major, minor, lat, lng, delayTime);
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base fields must come first because the Parcel constructor hands the parcel to the
        // base class before it reads the extra fields.
        super.writeToParcel(dest, flags);

        // The parcel layout follows the order below, not the declaration order. For example,
        // tratme_begin_ntcn_begin is written before tratme_begin_ntcn_end although the fields are
        // declared the other way round. Any change here has to be mirrored in the Parcel
        // constructor.
        dest.writeInt(this.battery);
        dest.writeString(this.dataday);
        dest.writeString(this.tracse_id);
        dest.writeString(this.tracse_tme);
        dest.writeString(this.atend_sttus_cd);
        dest.writeString(this.traing_begin_time);
        dest.writeString(this.traing_end_time);
        dest.writeString(this.tratme_begin_ntcn_begin);
        dest.writeString(this.tratme_begin_ntcn_end);
        dest.writeString(this.tratme_end_ntcn_begin);
        dest.writeString(this.tratme_end_ntcn_end);
        dest.writeString(this.gnot_ntcn);
        dest.writeString(this.beacon_se);
    }

    /**
     * Reads in the same order writeToParcel wrote. A string that was null when written comes back
     * null, so the empty-string defaults do not return for a field a setter set to null.
     */
    public TracseAckon(Parcel in) {
        super(in);
        this.battery = in.readInt();
        this.dataday = in.readString();
        this.tracse_id = in.readString();
        this.tracse_tme = in.readString();
        this.atend_sttus_cd = in.readString();
        this.traing_begin_time = in.readString();
        this.traing_end_time = in.readString();
        this.tratme_begin_ntcn_begin = in.readString();
        this.tratme_begin_ntcn_end = in.readString();
        this.tratme_end_ntcn_begin = in.readString();
        this.tratme_end_ntcn_end = in.readString();
        this.gnot_ntcn = in.readString();
        this.beacon_se = in.readString();
    }

    /**
     * Required for Parcelable: Android calls createFromParcel when unmarshalling and newArray when
     * it needs a typed array.
     */
    public static final Parcelable.Creator<TracseAckon> CREATOR = new Parcelable.Creator<TracseAckon>() {
        @Override
        public TracseAckon createFromParcel(Parcel in) {
            return new TracseAckon(in);
        }

        @Override
        public TracseAckon[] newArray(int size) {
            return new TracseAckon[size];
        }
    };

    public String getAtend_sttus_cd() {
        return atend_sttus_cd;
    }

    public int getBattery() {
        return battery;
    }

    public String getBeacon_se() {
        return beacon_se;
    }

    public String getDataday() {
        return dataday;
    }

    public String getGnot_ntcn() {
        return gnot_ntcn;
    }

    public String getTracse_id() {
        return tracse_id;
    }

    public String getTracse_tme() {
        return tracse_tme;
    }

    public String getTraing_begin_time() {
        return traing_begin_time;
    }

    public String getTraing_end_time() {
        return traing_end_time;
    }

    public String getTratme_begin_ntcn_begin() {
        return tratme_begin_ntcn_begin;
    }

    public String getTratme_begin_ntcn_end() {
        return tratme_begin_ntcn_end;
    }

    public String getTratme_end_ntcn_begin() {
        return tratme_end_ntcn_begin;
    }

    public String getTratme_end_ntcn_end() {
        return tratme_end_ntcn_end;
    }

    public void setAtend_sttus_cd(String atend_sttus_cd) {
        this.atend_sttus_cd = atend_sttus_cd;
    }

    /**
     * No range check; any int can be stored, including the -1 default.
     */
    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setBeacon_se(String beacon_se) {
        this.beacon_se = beacon_se;
    }

    public void setDataday(String dataday) {
        this.dataday = dataday;
    }

    public void setGnot_ntcn(String gnot_ntcn) {
        this.gnot_ntcn = gnot_ntcn;
    }

    public void setTracse_id(String tracse_id) {
        this.tracse_id = tracse_id;
    }

    public void setTracse_tme(String tracse_tme) {
        this.tracse_tme = tracse_tme;
    }

    public void setTraing_begin_time(String traing_begin_time) {
        this.traing_begin_time = traing_begin_time;
    }

    public void setTraing_end_time(String traing_end_time) {
        this.traing_end_time = traing_end_time;
    }

    public void setTratme_begin_ntcn_begin(String tratme_begin_ntcn_begin) {
        this.tratme_begin_ntcn_begin = tratme_begin_ntcn_begin;
    }

    public void setTratme_begin_ntcn_end(String tratme_begin_ntcn_end) {
        this.tratme_begin_ntcn_end = tratme_begin_ntcn_end;
    }

    public void setTratme_end_ntcn_begin(String tratme_end_ntcn_begin) {
        this.tratme_end_ntcn_begin = tratme_end_ntcn_begin;
    }

    public void setTratme_end_ntcn_end(String tratme_end_ntcn_end) {
        this.tratme_end_ntcn_end = tratme_end_ntcn_end;
    }
}
