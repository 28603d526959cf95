/*
 * Fetches a login ID's training course list from an HTTP(S) endpoint with a GET query, parses the
 * JSON reply into TracseItem objects and passes them, with a trainee customer id, to an
 * overridable hook. doInBackground runs on the worker thread and stores trnee_cstmr_id in a field,
 * and onPostExecute later reads it on the UI thread, so the field carries state between the two
 * phases. A failure anywhere returns null, and the hook is then not called.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAtendList extends AsyncTask<Void, Void, List<TracseItem>> {
	private final String loginId;
	private final String url;

	/**
	 * Assigned by doInBackground from the response. It stays null if parsing stops before the
	 * "code" check passes.
	 */
	private String trnee_cstmr_id;

	public GetAtendList(String url, String loginId) {
		this.url = url;
		this.loginId = loginId;
	}

	@Override
	protected List<TracseItem> doInBackground(Void... params) {

		// An empty or null url returns null before any network call, so the hook is skipped.
		if(TextUtils.isEmpty(url)) {
			return null;
		}
		
		HttpURLConnection con = null;
		try {
			// Only loginId is UTF-8 encoded. The base url is used as given, and the query always
			// starts with '?'.
			String fullUrl = url + "?loginId=" + URLEncoder.encode(loginId, "UTF-8");
			URL u = new URL(fullUrl);
			if(fullUrl.startsWith("https")) {
				con = (HttpsURLConnection) u.openConnection();
			} else {
				con = (HttpURLConnection) u.openConnection();
			}
			con.connect();
			int resCode = con.getResponseCode();
			// Any status other than 200 returns null before the body is read. The finally block
			// below still disconnects.
			if(resCode != HttpURLConnection.HTTP_OK) {
				return null;
			}

			BufferedReader br = null;
			StringBuffer sbuf = new StringBuffer();
			try {
				br = new BufferedReader(new InputStreamReader(con.getInputStream()));
				String line;
				sbuf = new StringBuffer();
				// readLine drops line breaks, so lines are joined directly, which JSON tolerates.
				// The reader uses the platform default charset.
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
			// The expected shape is {"result":{"code":"1","trnee_cstmr_id":...,"tracse":[...]}}.
			// An empty body makes this constructor throw JSONException, which ends in a null
			// return.
			JSONObject parent = new JSONObject(sbuf.toString());
			JSONObject result = parent.isNull("result") ? null : parent.getJSONObject("result");
			if(result == null) {
				return null;
			}
			String reCode = result.isNull("code") ? null : result.getString("code");
			if(!"1".equals(reCode)) {
				return null;
			}
			// This is set before the array check, but a missing "tracse" still returns null, so
			// the hook never sees it.
			trnee_cstmr_id = result.isNull("trnee_cstmr_id") ? null : result.getString("trnee_cstmr_id");
			JSONArray datas = result.isNull("tracse") ? null : result.getJSONArray("tracse");
			if(datas == null) {
				return null;
			}
			// An empty array gives an empty, non-null list, which still reaches the hook.
			int n = datas.length();
			List<TracseItem> list = new ArrayList<TracseItem>();
			JSONObject item;
			for(int i=0; i<n; i++) {
				item = datas.getJSONObject(i);
				// isNull is true for missing keys as well. Values go through toString, so a number
				// 3 arrives as "3". Id, time and date fields default to null, while status and
				// timing fields default to "0".
				String tracse_id = item.isNull("tracse_id") ? null : item.get("tracse_id").toString();
				String tracse_tme = item.isNull("tracse_tme") ? null : item.get("tracse_tme").toString();
				String atend_de = item.isNull("atend_de") ? null : item.get("atend_de").toString();
				String atend_sttus_cd = item.isNull("atend_sttus_cd") ? "0" : item.get("atend_sttus_cd").toString();
				String traing_begin_time = item.isNull("traing_begin_time") ? "0" : item.get("traing_begin_time").toString();
				String traing_end_time = item.isNull("traing_end_time") ? "0" : item.get("traing_end_time").toString();
				String tratme_begin_ntcn_end = item.isNull("tratme_begin_ntcn_end") ? "0" : item.get("tratme_begin_ntcn_end").toString();
				String tratme_begin_ntcn_begin = item.isNull("tratme_begin_ntcn_begin") ? "0" : item.get("tratme_begin_ntcn_begin").toString();
				String tratme_end_ntcn_begin = item.isNull("tratme_end_ntcn_begin") ? "0" : item.get("tratme_end_ntcn_begin").toString();
				String tratme_end_ntcn_end = item.isNull("tratme_end_ntcn_end") ? "0" : item.get("tratme_end_ntcn_end").toString();
				String gnot_ntcn = item.isNull("gnot_ntcn") ? "0" : item.get("gnot_ntcn").toString();
				String beacon_se = item.isNull("BEACON_SE") ? null : item.get("BEACON_SE").toString();

				// The arguments are positional and must follow the order of TracseItem's
				// constructor.
				TracseItem tracseItem = new TracseItem(tracse_id, tracse_tme, atend_de, atend_sttus_cd, traing_begin_time, traing_end_time,
						tratme_begin_ntcn_end, tratme_begin_ntcn_begin, tratme_end_ntcn_begin, tratme_end_ntcn_end, gnot_ntcn);
				list.add(tracseItem);
			}
			return list;
		} catch(MalformedURLException e) {
			e.printStackTrace();
		} catch(IOException e) {
			e.printStackTrace();
		} catch(JSONException e) {
			// a malformed response yields no list
		} finally {
			// Runs on every exit, including the early returns inside the try.
			if(con != null) {
				con.disconnect();
			}
		}
		return null;
	}

	@Override
	protected final void onPostExecute(List<TracseItem> result) {
		super.onPostExecute(result);
		// The hook runs only with a list and a non-empty customer id. For example, code "1" with a
		// tracse array but no trnee_cstmr_id is dropped.
		if(result != null && !TextUtils.isEmpty(trnee_cstmr_id)) {
			onPostExecute(trnee_cstmr_id, result);
		}
	}

	/**
	 * Empty by default and meant to be overridden. It runs on the UI thread, and because the
	 * one-argument version is final, this filtering always applies.
	 */
	public void onPostExecute(String trnee_cstmr_id, List<TracseItem> result) {

	}

}
