/*
 * Starts whatever service a subclass names each time a broadcast arrives; a null intent from
 * getServiceIntent or a null context starts nothing.
 */
package kr.co.bellario.ackon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class BootReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // 부팅 이벤트 등이 발생하면, 서비스 시작
        Intent serviceIntent = getServiceIntent(context, intent);

        if (serviceIntent != null) {
            if (context != null) {
                context.startService(serviceIntent);
            }
        }
    }

    public abstract Intent getServiceIntent(Context context, Intent intent);

}
