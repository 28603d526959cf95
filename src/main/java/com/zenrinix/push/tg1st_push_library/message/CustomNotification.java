/*
 * Turns a push payload map into a shown system notification. sendNotification must run first,
 * because it stores the Context that showNotification later reads; it also chooses the tap target,
 * wraps it in a PendingIntent and passes it on. showNotification wakes the screen and builds the
 * notification, using a channel on Android O and later. It adds an image fetched by getBitmap when
 * imgUrl is set, then posts the result. The notification ID and the PendingIntent request code
 * both come from the current time, so each push appears as its own entry.
 */
package com.zenrinix.push.tg1st_push_library.message;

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
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class CustomNotification {
    /**
     * Set only by sendNotification; calling showNotification on an instance before that fails with
     * a NullPointerException.
     */
    Context context;
    NotificationManager notificationManager;

    /**
     * Every notification uses this same ID, so all of them share one channel and its settings.
     */
    String channelId = "channelId";

    Notification.Builder notificationBuilder = null;


    /**
     * Downloads and decodes an image on the calling thread. It returns null on any failure,
     * including a bad URL, a network error, or data BitmapFactory cannot decode. It disconnects in
     * both the failure and the success paths.
     */
    private Bitmap getBitmap(String imageUrl) {
        URL url = null;
        HttpURLConnection connection = null;
        Bitmap myBitmap = null;
        try {
            try {
                url = new URL(imageUrl);
            } catch (MalformedURLException e) {
                // url stays null, the failure below makes this method return null
            }
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            myBitmap = BitmapFactory.decodeStream(input);
        } catch (Throwable e) {
            if (connection != null) {
                connection.disconnect();
            }
            return null;
        }
        connection.disconnect();
        return myBitmap;
    }

    public void sendNotification(Context context, Map data, int iconId, Class activityClass) {
        Log.i("zenrinix.push", "sendNotification()");
        this.context = context;
        // Payload values are cast to String, so a value of any other type raises
        // ClassCastException.
        String link = (String) data.get("link");
        Intent intent;
        // The literal text "null" is treated like a missing or empty link.
        if (link != null && !link.equals("") && !link.equals("null")) {
            Log.i("zenrinix.push", "link Notification : " + link);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        } else {
            // Without a usable link, the tap opens activityClass. The activity receives every
            // payload field as a String extra, with missing fields passed as null.
            intent = new Intent(context, activityClass);
            intent.putExtra("title", (String) data.get("title"));
            intent.putExtra("body", (String) data.get("body"));
            intent.putExtra("link", (String) data.get("link"));
            intent.putExtra("imgUrl", (String) data.get("imgUrl"));
            intent.putExtra("mSeq", (String) data.get("mSeq"));
            intent.putExtra("mjSeq", (String) data.get("mjSeq"));
            intent.putExtra("tableName", (String) data.get("tableName"));
            intent.putExtra("etc1", (String) data.get("etc1"));
            intent.putExtra("etc2", (String) data.get("etc2"));
            intent.putExtra("etc3", (String) data.get("etc3"));
            intent.putExtra("etc4", (String) data.get("etc4"));
            intent.putExtra("etc5", (String) data.get("etc5"));
        }
        // If activityClass is already on top, SINGLE_TOP makes it receive the intent through
        // onNewIntent instead of creating a new instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flag;
        // Android 12 and later require every PendingIntent to state its mutability, so
        // FLAG_IMMUTABLE is set there. Older versions use ONE_SHOT, so the intent can be sent only
        // once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            flag = PendingIntent.FLAG_ONE_SHOT;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, flag); // one per notification, as each has its own id
        showNotification(data, pendingIntent, iconId);
    }

    @SuppressLint("InvalidWakeLockTag")
    public void showNotification(Map data, PendingIntent pendingIntent, int iconId) {

        final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Turns the screen on when a push arrives. The timeout passed to acquire releases the lock
        // after ten seconds with no explicit release call.
        final PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "WAKELOCK");
        wakeLock.acquire(10 * 1000L);

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder builder;
        // From Android O a notification needs a channel. Creating an existing channel again leaves
        // its importance and alert settings unchanged, so edits below apply only to a channel not
        // yet created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            builder = new Notification.Builder(context, channelId).setSmallIcon(iconId)
                    .setContentTitle((CharSequence) data.get("title"))
                    .setStyle(new Notification.BigTextStyle().bigText((CharSequence) data.get("body")))
                    .setContentText((CharSequence) data.get("body"))
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "myChannelName", importance);
            notificationChannel.setDescription("channel description");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 100, 200});
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(notificationChannel);
        } else {
            // Before O there are no channels, so sound, vibration and lights come from setDefaults
            // instead.
            builder = new Notification.Builder(context).setSmallIcon(iconId)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentTitle((CharSequence) data.get("title"))
                    .setStyle(new Notification.BigTextStyle().bigText((CharSequence) data.get("body")))
                    .setContentText((CharSequence) data.get("body"))
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);
        }

        String imageUrl = (String) data.get("imgUrl");
        if (imageUrl != null && !imageUrl.equals("null") && !imageUrl.equals("")) {
            Log.i("zenrinix.push", "Image Notification");
            // If the download fails, setLargeIcon receives null and the notification shows without
            // a large image.
            Bitmap bitmap = getBitmap(imageUrl);
            builder.setLargeIcon(bitmap);
        }

        // Casting the millisecond time to int keeps its low 32 bits. Two pushes in the same
        // millisecond would share an ID, and the second would replace the first.
        notificationManager.notify((int) System.currentTimeMillis(), builder.build());
    }
}
