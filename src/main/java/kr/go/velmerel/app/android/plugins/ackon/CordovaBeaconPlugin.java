/*
 * Bridges JavaScript calls from a Cordova web view to beacon scanning. execute dispatches on the
 * action string: it fetches a beacon list over HTTP and hands it to BeaconService, starts or stops
 * that service, reports the beacon status the service collected, and checks GPS and location or
 * Bluetooth permissions. initialize must run first, because it configures AckonSettings and builds
 * the service Intent that setServiceStatus and a granted location request reuse. Permission
 * requests go out through requestPermission and come back in onRequestPermissionResult, which
 * either starts the service or leads the user to the app's settings screen. Shared state lives in
 * static fields of BeaconService.
 */
package kr.go.velmerel.app.android.plugins.ackon;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import kr.co.bellario.ackon.Ackon;
import kr.co.bellario.ackon.AckonService;
import kr.co.bellario.ackon.AckonSettings;
import kr.go.velmerel.app.R;
import kr.go.velmerel.app.android.BeaconService;
import kr.go.velmerel.app.android.plugins.attend.MyLocation;
import kr.go.velmerel.app.android.util.UtilPreference;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.PermissionHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CordovaBeaconPlugin extends CordovaPlugin {
	public static final String TAG = "Beacon";
	private Context mContext;
	private CallbackContext callbackContext;

	/**
	 * The two request codes tell the permission flows apart in onRequestPermissionResult, and
	 * appSetting passes them on to the settings screen.
	 */
	private final int REQUEST_LOCATION = 34;

	private final int REQUEST_BLUETOOTH = 35;

	private MyLocation.locationEvent mEvent;

	private boolean getLocation = false;

	private String permissions[] = { Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION };

	/**
	 * This group is requested only on API 31 and above, where the scan, advertise and connect
	 * permissions exist.
	 */
	private String permissionsBl[] = { Manifest.permission.BLUETOOTH,
			Manifest.permission.BLUETOOTH_SCAN,
			Manifest.permission.BLUETOOTH_ADVERTISE,
			Manifest.permission.BLUETOOTH_CONNECT };

	private String permissionLo[] = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION };

	public static final String URL = "https://m.training-portal.example";

	/**
	 * Built once in initialize and reused for every start and stop of BeaconService from this
	 * plugin, except onDataUpdate, which starts the service with a fresh Intent carrying the
	 * beacon list.
	 */
	private Intent service;
	
	public static String loginId = "";
	public static String mainCstmrId = "";
	public static String mberSe = "";
	
	public static final String GetPrfslctrBeconlist = "https://m.training-portal.example/portal/bc/com/getPrfslctrBeconlist.do";
	public static  ArrayList  Beconlist2;

      private MyLocation myLocation;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);

		// The beacon event time is set to 30 * 1000 = 30,000 ms, and the service check time to 30
		// * 60 * 1000 = 1,800,000 ms (30 minutes).
		AckonSettings.getInstance(cordova.getActivity().getBaseContext())
				.setUpdateEvent(true);
		AckonSettings.getInstance(cordova.getActivity().getBaseContext())
				.setBeaconEventTime((30 * 1000));

		AckonSettings.getInstance(cordova.getActivity().getBaseContext())
				.setBeaconEvent(true);

		AckonSettings.getInstance(cordova.getActivity().getBaseContext())
				.setServiceCheckTime((30 * 60 * 1000));

		service = new Intent(cordova.getActivity().getApplicationContext(),
				BeaconService.class);

		// Each helper returns the Intent to use, so reassigning keeps whatever each one returns.
		service = AckonService.addServiceCheckIntent(service);
		service = AckonService.addDataUpdateIntent(service);
	}

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		// Reset to a new empty list on every call, whatever the action.
		Beconlist2 = new ArrayList();

		if ("onDataUpdate".equals(action)) {

			LOG.d(TAG, "onDataUpdate called!!!");

			HttpURLConnection connection = null;

			StringBuffer buffer = null;

			try {
				// The base defaults to URL but the velmerel.attend.url system property overrides
				// it. Each argument is URL-encoded as UTF-8, so args ["a b","S","7"] give
				// ...?id=a+b&mberSe=S&mainCstmrId=7. With fewer than three arguments, getString
				// throws a JSONException, which leaves execute.
				String strUrl = System.getProperty("velmerel.attend.url", URL)
						+ "/portal/bc/com/getbeconlist.do?"
						+ "id="+URLEncoder.encode(args.getString(0), "UTF-8")
						+ "&mberSe="+URLEncoder.encode(args.getString(1), "UTF-8")
						+ "&mainCstmrId="+URLEncoder.encode(args.getString(2), "UTF-8");
				// The three identifiers are copied to BeaconService before any network call, so
				// they are kept even if the request below fails.
				BeaconService.loginId = args.getString(0);	      	     
				BeaconService.mberSe = args.getString(1);	
				BeaconService.mainCstmrId = args.getString(2);	
				java.net.URL url = new URL(strUrl);
				if (strUrl.startsWith("https")) {

					connection = (HttpsURLConnection) url.openConnection();
				} else {
					connection = (HttpURLConnection) url.openConnection();
				}

				if (connection != null) {
					connection.setRequestProperty("Content-Type",
							"application/json");
					connection.connect();
				}

				// On any status other than 200, nothing is parsed and the status is sent as the
				// error.
				if (connection!= null && connection.getResponseCode() == connection.HTTP_OK) {

					// All lines are joined with no separator, which is enough for one JSON
					// document, and the reader is closed even when reading fails.
					java.io.BufferedReader in = new java.io.BufferedReader(
							new java.io.InputStreamReader(
									connection.getInputStream()));
					try {
						String line;
						buffer = new StringBuffer();
						while ((line = in.readLine()) != null) {
							buffer.append(line);
						}
					} catch (java.io.IOException e) {
						// a read error is reported like a failed connection, below
						throw e;
					} finally {
						in.close();
					}

					try {
						buffer.toString();
						JSONObject json = new JSONObject(buffer.toString());

						// A missing or null resultList leaves ja null, so ja.length() throws the
						// NullPointerException caught below, and its text becomes the error
						// payload.
						JSONArray ja = json.isNull("resultList")? null : json
								.getJSONArray("resultList");
						int count = ja.length();
						List<Ackon> beaconList = new ArrayList<Ackon>();

						for (int i = 0; i < count; i++) {

							JSONObject info = ja.getJSONObject(i);

							// Absent fields get defaults. Ids, alias and UUID become null; MAJOR,
							// MINOR and delayTime become "0"; the coordinates become -1000.0,
							// which lies outside any valid latitude or longitude range.
							String becoId = info.isNull("BECON_ID") ? null
									: info.get("BECON_ID").toString();
							String alias = info.isNull("alias") ? null : info
									.get("alias").toString();
							String uuid = info.isNull("UUID") ? null : info
									.get("UUID").toString();
							String major = info.isNull("MAJOR") ? "0" : info
									.get("MAJOR").toString();
							String minor = info.isNull("MINOR") ? "0" : info
									.get("MINOR").toString();
							String delayTime = info.isNull("delayTime") ? "0"
									: info.get("delayTime").toString();
							String latitude = info.isNull("latitude") ? "-1000.0"
									: info.get("latitude").toString();
							String longitude = info.isNull("longitude") ? "-1000.0"
									: info.get("longitude").toString();

							// Every value is parsed from text, so MAJOR and MINOR must be integer
							// text, delayTime long text and the coordinates decimal text. A value
							// such as "1.5" for MAJOR throws a NumberFormatException, which
							// propagates out of execute.
							TracseAckon tracse = new TracseAckon(
									becoId, alias,
									uuid,
									Integer.valueOf(major),
									Integer.valueOf(minor),
									Double.valueOf(latitude),
									Double.valueOf(longitude),
									Long.valueOf(delayTime));
							String dataday = info.isNull("dataday") ? null
									: info.get("dataday").toString();
							tracse.setDataday(dataday);

							String tracse_id = info.isNull("TRACSE_ID") ? null
									: info.get("TRACSE_ID").toString();
							tracse.setTracse_id(tracse_id);

							String tracse_tme = info.isNull("TRACSE_TME") ? null
									: info.get("TRACSE_TME").toString();
							tracse.setTracse_tme(tracse_tme);

							beaconList.add(tracse);
						}
						// An empty list still reports success but leaves BeaconService untouched.
						// Otherwise the list goes to the service as the parcelable extra
						// "beaconList"; the cast holds because beaconList was created as an
						// ArrayList.
						if(beaconList.size()>0){
							cordova.getActivity().startService(new Intent(cordova.getActivity(), BeaconService.class)
									.putParcelableArrayListExtra("beaconList", (ArrayList<Ackon>) beaconList));
						}
						callbackContext.success("Success"); // 호출한 자바 스크립트 부분에들어오게 된다
					} catch (NullPointerException e2) {
						// no result list: the error is reported back
						callbackContext.error(e2.toString());
					}

				} else if (connection != null) {
					// The numeric status itself, for example 404, is sent as the error payload.
					callbackContext.error(connection.getResponseCode());
				}
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
				// Returning false makes Cordova answer the call as an invalid action rather than
				// with a network error; the finally block still disconnects.
				return false;
			} catch (IOException e1) {
				e1.printStackTrace();
				return false;
			} finally {
				if (connection != null)
					connection.disconnect();
			}
		}else if ("getStatus".equals(action)) {

			// Each entry of the list kept by BeaconService becomes one JSON object. location is
			// always an empty object, so the result looks like
			// {"beconList":[{...}],"location":{}}.
			List<TracseAckon> data = BeaconService.BeconStatusArray;
			JSONArray ja = new JSONArray();
			for(int i=0;i<data.size();i++){
				JSONObject jo = new JSONObject();
				jo.put("id", data.get(i).getId());
				jo.put("tracse_id", data.get(i).getTracse_id());
				jo.put("tracse_tme", data.get(i).getTracse_tme());
				jo.put("battery", data.get(i).getBattery());
				jo.put("rssi", data.get(i).getRssi());
				jo.put("beacon_se", data.get(i).getBeacon_se());
				jo.put("uuid", data.get(i).getUuid());
				jo.put("major", data.get(i).getMajor());
				jo.put("minor", data.get(i).getMinor());
				
				ja.put(i, jo);
			}
			
			cordova.getActivity().getApplicationContext();
	   	    JSONObject locationJo = new JSONObject();
	   	    
	   	    JSONObject result = new JSONObject();
	   	    
			result.put("beconList", ja);
			result.put("location", locationJo);

			callbackContext.success(result);
			

		}else if ("setServiceStatus".equals(action)) {

			// Only "start" and "stop" are handled, and any other value sends no callback. The
			// serviceStatus flag set here is what getServiceStatus reports.
			if(args.getString(0).equals("start")){

				cordova.getActivity().startService(service);
				
				callbackContext.success("success start service");
				BeaconService.serviceStatus = true;
				
			}else if(args.getString(0).equals("stop")){
				
				cordova.getActivity().stopService(service);
				callbackContext.success("success stop service");
				BeaconService.serviceStatus = false;
				
			}

		}else if ("exitApp".equals(action)) {
			// Ends the whole process at once, so no callback is sent.
			System.exit(0);

		}else if ("setNotiOff".equals(action)) {

			// Stores the boolean argument under BEACON_NOTI_B, and both branches answer "success".
			if (args.getBoolean(0)) {
				UtilPreference.set(cordova.getActivity(),
						UtilPreference.PreferenceType.BEACON_NOTI_B, true);
				callbackContext.success("success");
			} else {
				UtilPreference.set(cordova.getActivity(),
						UtilPreference.PreferenceType.BEACON_NOTI_B, false);
				callbackContext.success("success");
			}

		}else if ("getLocationStatusBc".equals(action)) {

			// Below API 23, or when fine location is already granted, nothing happens and no
			// callback is sent. Otherwise the outcome is handled only in
			// onRequestPermissionResult.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (ContextCompat
						.checkSelfPermission(cordova.getActivity(),
								Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					requestPermission(REQUEST_LOCATION);
					}}

		}else if ("getGpsStatusBc".equals(action)) {

			// Only the GPS provider is checked. When it is off, a short toast asks the user to
			// turn it on, and the caller still gets "GPS:true" or "GPS:false".
			LocationManager manager = (LocationManager) cordova.getActivity()
					.getSystemService(Context.LOCATION_SERVICE);
			boolean isGPSEnabled = manager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if (!isGPSEnabled) {
				Toast.makeText(
						cordova.getContext(),
						"위치(GPS) 활성화가 필요합니다. \n"
								+ "설정 후 다시 시도해주세요.", Toast.LENGTH_SHORT).show();
			}
			callbackContext.success("GPS:" + isGPSEnabled);

		}else if ("setGpsStatusBc".equals(action)) {

			// Runs only on API 28 and above. It offers a dialog whose positive button opens the
			// system location settings, and it sends no callback in any case.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			LocationManager manager = (LocationManager) cordova.getActivity()
					.getSystemService(Context.LOCATION_SERVICE);
			boolean isGPSEnabled = manager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
				if (!isGPSEnabled) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							cordova.getActivity());
					builder.setTitle(R.string.app_name);
					builder.setMessage("비콘정보를 인식하기 위해 위치(GPS) 활성화가 필요합니다. \n"
							+ "설정으로 이동하여 사용으로 설정해주세요.");
					builder.setPositiveButton("설정",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
						Intent intent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						cordova.getActivity().startActivity(intent);
					}
							});
					builder.setNegativeButton("취소",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
						}
					});
					builder.show();
				}
			}

		}else if ("getServiceStatus".equals(action)) {

			// Reports the flag that setServiceStatus and a granted location request set.
			callbackContext.success((BeaconService.serviceStatus) ? "true"
					: "false");

		}
				
		else if ("getBluetoothPermission".equals(action)) {
			// Answers "Y" below API 31 or when BLUETOOTH_SCAN is already granted. "N" means a
			// request has just started, and its outcome arrives in onRequestPermissionResult.
			String flag = "Y";
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				if (ContextCompat
						.checkSelfPermission(cordova.getActivity(),
								Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
					requestPermission(REQUEST_BLUETOOTH);
					flag = "N";
				}
			}
			callbackContext.success(flag);

		}else {
			// Unknown actions return false, so Cordova reports an invalid action.
			return false;
		}

		return true;
	}

	@Override
	public void onRequestPermissionResult(int requestCode,
			String[] permissions, int[] grantResults) {

		// Only the first result is read, and it belongs to ACCESS_FINE_LOCATION because
		// permissionLo lists it first. A denial with no rationale to show, as after the user chose
		// not to be asked again, opens the settings dialog. A denial with a rationale only shows a
		// toast, and a grant starts BeaconService and sets its status flag.
		if (requestCode == REQUEST_LOCATION) {

			if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
				if (!ActivityCompat
						.shouldShowRequestPermissionRationale(
								cordova.getActivity(),
								Manifest.permission.ACCESS_FINE_LOCATION)) {
					appSetting("비콘 인식을 위해 권한이 필요합니다.\n권한 > 위치를 허용해주세요.",
							requestCode);
				} else {
					Toast.makeText(cordova.getContext(),
							"비콘 인식을 위해 위치 권한이 필요합니다.", Toast.LENGTH_SHORT)
							.show();
				}

			} else {

				cordova.getActivity().startService(service);

				BeaconService.serviceStatus = true;
			}

		} else if (requestCode == REQUEST_BLUETOOTH) {

			// This flow checks BLUETOOTH_SCAN again instead of reading grantResults. When a
			// rationale should be shown, a toast appears; otherwise the settings dialog opens. A
			// grant does nothing further here.
			if (ContextCompat
					.checkSelfPermission(cordova.getActivity(),
							Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
				if (ActivityCompat.shouldShowRequestPermissionRationale(
						cordova.getActivity(),
						Manifest.permission.BLUETOOTH_SCAN)) {
					Toast.makeText(cordova.getContext(),
							"비콘 인식을 위해 근처기기 권한이 필요합니다.", Toast.LENGTH_SHORT)
							.show();
				} else {
					appSetting("비콘 인식을 위해 권한이 필요합니다.\n권한 > 근처기기를 허용해주세요.",
							requestCode);
				}

			}

		}
	}

	/**
	 * Opens the details screen for the fixed package "kr.go.velmerel.app". req is passed on so the
	 * settings result comes back to this plugin under the same request code.
	 */
	private void appSetting(String msg, final int req) {

		AlertDialog.Builder builder = new AlertDialog.Builder(
				cordova.getActivity());
		builder.setTitle(R.string.app_name);
		builder.setMessage(msg);
		builder.setPositiveButton("설정",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						Intent i = new Intent(
								Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
								Uri.fromParts("package", "kr.go.velmerel.app", null));
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						cordova.startActivityForResult(CordovaBeaconPlugin.this, i, req);
						dialog.dismiss();
					}
				});
		builder.setNegativeButton("취소",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		builder.create().show();
	}

	/**
	 * Location permissions are requested on any API level. The Bluetooth group is requested only
	 * on API 31 and above, so below that a REQUEST_BLUETOOTH call does nothing.
	 */
	private void requestPermission(int req) {
		if (req == REQUEST_LOCATION) {
			PermissionHelper.requestPermissions(CordovaBeaconPlugin.this, req,
					permissionLo);
		} else if (req == REQUEST_BLUETOOTH) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				PermissionHelper.requestPermissions(
						CordovaBeaconPlugin.this, req, permissionsBl);
			}
		}
	}

	final HostnameVerifier trustAllHostnameVerifier = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	};
}
