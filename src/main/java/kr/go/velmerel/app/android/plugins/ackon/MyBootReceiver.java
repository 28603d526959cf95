/*
 * Supplies the library BootReceiver with an intent for BeaconService, passed through
 * AckonService.addServiceCheckIntent, or null when there is no context.
 */
package kr.go.velmerel.app.android.plugins.ackon;

import android.content.Context;
import android.content.Intent;

import kr.co.bellario.ackon.AckonService;
import kr.co.bellario.ackon.BootReceiver;
import kr.go.velmerel.app.android.BeaconService;

public class MyBootReceiver extends BootReceiver {
	
	@Override
	public Intent getServiceIntent(Context context, Intent intent) {
		if(context == null) {
			return null;
		}
		return AckonService.addServiceCheckIntent(new Intent(context, BeaconService.class));
	}
}
