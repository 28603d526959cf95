/*
 * Turns a push payload into a system notification. messageReceive filters duplicates by message
 * sequence and saves the latest sequence in shared preferences. sendNotification builds the tap
 * Intent and PendingIntent, and showNotification wakes the screen, sets up the channel, may load a
 * large icon over HTTP and posts the result. The context set in the constructor is replaced by the
 * one passed to sendNotification, and notificationManager is only assigned inside
 * showNotification.
 */
package kr.go.velmerel.app.android.util.tigen;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.zenrinix.push.tg1st_push_library.api.APIManager;
import com.zenrinix.push.tg1st_push_library.message.CustomNotification;
import com.zenrinix.push.tg1st_push_library.util.PreferenceUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import kr.go.velmerel.app.R;

public class Tigen {
    public Context context;
    APIManager apiManager;
    NotificationManager notificationManager;
    String channelId = "channelId";

    public Tigen(Context context) {
        // When the JVM system property velmerel.push.url is set, it overrides the serverURL string
        // resource.
        String serverUrl = System.getProperty("velmerel.push.url", context.getString(R.string.serverURL));
        this.context = context;
        this.apiManager = new APIManager(context, serverUrl);
    }

    public void init(String name, String value, String etc){
    }

    /* 이미지 가져오기 */
    private Bitmap getBitmap(String url) {
        // Downloads the image over a plain HttpURLConnection on the calling thread. Any Throwable,
        // such as a failed connect, makes this return null, and the connection is always
        // disconnected in finally.
        Bitmap bm = null;
        HttpURLConnection conn = null;
        try {
            URL img_url = null;
            try {
                img_url = new URL(url);
            } catch (MalformedURLException e) {

            }
            conn = (HttpURLConnection) img_url.openConnection();
            conn.setDoInput(true);
            conn.connect();

            InputStream is = conn.getInputStream();
            bm = BitmapFactory.decodeStream(is);

        } catch (Throwable e) {
            return null;
        } finally {
            if (conn!=null) conn.disconnect();
        }

        return bm;
    }

    /* 메시지 수신 */
    public String messageReceive(Map<String, String> params, Class activity){

        // Returns "overlap" for a duplicate, in which case nothing is shown or stored. Otherwise
        // it posts the notification when noti_use is "Y", saves mSeq under msgSeq and returns an
        // empty string.
        new StringBuilder().append("Message data payload : ").append(params);
        String mSeq = params.get("mSeq");
        String mjSeq =params.get("mjSeq");


        PreferenceUtil preferenceUtil = new PreferenceUtil(context);
        String pushSeq = preferenceUtil.getSharedPreference("msgSeq");

        /*푸시중복*/
        if (context.getString(R.string.dupl_push).equals("N")) {
            if (!mSeq.equals("")) {
                // The check runs only when dupl_push is "N". The stored value is split on commas,
                // and entries from index 1 onward are trimmed and compared, so a stored ",12, 15"
                // gives ["", "12", " 15"] and an incoming "15" is reported as "overlap".
                String[] mSeqArr = pushSeq.split(",");
                for (int i = 1; i < mSeqArr.length; i++) {
                    if (mSeqArr[i].trim().equals(mSeq)) {
                        return "overlap";
                    }
                }
            }
        }

        /*Notification 형태*/
        if (context.getString(R.string.noti_use).equals("Y")) {
            CustomNotification notConfig;
            notConfig = new CustomNotification();
            sendNotification(context, params, R.mipmap.ic_launcher, activity);
        }

        /* instance 값 저장 */
        preferenceUtil.setSharedPreference("msgSeq", mSeq);

        preferenceUtil.getSharedPreference("mobileID");

        return "";
    }

    /* 노티피케이션 */
    public void sendNotification(Context context, Map params, int icon, Class activity) {
        Log.i("zenrinix.push", "sendNotification()");
        this.context = context;
        String link = (String) params.get("link");

        Intent intent;
        // A link that is non-null, non-empty and not the text "null" produces an Intent carrying
        // only that link. Otherwise every field, including tableName, which messageReceive's
        // callers may not supply, becomes an extra.
        if (link != null && !link.equals("") && !link.equals("null")) {
            Log.i("zenrinix.push", "link Notification : " + link);
            intent = new Intent(context, activity);
            intent.putExtra("link", link);
        } else {
            intent = new Intent(context, activity);
            intent.putExtra("title", (String) params.get("title"));
            intent.putExtra("body", (String) params.get("body"));
            intent.putExtra("link", (String) params.get("link"));
            intent.putExtra("imgUrl", (String) params.get("imgUrl"));
            intent.putExtra("mSeq", (String) params.get("mSeq"));
            intent.putExtra("mjSeq", (String) params.get("mjSeq"));
            intent.putExtra("tableName", (String) params.get("tableName"));
            intent.putExtra("etc1", (String) params.get("etc1"));
            intent.putExtra("etc2", (String) params.get("etc2"));
            intent.putExtra("etc3", (String) params.get("etc3"));
            intent.putExtra("etc4", (String) params.get("etc4"));
            intent.putExtra("etc5", (String) params.get("etc5"));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent;
        int requestCode = (int) System.currentTimeMillis(); // one PendingIntent per notification, as each has its own id
        // From API 31 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_ONE_SHOT);
        }
        showNotification(params, pendingIntent, icon);
    }

    /* 알림 */
    @SuppressLint("InvalidWakeLockTag")
    public void showNotification(Map params, PendingIntent pendingIntent, int icon) {

        Notification.Builder notificationBuilder = null;

        @SuppressLint("InvalidWakeLockTag")
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE
                | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "WAKELOCK");
        // The lock turns the screen on brightly and is released automatically after the 10 * 1000
        // ms timeout.
        wakeLock.acquire(10 * 1000L);

        notificationManager
                = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String imgUrl = (String) params.get("imgUrl");

        // From API 26 the builder needs a channel id, and the channel is created on every call.
        // Before that, DEFAULT_ALL requests the default sound, vibration and lights.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            notificationBuilder
                    = new Notification.Builder(context, channelId)
                    .setSmallIcon(icon)
                    .setContentTitle((String) params.get("title"))
                    .setStyle(new Notification.BigTextStyle().bigText((String) params.get("body")))
                    .setContentText((String) params.get("body"))
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);

            @SuppressLint("WrongConstant") NotificationChannel notificationChannel
                    = new NotificationChannel(channelId, "myChannelName", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("channel description");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 100, 200});
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(notificationChannel);

        } else {
            notificationBuilder
                    = new Notification.Builder(context)
                    .setSmallIcon(icon)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentTitle((String) params.get("title"))
                    .setStyle(new Notification.BigTextStyle().bigText((String) params.get("body")))
                    .setContentText((String) params.get("body"))
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);
        }

        // The icon is fetched only when imgUrl is non-null, non-empty and not the text "null". A
        // null bitmap from getBitmap is passed to setLargeIcon as it is.
        if (imgUrl != null && !imgUrl.equals("null") && !imgUrl.equals("")) {
            Log.i("zenrinix.push", "Image Notification");
            notificationBuilder.setLargeIcon(getBitmap(imgUrl));
        }

        // The notification id is the current millisecond time cut to its low 32 bits, so
        // successive notifications usually get distinct ids and do not replace one another. The id
        // may be negative.
        notificationManager.notify((int) System.currentTimeMillis(), notificationBuilder.build());
    }
}
