/*
 * POSTs a JSON log object to a URL in a background task and reports the HTTP status, plus the
 * code, message and responseDate fields parsed from a 200 reply. doInBackground fills those three
 * fields on the worker thread. The final onPostExecute then passes them, with the status, to the
 * overridable four-argument hook on the UI thread.
 */
package kr.go.velmerel.app.android.plugins.ackon;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class PostBeconatend extends AsyncTask<Void, Void, Integer> {
	private final String url;
	private final JSONObject log;

	private String code;
	private String message;
	private String responseDate;

	public PostBeconatend(String url, JSONObject log) {
		this.url = url;
		this.log = log;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		// Returns a null Integer, so the hook's resultCode can be null as well as -1 or an HTTP
		// status.
		if(log == null || TextUtils.isEmpty(url)) {
			return null;
		}

		HttpURLConnection con = null;
		PrintWriter out = null;
		BufferedReader br = null;
		// -1 remains if an exception occurs before a status is read, for example when the
		// connection fails.
		int resCode = -1;
		try {
			URL u = new URL(url);
			if(url.startsWith("https")) {
				con = (HttpsURLConnection) u.openConnection();
			} else {
				con = (HttpURLConnection) u.openConnection();
			}
			con.setRequestMethod("POST");
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/json;charset=utf-8");
			con.connect();
			// The body is log.toString(). Flushing sends it before getResponseCode completes the
			// exchange.
			out = new PrintWriter(new OutputStreamWriter(con.getOutputStream()));
			out.write(log.toString());
			out.flush();
			// Any status is returned, but only 200 reads the body. A 500, for example, yields 500
			// with all three response fields null.
			resCode = con.getResponseCode();

			if(con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				try {
					br = new BufferedReader(new InputStreamReader(con.getInputStream()));
					String line;
					StringBuffer sbuf = new StringBuffer();
					while( (line = br.readLine()) != null ) {
						sbuf.append(line);
					}
					JSONObject result = new JSONObject(sbuf.toString());
					// The reply must be a flat object with "code", "message" and "responseDate".
					// Fields are assigned in that order.
					code = result.isNull("code") ? null : result.getString("code");
					message = result.isNull("message") ? null : result.getString("message");
					responseDate = result.isNull("responseDate") ? null : result.getString("responseDate");
				} catch (Exception e) {
					// response fields stay as far as they were parsed
				} finally {
					if(br != null) {
						br.close();
					}
				}
			}
		} catch(MalformedURLException e) {
			e.printStackTrace();
		} catch(IOException e) {
			e.printStackTrace();
		} finally {
			// The writer is closed before disconnecting, on every path.
			if(out != null) {
				out.close();
			}
			if(con != null) {
				con.disconnect();
			}
		}
		// After an IOException thrown once the status was read, such as from br.close, resCode
		// still holds that status.
		return resCode;
	}

	@Override
	protected final void onPostExecute(Integer result) {
		super.onPostExecute(result);
		// Called on every outcome, with whatever fields were parsed.
		onPostExecute(result, code, message, responseDate);
	}

	public void onPostExecute(Integer resultCode, String code, String message, String responseDate) {

	}

}
