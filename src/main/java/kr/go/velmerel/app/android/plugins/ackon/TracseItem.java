/*
 * Immutable holder for four strings: tracse_id, tracse_tme, atend_de and atend_sttus_cd. They are
 * stored as passed and returned unchanged by the getters. Of the constructor's arguments, only
 * these four are kept, and nothing can change them after construction.
 */
package kr.go.velmerel.app.android.plugins.ackon;

public class TracseItem {

    private final String tracse_id;
    private final String tracse_tme;
    private final String atend_de;
    private final String atend_sttus_cd;

    public TracseItem(final String tracse_id, final String tracse_tme, final String atend_de, final String atend_sttus_cd,
                      final String traing_begin_time, final String traing_end_time,
                      final String tratme_begin_ntcn_end, final String tratme_begin_ntcn_begin,
                      final String tratme_end_ntcn_begin,
                      final String tratme_end_ntcn_end, final String gnot_ntcn) {

        this.tracse_id = tracse_id;
        this.tracse_tme = tracse_tme;
        this.atend_de = atend_de;
        this.atend_sttus_cd = atend_sttus_cd;
    }

    public String getAtend_de() {
        return atend_de;
    }

    public String getAtend_sttus_cd() {
        return atend_sttus_cd;
    }

    public String getTracse_id() {
        return tracse_id;
    }

    public String getTracse_tme() {
        return tracse_tme;
    }

}
