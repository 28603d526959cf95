/*
 * Reacts to beacon events delivered by the AckonService base class. Each scanned beacon becomes a
 * TracseAckon carrying a battery byte and is kept in the shared BeconStatusArray list, one entry
 * per beacon id. On entry, the beacon's course data is compared against its notice windows to
 * decide whether to beep and post a check-in or check-out notification. Beacon lists arrive
 * through onStartCommand's "beaconList" extra or through onDataUpdate's background fetch, and both
 * paths pass them to the base class's updateData. The bf* fields remember the last notice so it is
 * not repeated within one course day.
 */
package kr.go.velmerel.app.android;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.bellario.ackon.Ackon;
import kr.co.bellario.ackon.AckonService;
import kr.go.velmerel.app.R;
import kr.go.velmerel.app.android.plugins.ackon.GetBeconList;
import kr.go.velmerel.app.android.plugins.ackon.TracseAckon;
import kr.go.velmerel.app.android.util.UtilPreference;

public class BeaconService extends AckonService {

    /**
     * Static request parameters that onDataUpdate passes to GetBeconList; they start empty and are
     * shared by every instance.
     */
    public static String loginId = "";
    public static String mainCstmrId = "";
    public static String mberSe = "";

    public static final String URL ;
    public static final String SendBcAttend ;
    public static final String GetBeconList ;

    /**
     * Beacons currently in range, one entry per id. Entry and update events drop any entry with
     * the same id before appending, and exit events drop it. Being static, the list lives as long
     * as the class, not the service instance.
     */
    public static List<TracseAckon> BeconStatusArray = new ArrayList<>();

    /**
     * Notification id counter used only below Android 8, giving each of those notices its own id.
     */
    private int count = 0;

    private int bccount = 0; // BECON 갯수

    private boolean isTracseAtend = false;
    /**
     * Result of the time-window and repeat check on the latest entry event; it is set and read
     * within the same call.
     */
    private boolean isNotice = false;
    /**
     * Guards initSound so the SoundPool is built and the beep loaded once per service instance.
     */
    private boolean isSoundInit = false;

    public static final String TAG = BeaconService.class.getSimpleName();

    /**
     * Becomes true once updateBeaconList has handed a list to the base class and restarted the
     * service.
     */
    public static Boolean serviceStatus = false;

    private String androidId;
    /**
     * Current time as twelve digits in yyyyMMddHHmm layout, compared as text against the notice
     * window bounds.
     */
    private String curtime;

    private String tratme_begin_ntcn_begin;
    private String tratme_begin_ntcn_end;
    private String tratme_end_ntcn_begin;
    private String tratme_end_ntcn_end;
    /**
     * Status, course id, course time and course day of the last notice. An entry event matching
     * the first three is not notified again, and a different course day clears all four.
     */
    private String bfAtendsttuscd = "";
    private String bfTracseId = "";
    private String bfTracseTme = "";
    private String bratendDe = "";

    static {
        URL="https://m.velmerel.go.kr";
        SendBcAttend =  "/hrdp/bc/mbcao/MBCAO0101L.do"; // 비콘 : 출결명령
        // The beacon-list address can be replaced through the velmerel.attend.url system property,
        // otherwise URL is the base; SendBcAttend stays a bare path that sendNotification joins to
        // URL.
        GetBeconList = System.getProperty("velmerel.attend.url", URL)+"/hrdp/bc/com/getbeconlist.do"; // 비콘 : 출결정보관련 정보조회

    }
    private SoundPool sound_pool;
    private int sound_beep;

    /**
     * Builds a SoundPool of up to five streams on the music stream and loads the beep, so
     * sound_pool is set before case 1 can call playSound.
     */
    private void initSound() {
        if (!isSoundInit) {
            sound_pool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            sound_beep = sound_pool.load(this, R.raw.hrdbeep, 1);
            isSoundInit=true;
        }

    }

