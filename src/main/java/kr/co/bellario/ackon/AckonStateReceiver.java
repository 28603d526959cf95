/*
 * Broadcast receiver that logs each broadcast and, five seconds later, has RestartScanTask restart
 * scanning on the shared service.
 */
package kr.co.bellario.ackon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;


public final class AckonStateReceiver extends BroadcastReceiver {

    AckonService service;
    private final Handler handler;

    public AckonStateReceiver(AckonService service) {
        this.handler = new Handler();
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        service.printLog("블루투스 On/Off 상태 변화");
        // Clearing pending callbacks first makes a burst of broadcasts produce one restart, 5 s
        // after the last broadcast.
        this.handler.removeCallbacksAndMessages(null);
        this.handler.postDelayed(new RestartScanTask(this), 5000L);
    }
}
