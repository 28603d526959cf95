/*
 * Packs a result, a random value, a status and a message into a JSON object string under the keys
 * data, vidRandom, status and message.
 */
package com.dalleria.kswireless2.util;

import org.json.JSONException;
import org.json.JSONObject;

public class KSW_Json {
	
	public static String makeJsonResult(String result, String random, String status, String message) {
		
		String retStr = null;
		JSONObject jsonObject = new JSONObject();
		
		try {
			// org.json's put with a null value removes the key, so a null argument leaves that key
			// out of the output.
			jsonObject.put("data", result);
			jsonObject.put("vidRandom", random);
			jsonObject.put("status", status);
			jsonObject.put("message", message);

			retStr = jsonObject.toString();
		} catch (JSONException e) {
			// On JSONException, a fixed text with empty data, status -4033 and a failure message
			// is returned instead.
			retStr = "{'data':'','vidRandom':'','status':'" + Integer.toString(-4033) + "','message':'Making Jsondata is failed'}";
		}

		return retStr;
	}
	
}