    /**
     * Dispatches on the state code from the base class. State 1 refreshes the list entry and may
     * notify, 2 refreshes the list entry and the cached course fields without notifying, and 3
     * removes the beacon. Any other code does nothing.
     */
    @SuppressLint("SimpleDateFormat")
    @Override
    public void onBeaconEvent(int state, Ackon ackon) {

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

        initSound();

        switch (state) {
            case 1: { // 비콘 진입
                Map map = new HashMap();

                if (androidId == null) {
                    androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                }

                map.put("ssrId", ackon.getId());
                map.put("alias", ackon.getAlias());
                map.put("uuid", ackon.getUuid());
                map.put("major", ackon.getMajor());
                map.put("minor", ackon.getMinor());
                map.put("rssi", ackon.getRssi());

                if (ackon instanceof TracseAckon) {
                    TracseAckon tracseAckon = (TracseAckon) ackon;

                    map.put("tracse_id", tracseAckon.getTracse_id());
                    map.put("tracse_tme", tracseAckon.getTracse_tme());
                    map.put("trnee_cstmr_id", "");
                    map.put("atend_de", tracseAckon.getTraing_begin_time().substring(0, 8));
                    map.put("atend_sttus_cd", tracseAckon.getAtend_sttus_cd());
                    map.put("traing_begin_time", tracseAckon.getTraing_begin_time());
                    map.put("traing_end_time", tracseAckon.getTraing_end_time());
                    map.put("tratme_begin_ntcn_begin", tracseAckon.getTratme_begin_ntcn_begin());
                    map.put("tratme_begin_ntcn_end", tracseAckon.getTratme_begin_ntcn_end());
                    map.put("tratme_end_ntcn_begin", tracseAckon.getTratme_end_ntcn_begin());
                    map.put("tratme_end_ntcn_end", tracseAckon.getTratme_end_ntcn_end());
                    map.put("gnot_ntcn", tracseAckon.getGnot_ntcn());

                    bccount = BeconStatusArray.size();

                    if (bccount > 0) {
                        // Walking backward means remove(i) shifts only entries already visited, so
                        // no match is skipped; removing every match before the append keeps one
                        // entry per id.
                        for (int i = bccount - 1; i > -1; i--) {
                            listedId = BeconStatusArray.get(i).getId();
                            ackonId = ackon.getId();

                            if (listedId.equals(ackonId)) {
                                // ArrayList 요소 삭제
                                BeconStatusArray.remove(i);
                            }
                        }
                    }
                    BeconStatusArray.add(tracseAckon);

                    map.put("battery", tracseAckon.getBattery());
                } else {
                    map.put("tracse_id", "");
                    map.put("tracse_tme", "");
                    map.put("trnee_cstmr_id", "");
                    map.put("atend_de", "");
                    map.put("atend_sttus_cd", "");
                    map.put("battery", "-1");
                }

                map.put("deviceId", androidId);
                map.put("requestDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

                TracseAckon tracseAckon = (TracseAckon) ackon;

                tracse_id = tracseAckon.getTracse_id();
                tracse_tme = tracseAckon.getTracse_tme();
                atend_sttus_cd = tracseAckon.getAtend_sttus_cd();
                traing_begin_time = tracseAckon.getTraing_begin_time();
                traing_end_time = tracseAckon.getTraing_end_time();
                tratme_begin_ntcn_begin = tracseAckon.getTratme_begin_ntcn_begin();
                tratme_begin_ntcn_end = tracseAckon.getTratme_begin_ntcn_end();
                tratme_end_ntcn_begin = tracseAckon.getTratme_end_ntcn_begin();
                tratme_end_ntcn_end = tracseAckon.getTratme_end_ntcn_end();
                gnot_ntcn = tracseAckon.getGnot_ntcn();
                // The day key is the first eight characters of the training start time, the
                // yyyyMMdd part when that value uses the same layout as curtime.
                atend_de = tracseAckon.getTraing_begin_time().substring(0, 8);

                long now = System.currentTimeMillis();
                Date date = new Date(now);
                SimpleDateFormat CurDateFormat = new SimpleDateFormat("yyyyMMddHHmm");
                curtime = CurDateFormat.format(date);

                // bratendDe starts empty, so the first entry event also clears the remembered
                // notice; a later course day clears it so the same status can be announced again.
                if(!bratendDe.equals(atend_de)) {
                    bfAtendsttuscd = "";
                    bfTracseId = "";
                    bfTracseTme = "";
                    bratendDe="";
                }

                // Twelve-digit strings of the same layout order like the times they encode, so
                // "...0859" sorts before "...0900". Before both the entry-window start and the
                // exit-window end nothing is announced, and an event repeating the last notified
                // status, course id and course time is skipped too.
                if (curtime.compareTo(tratme_begin_ntcn_begin) < 0 && curtime.compareTo(tratme_end_ntcn_end) < 0) {
                    isNotice = false;
                } else if (atend_sttus_cd.equals(bfAtendsttuscd) && tracse_id.equals(bfTracseId) && tracse_tme.equals(bfTracseTme)) {
                    isNotice = false;
                } else {
                    isNotice = true;
                }

                if (!UtilPreference.getBoolean(getApplicationContext(), UtilPreference.PreferenceType.BEACON_NOTI_B) && isNotice) {
                    if (atend_sttus_cd.equals("X") &&  curtime.compareTo(tratme_begin_ntcn_begin)>=0 && curtime.compareTo(tratme_begin_ntcn_end)<=0  ) { // 입실 도착시
                        playSound();
                        sendNotification(tracseAckon,"훈련장소에 도착하셨습니다. 입실확인하십시오.");
                    } else if ((atend_sttus_cd.equals("I") || atend_sttus_cd.equals("R")) && curtime.compareTo(tratme_end_ntcn_begin)>=0 &&  curtime.compareTo(tratme_end_ntcn_end)<=0  ) { // 퇴실 도착시
                        sendNotification(tracseAckon,"훈련이 종료되었습니다. 퇴실확인하십시오.");
                    }

                    // These values are recorded whenever this block runs, even if neither window
                    // matched. A second entry event at ...0905 with the same status, course id and
                    // course time then finds isNotice false and stays silent.
                    bfAtendsttuscd = atend_sttus_cd;
                    bfTracseId = tracse_id;
                    bfTracseTme = tracse_tme;
                    bratendDe = atend_de;

                }

                break;
            }

            // Replaces this beacon's list entry and refreshes the cached course fields and
            // curtime, but decides on no notice; the next entry event sets them all again anyway.
            case 2: { // 비콘 정보 갱신

                // Arraylist 삭제 처리
                bccount = BeconStatusArray.size();

                if (bccount > 0) {
                    for (int i = bccount - 1; i > -1; i--) {
                        listedId = BeconStatusArray.get(i).getId();
                        ackonId = ackon.getId();

                        if (listedId.equals(ackonId)) {
                            BeconStatusArray.remove(i);
                        }
                    }
                }
                BeconStatusArray.add((TracseAckon) ackon);

                tracse_id = ((TracseAckon) ackon).getTracse_id();
                tracse_tme =  ((TracseAckon) ackon).getTracse_tme();
                atend_sttus_cd = ((TracseAckon) ackon).getAtend_sttus_cd();
                traing_begin_time = ((TracseAckon) ackon).getTraing_begin_time();
                traing_end_time = ((TracseAckon) ackon).getTraing_end_time();
                tratme_begin_ntcn_begin =  ((TracseAckon) ackon).getTratme_begin_ntcn_begin();
                tratme_begin_ntcn_end =  ((TracseAckon) ackon).getTratme_begin_ntcn_end();
                tratme_end_ntcn_begin =  ((TracseAckon) ackon).getTratme_end_ntcn_begin();
                tratme_end_ntcn_end =  ((TracseAckon) ackon).getTratme_end_ntcn_end();
                gnot_ntcn =  ((TracseAckon) ackon).getGnot_ntcn();;

                atend_de = ((TracseAckon) ackon).getTraing_begin_time().substring(0,8);

                long now = System.currentTimeMillis();
                Date date = new Date(now);
                SimpleDateFormat CurDateFormat = new SimpleDateFormat("yyyyMMddHHmm");
                curtime = CurDateFormat.format(date);

                break;
            }

            // Drops every list entry with this beacon's id, using the same backward walk as entry
            // events.
            case 3: { // 비콘 이탈
                bccount = BeconStatusArray.size();

                if (bccount > 0) {
                    for (int i = bccount - 1; i > -1; i--) {
                        listedId = BeconStatusArray.get(i).getId();
                        ackonId = ackon.getId();

                        if (listedId.equals(ackonId)) {
                            BeconStatusArray.remove(i);
                        }
                    }
                }
                BeconStatusArray.remove((TracseAckon) ackon);
                break;
            }
        }
    }

    /**
     * Passes a non-null list to the base class's updateData, then starts this service again with
     * an intent passed through addServiceCheckIntent and addDataUpdateIntent, and sets
     * serviceStatus. A null list, such as one from an intent without the "beaconList" extra,
     * changes nothing.
     */
    public void updateBeaconList(List<Ackon> list) {
        if (list == null) {
            return;
        }

        updateData(list);

        Intent intent = new Intent(getApplicationContext(), BeaconService.class);
        intent = addServiceCheckIntent(intent);
        intent = addDataUpdateIntent(intent);
        startService(intent);

        serviceStatus = true;
    }

    /**
     * Makes sure a TracseAckon comes back. An existing one keeps its fields, and any other beacon
     * is rebuilt from its id, alias, UUID, major, minor, coordinates and delay time. Either way
     * the scan record byte at index 49 is stored as the battery value, so the record must hold at
     * least 50 bytes.
     */
    @Override
    public Ackon onScanRecord(Ackon ackon, byte[] scanRecord) {

        if (ackon instanceof TracseAckon) {
            ((TracseAckon) ackon).setBattery(scanRecord[49]);

            return ackon;
        } else {
            TracseAckon newAckon = new TracseAckon(ackon.getId(), ackon.getAlias(),
                    ackon.getUuid(), ackon.getMajor(), ackon.getMinor(),
                    ackon.getLatitude(), ackon.getLongitude(), ackon.getDelayTime());

            newAckon.setBattery(scanRecord[49]);

            return newAckon;
        }
    }

    /**
     * Fetches the beacon list for the static login values in the background. The result arrives in
     * onPostExecute, where a null list is ignored and any other list goes to updateData.
     */
    @Override
    public void onDataUpdate() {

        new GetBeconList(GetBeconList, loginId, mberSe, mainCstmrId) {

            @Override
            public void onPostExecute(List<Ackon> ackons, String url) {
                super.onPostExecute(ackons, url);

                if (ackons == null) {
                    return;
                }

                BeaconService.this.updateData(ackons);
            }

        }.execute();

    }

    @Override
    public Intent getServiceIntent() {

        // Explicit intent naming this class, so it always targets this service.
        return new Intent(getBaseContext(), BeaconService.class);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service after it is killed and redeliver a
        // null intent, which is why the intent is checked before its "beaconList" extra is read.
        super.onStartCommand(intent, flags, startId);
        if (intent != null) updateBeaconList(intent.<Ackon>getParcelableArrayListExtra("beaconList"));

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // sound_pool is still null if no beacon event ever ran initSound.
        if (sound_pool != null) sound_pool.release();
    }

    private String tracse_id, tracse_tme, atend_sttus_cd, traing_begin_time, traing_end_time ;
    private String gnot_ntcn;
    private String atend_de;
    private String listedId;
    private String ArrayGetIdU;
    private String ackonId;

    /**
     * Posts a notice whose tap opens MainActivity. The course id and time come from the fields
     * onBeaconEvent set just before the call, while the beacon id and status come from the given
     * beacon, so those fields must be set first.
     */
    public void sendNotification(TracseAckon ackon, String displaymsg) {

        // SINGLE_TOP lets a MainActivity already on top receive this intent through onNewIntent
        // instead of starting a new copy. The link extra is the full check-in URL.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("link", URL + SendBcAttend);
        intent.putExtra("TRACSE_ID", tracse_id);
        intent.putExtra("TRACSE_TME", tracse_tme);
        intent.putExtra("BECON_ID", ackon.getId());
        intent.putExtra("ATEND_STTUS_CD", ackon.getAtend_sttus_cd());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Every notice uses request code 100 and an intent for the same activity, so only one
        // PendingIntent exists; tapping an older notice delivers the newest extras.
        PendingIntent pendingIntent;

        // From Android 12 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is used
        // there, with FLAG_UPDATE_CURRENT so that a later notice's extras replace the earlier ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 100, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // 사용자가 볼 수 있도록 채널의 이름과 설명을 설정합니다.
            CharSequence name = "비콘 알림";
            String description = "비콘출결 입실/퇴실 안내";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            // Creating the "Beacon" channel on each call does not reset it, because the system
            // keeps an existing channel's importance and the user's choices for it.
            NotificationChannel mChannel = new NotificationChannel("Beacon", name, importance);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            mChannel.setShowBadge(false);
            mChannel.setVibrationPattern(new long[]{100, 200, 100, 200});
            manager.createNotificationChannel(mChannel);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Beacon");

            builder.setSmallIcon(R.drawable.icon);
            builder.setLargeIcon(largeIcon);
            builder.setTicker(ackon.getAlias());
            builder.setContentTitle(ackon.getAlias());
            builder.setSmallIcon(R.drawable.icon);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setVibrate(new long[]{200, 200, 200, 200});
            builder.setContentIntent(pendingIntent);
            builder.setAutoCancel(true);
            builder.setContentText(displaymsg);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The fixed id 9998 makes each notice replace the previous one on Android 8 and later.
            notificationManager.notify(9998, builder.build());

        } else {

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setSmallIcon(R.drawable.icon);
            builder.setLargeIcon(largeIcon);
            builder.setTicker(ackon.getAlias());
            builder.setContentTitle(ackon.getAlias());
            builder.setSmallIcon(R.drawable.icon);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setVibrate(new long[]{200, 200, 200, 200});
            builder.setContentIntent(pendingIntent);
            builder.setAutoCancel(true);
            builder.setContentText(displaymsg);

            try {
                NotificationManagerCompat manager = NotificationManagerCompat.from(getBaseContext());
                // Below Android 8 the beacon id is the tag and count++ the id, so notices stack
                // instead of replacing one another.
                manager.notify(ackon.getId(), count++, builder.build());
            } catch (SecurityException e) {
                // 알림 권한이 없으면 알림을 보내지 않음
            }

        }

    }

    public void playSound() {
        // Plays the beep once at full left and right volume and normal rate; sound_pool must
        // already exist, which initSound ensures.
        sound_pool.play(sound_beep, 1f, 1f, 0, 0, 1f);
    }

}
