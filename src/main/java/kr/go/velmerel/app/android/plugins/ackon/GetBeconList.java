/*
 * Fetches beacon definitions for a login ID, member type and main customer id from an HTTP(S)
 * endpoint, turns each entry of the JSON "resultList" into a TracseAckon carrying its position,
 * identifiers and course schedule fields, and returns them as Ackon objects. doInBackground builds
 * the list on the worker thread. The final onPostExecute then forwards it on the UI thread to the
 * overridable two-argument hook, whatever the outcome.
 */
package kr.go.velmerel.app.android.plugins.ackon;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import kr.co.bellario.ackon.Ackon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetBeconList extends AsyncTask<Void, Void, List<Ackon>> {

	private final String url;
	private final String loginId;
	private final String mberSe;
	private final String mainCstmrId;

	private String trnee_cstmr_id;

	public GetBeconList(String url, String loginId, String mberSe, String mainCstmrId) {
		this.url = url;
		this.loginId = loginId;
		this.mberSe = mberSe;
		this.mainCstmrId = mainCstmrId;
	}

	@Override
	protected List<Ackon> doInBackground(Void... params) {
		// An empty or null url returns null with no request made, and the hook is still called
		// with null.
		if(TextUtils.isEmpty(url)) {
			return null;
		}
		
		HttpURLConnection con = null;
		try {
			// All three query values are UTF-8 encoded and appended to the base url as given.
			String fullUrl = url + "?id=" + URLEncoder.encode(loginId, "UTF-8") + "&mberSe=" + URLEncoder.encode(mberSe, "UTF-8") + "&mainCstmrId=" + URLEncoder.encode(mainCstmrId, "UTF-8");
			URL u = new URL(fullUrl);
			if(fullUrl.startsWith("https")) {
				con = (HttpsURLConnection) u.openConnection();
			} else {
				con = (HttpURLConnection) u.openConnection();
			}
			// This only adds a header. No method or body is set, so the request stays a GET.
			con.setRequestProperty("Content-Type", "application/json");
			con.connect();
			int resCode = con.getResponseCode();
			if(resCode != HttpURLConnection.HTTP_OK) {
				return null;
			}

			// Same read loop as the attendance list: read errors are swallowed and the lines are
			// joined without separators.
			BufferedReader br = null;
			StringBuffer sbuf = new StringBuffer();
			try {
				br = new BufferedReader(new InputStreamReader(con.getInputStream()));
				String line;
				sbuf = new StringBuffer();
				while( (line = br.readLine()) != null ) {
					sbuf.append(line);
				}
			} catch (Exception e) {
				// parse whatever was read before the failure
			} finally {
				if(br != null) {
					br.close();
				}
			}
			sbuf.toString();
			// The expected shape is {"resultList":[...]} at the top level. Unlike the attendance
			// response, there is no result code to check.
			JSONObject result = new JSONObject(sbuf.toString());
			JSONArray datas = result.isNull("resultList") ? null : result.getJSONArray("resultList");
			if(datas == null) {
				return null;
			}
			int n = datas.length();
			List<Ackon> list = new ArrayList<Ackon>();
			JSONObject item;
			// Keys mix upper and lower case exactly as written, and isNull also covers missing
			// keys.
			for(int i=0; i<n; i++) {
				item = datas.getJSONObject(i);
				String uid = item.isNull("BECON_ID") ? null : item.get("BECON_ID").toString();
				String title = item.isNull("alias") ? null : item.get("alias").toString();
				String uuid = item.isNull("UUID") ? null : item.get("UUID").toString();
				// Absent numeric fields get default text, so the valueOf calls below receive
				// parseable strings: "0" for major, minor and delayTime, and "-1000.0" for both
				// coordinates.
				String major = item.isNull("MAJOR") ? "0" : item.get("MAJOR").toString();
				String minor = item.isNull("MINOR") ? "0" : item.get("MINOR").toString();
				String delayTime = item.isNull("delayTime") ? "0" : item.get("delayTime").toString();
				String latitude = item.isNull("latitude") ? "-1000.0" : item.get("latitude").toString();
				String longitude = item.isNull("longitude") ? "-1000.0" : item.get("longitude").toString();

				// Integer.valueOf and Long.valueOf throw NumberFormatException on text such as
				// "1.5" for MAJOR. That exception is none of the caught types, so it propagates
				// out of doInBackground.
				TracseAckon ackon = new TracseAckon(uid, title, uuid, Integer.valueOf(major), Integer.valueOf(minor), Double.valueOf(latitude), Double.valueOf(longitude), Long.valueOf(delayTime));
				// The schedule fields default to null here, where GetAtendList defaults most of
				// them to "0".
				ackon.setDataday(item.isNull("dataday") ? null : item.get("dataday").toString());
				ackon.setTracse_id(item.isNull("TRACSE_ID") ? null : item.get("TRACSE_ID").toString());
				ackon.setTracse_tme(item.isNull("TRACSE_TME") ? null : item.get("TRACSE_TME").toString());
				ackon.setAtend_sttus_cd(item.isNull("ATEND_STTUS_CD") ? null : item.get("ATEND_STTUS_CD").toString());
				ackon.setTraing_begin_time(item.isNull("TRAING_BEGIN_TIME") ? null : item.get("TRAING_BEGIN_TIME").toString());
				ackon.setTraing_end_time(item.isNull("TRAING_END_TIME") ? null : item.get("TRAING_END_TIME").toString());
				ackon.setTratme_begin_ntcn_begin(item.isNull("TRATME_BEGIN_NTCN_BEGIN") ? null : item.get("TRATME_BEGIN_NTCN_BEGIN").toString());
				ackon.setTratme_begin_ntcn_end(item.isNull("TRATME_BEGIN_NTCN_END") ? null : item.get("TRATME_BEGIN_NTCN_END").toString());
				ackon.setTratme_end_ntcn_begin(item.isNull("TRATME_END_NTCN_BEGIN") ? null : item.get("TRATME_END_NTCN_BEGIN").toString());
				ackon.setTratme_end_ntcn_end(item.isNull("TRATME_END_NTCN_END") ? null : item.get("TRATME_END_NTCN_END").toString());
				ackon.setGnot_ntcn(item.isNull("GNOT_NTCN") ? null : item.get("GNOT_NTCN").toString());
				ackon.setBeacon_se(item.isNull("BEACON_SE") ? null : item.get("BEACON_SE").toString());
				list.add(ackon);
			}
			list.toString();
			return list;
		} catch(MalformedURLException e) {
			e.printStackTrace();
		} catch(IOException e) {
			e.printStackTrace();
		} catch(JSONException e) {
			// a malformed response yields no list
		} finally {
			if(con != null) {
				con.disconnect();
			}
		}
		return null;
	}

	@Override
	protected final void onPostExecute(List<Ackon> result) {
		super.onPostExecute(result);
		// Unlike GetAtendList, this applies no filter. The hook gets null after any failure, so
		// overrides must handle a null list.
		onPostExecute(result, trnee_cstmr_id);
	}

	/**
	 * Empty default hook that runs on the UI thread.
	 */
	public void onPostExecute(List<Ackon> result, String trnee_cstmr_id) {

	}

}
