/*
 * Runs one HTTP request on a background thread and reports the outcome to a BaseHttpCallback.
 * Execution takes three strings: the method, a path appended to baseUrl, and a JSON body or, for
 * GET, a JSON object that becomes a query string. onPreExecute first sends onStatus with the tag.
 * doInBackground then records responseCode, and onPostExecute chooses onFailure or onResponse from
 * it. The cancelled flag stops the retry loops and silences the final callback; it is set on
 * cancellation or by a non-SSL IOException.
 */
package app.countdown;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.alert.LogFacade;
import app.prefs.PreferenceStore;

import com.landavik.utils.AlertConstants;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to consume Connect HTTP service data asynchronously
 *
 * @see android.os.AsyncTask
 */
public class AsynchronousHttpService extends AsyncTask<String, Void, String> {
	private int taskId;
	private String tag;
	BaseHttpCallback listener;
	private boolean cancelled = false;
	/**
	 * Besides real HTTP status codes, holds 400 for a timeout or other failure and -1 for an SSL
	 * peer verification failure; onPostExecute branches on these values.
	 */
	private int responseCode;

	/**
	 * Static and reassigned by every constructor, so all instances share whichever base URL was
	 * read last.
	 */
	private static String baseUrl = "";

	final MediaType mediaType = MediaType.get("application/json; charset=utf-8");
	private final String encodedKey = "YyYzC4wwggLlGvAUBdmgnUG2FU+Nm2gzmh7AJcu+b4M=";
	private final String host = "server.example";


	/**
	 * Creates new webservice job
	 *
	 * @param taskId  Unique identification number of service job
	 * @param context context used to read the server settings
	 */
	public AsynchronousHttpService(int taskId, BaseHttpCallback callback, String tag, Context context) {
		listener = callback;
		this.taskId = taskId;
		this.tag = tag;
		PreferenceStore.getInt(context, "index_of_staging_server", 0);
		baseUrl =  AlertConstants.getBaseUrl(context);
	}

	@Override
	protected String doInBackground(String... params) {

		// Set by onCancelled or by an earlier IOException.
		if (cancelled)
			return null;

		// params must hold at least three entries, or indexing throws.
		String method = params[0];
		String url = params[1];
		String json = params[2];

		// Builds on the shared client so its settings carry over, but with a 60-second connect
		// timeout.
		OkHttpClient client = AppStateTracker.getSharedInstance().newBuilder()
				.connectTimeout(60000, TimeUnit.MILLISECONDS).build();

		if (method.equalsIgnoreCase("post")){
			// Loops until a response arrives: a timeout or an unexpected exception sets 400 and
			// tries again, while a non-SSL IOException sets cancelled and ends the loop.
			while (!cancelled && !isCancelled()) {
				try {
					RequestBody body = RequestBody.create(mediaType, json);
					Request request = new Request.Builder()
							.url(baseUrl + url)
							.post(body)
							.build();
					Response response = client.newCall(request).execute();
					responseCode = response.code();
					Log.d("testResponseCode", "doInBackground: " + responseCode);
					// The body is returned for every status, 4xx and 5xx included; onPostExecute
					// then decides from responseCode.
					return response.body().string();
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
					responseCode = 400;
				} catch (IOException e) {
					// Matched by simple class name, so any exception class with that name counts;
					// -1 later becomes an "SSL ERROR" failure.
					if (e.getClass().getSimpleName().equalsIgnoreCase("SSLPeerUnverifiedException")) {
						responseCode = -1;
						return null;
					}
					cancelled = true;
					responseCode = 400;
				} catch (Exception e) {
					responseCode = 400;
				}
			}
			return null;
		}else if(method.equalsIgnoreCase("get")){
			String getUrl = baseUrl+url;
			if(json != null){
				try {
					// For example {"a":"1","b":"2"} yields "?a=1&b=2". On malformed JSON or an
					// empty object the URL is sent without a query.
					JSONObject queryJson = new JSONObject(json);
					JSONArray keys = queryJson.names();
					JSONArray values = queryJson.toJSONArray(keys);
					String query = "?";
					// Keys and values are appended as they are, without URL encoding.
					for (int i = 0; keys != null && i < keys.length(); i++) {
						query += keys.getString(i) + "=";
						query += values.getString(i) + "&";
					}
					query = query.substring(0, query.length() - 1); // remove the last "&"
					getUrl += query;
				}catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// As in post, a non-SSL IOException sets cancelled, so the loop exits and no callback
			// fires.
			while (!cancelled && !isCancelled()) {
				try {
					Request request = new Request.Builder()
							.url(getUrl)
							.build();
					Response response = client.newCall(request).execute();
					responseCode = response.code();
					return response.body().string();
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
					responseCode = 400;
				} catch (IOException e) {
					if (e.getClass().getSimpleName().equalsIgnoreCase("SSLPeerUnverifiedException")) {
						responseCode = -1;
						return null;
					}
					cancelled = true;
					responseCode = 400;
				} catch (Exception e) {
					// Unlike the other branches, this leaves responseCode unchanged before
					// retrying.
					e.printStackTrace();
				}
			}
			return null;
		}else{
			// Any method other than post or get takes this branch, retrying on timeouts and other
			// exceptions; a non-SSL IOException ends it as in post.
			while (!cancelled && !isCancelled()) {
				try {
					RequestBody body = RequestBody.create(mediaType, json);
					Request request = new Request.Builder()
							.url(baseUrl + url)
							.put(body)
							.build();
					Response response = client.newCall(request).execute();
					responseCode = response.code();
					return response.body().string();
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
					responseCode = 400;
				} catch (IOException e) {
					if (e.getClass().getSimpleName().equalsIgnoreCase("SSLPeerUnverifiedException")) {
						responseCode = -1;
						return null;
					}
					cancelled = true;
					responseCode = 400;
				} catch (Exception e) {
					responseCode = 400;
				}
			}
			return null;
		}

	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		// Once cancelled, no callback runs, so the listener gets neither success nor failure.
		if (!isCancelled() && !cancelled) {
			// 400 covers both a real HTTP 400 and the failure marker set in doInBackground.
			if (responseCode == 400) {
				listener.onFailure(this.taskId, result);
				LogFacade.log("AsynchronousHttpService : onPostExecute :: OnError :: staskId= " + this.taskId + " result = " + result);
			} else if (responseCode == -1) {
				listener.onFailure(this.taskId, "SSL ERROR");
				LogFacade.log("AsynchronousHttpService : onPostExecute :: OnError :: staskId= " + this.taskId + " result = SSL verification failed");
			} else if (responseCode == 404) {
				listener.onFailure(this.taskId, result);
			} else {
				LogFacade.log("AsynchronousHttpService : onPostExecute :: OnDone :: staskId= " + this.taskId + " result = " + result);
				JSONObject jsonResult;

				// A non-empty body that is not valid JSON only prints the stack trace, so no
				// callback fires; a null or empty body gives onResponse a null object.
				if (result != null && result.length() > 0) {
					try {
						jsonResult = new JSONObject(result);
						listener.onResponse(this.taskId, jsonResult);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					listener.onResponse(this.taskId, null);
				}
			}
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// Makes the loops in doInBackground stop at their next check.
		cancelled = true;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Runs before doInBackground starts, so onStatus precedes any onResponse or onFailure.
		listener.onStatus(this.taskId, tag);
	}
}
