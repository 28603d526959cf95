/*
 * Looks up a resource id by name and type in the app's own package; getIdentifier returns 0 when
 * no such resource exists.
 */
package com.dalleria.kswireless2.util;

import android.content.Context;

public class KSW_Res {
	
	public static int getResource(String resName, String resType, Context context) {
		return context.getResources().getIdentifier(resName, resType, context.getPackageName());
	}
	
}
