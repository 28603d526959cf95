/*
 * Handles Firebase Cloud Messaging events. A data message may be decrypted and is then
 * URL-decoded. Its fields are copied into a string map and passed to Tigen.messageReceive, which
 * filters duplicates and posts a notification that opens MainActivity when tapped. The string
 * resources fcm_data_use and security, each compared against "Y", decide whether data messages are
 * handled at all and whether the body is decrypted. New registration tokens are passed on to the
 * UserManager singleton.
 */
package kr.go.velmerel.app.android.util.firebase;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zenrinix.push.tg1st_push_library.util.SecurityAES256;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import kr.go.velmerel.app.R;
import kr.go.velmerel.app.android.MainActivity;
import kr.go.velmerel.app.android.UserManager;
import kr.go.velmerel.app.android.util.tigen.Tigen;

import org.apache.commons.lang.StringUtils;

/**
 * Firebase Messaging Service
 */

public class FcmMessagingService extends FirebaseMessagingService {

    @Override

    public void onCreate() {
        super.onCreate();
        Log.i("zenrinix.push", "FireBaseMessagingService onCreate()");
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.i("zenrinix.push", "FireBaseMessagingService onDestroy()");
    }


    /**
     * Work is done only when fcm_data_use is "Y" and the data map is non-empty. A message with
     * only a notification payload posts nothing from here.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i("zenrinix.push", "onMessageReceived()");
        if (getString(R.string.fcm_data_use).equals("Y")) {
            // check if message contains a data payload
            String bodyMsg = "";

            if (remoteMessage.getData().size() > 0) {
                Tigen tigen = new Tigen(getBaseContext());
                try{

                    bodyMsg = remoteMessage.getData().get("body");

                    if(getBaseContext().getString(R.string.security).equals("Y")) {
                        SecurityAES256 aes = SecurityAES256.getInstance();

                        // the message sequence, padded or cut to 32 characters, is the decryption key
                        String AESKey32 = remoteMessage.getData().get("mSeq");

                        // The key is forced to exactly 32 characters. "123" becomes "123" followed
                        // by 29 '0' characters, and a 40-character mSeq keeps only its first 32.
                        if (AESKey32.length() < 32) AESKey32 = StringUtils.rightPad(AESKey32, 32, "0");
                        else if (AESKey32.length() > 32) AESKey32 = AESKey32.substring(0,32);

                        // If decryption fails, the error is logged and bodyMsg stays the
                        // still-encrypted text, which then goes on to URL decoding.
                        try{
                            bodyMsg = aes.AES_Decode(bodyMsg,AESKey32);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    // If URL decoding throws, the outer catch leaves bodyMsg at its earlier value,
                    // and the notification is still sent.
                    bodyMsg = URLDecoder.decode(bodyMsg, "UTF-8");

                }catch (Exception e){
                    e.printStackTrace();
                }

                // These keys are the ones Tigen.sendNotification copies into Intent extras. Keys
                // missing from the payload are stored with null values.
                Map<String, String> params = new HashMap<>();
                params.put("title", remoteMessage.getData().get("title"));
                params.put("body", bodyMsg);
                params.put("link", remoteMessage.getData().get("link"));
                params.put("imgUrl", remoteMessage.getData().get("imgUrl"));
                params.put("mSeq", remoteMessage.getData().get("mSeq"));
                params.put("mjSeq", remoteMessage.getData().get("mjSeq"));
                params.put("etc1", remoteMessage.getData().get("etc1"));
                params.put("etc2", remoteMessage.getData().get("etc2"));
                params.put("etc3", remoteMessage.getData().get("etc3"));
                params.put("etc4", remoteMessage.getData().get("etc4"));
                params.put("etc5", remoteMessage.getData().get("etc5"));
                tigen.messageReceive(params, MainActivity.class);
            }
        }

        // check if message contains a notification payload
        if (remoteMessage.getNotification() != null) {
            new StringBuilder().append("Message Notification Body : ").append(remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.i("zenrinix.push", "NEW_TOKEN : " + token);
        // This runs when Firebase issues or rotates the registration token.
        UserManager.getInstance().initToken(token);

    }

}
