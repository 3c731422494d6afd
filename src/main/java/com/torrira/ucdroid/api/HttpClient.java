/*
 * Runs blocking HTTP GET requests through HttpURLConnection and returns a Response that holds the
 * status code and a body, either as text or as a parsed JSONObject. It also offers a HEAD-based
 * reachability check and a connectivity check. An optional RequestConfigurer is called before
 * connect() and again after the body is read, on the same connection. IOExceptions are swallowed,
 * so callers detect failure through the returned status and a null body rather than through
 * exceptions.
 */
package com.torrira.ucdroid.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * APIの呼び出しクラスです。
 */
public class HttpClient {

	/**
	 * HTTPクライアントで発生したコールバックを実装するためのインタフェース。
	 */
	public interface RequestConfigurer {
		/**
		 * HTTP接続確立前の処理を行います。
		 * @param con HTTP接続
		 */
		void onBeforeConnect(HttpURLConnection con);

		/**
		 * HTTP接続切断直前の処理を行います。
		 * @param con HTTP接続
		 */
		void onAfterConnect(HttpURLConnection con);

	}

	/**
	 * HTTPクライアントの取得結果を保持するクラスです。
	 */
	public static class Response {
		/**
		 * Stays -1 when an IOException occurs before a response code is read, for example when the
		 * host cannot be reached.
		 */
		private int statusCode = -1;
		/**
		 * Holds a String from fetchText or a JSONObject from fetchJson, so each getter returns
		 * null when the body is of the other kind or absent.
		 */
		private Object body = null;

		private Response() {
		}

		/**
		 * HTTPステータスコードを返します。
		 * @return ステータスコード
		 */
		public int getStatusCode() {
			return statusCode;
		}

		/**
		 * HTTPレスポンスのJSONオブジェクト表現を返します。
		 * @return JSONオブジェクト
		 */
		public JSONObject getJsonBody() {
			return (this.body instanceof JSONObject) ? (JSONObject) this.body : null;
		}

		/**
		 * HTTPレスポンスの文字列表現を返します。
		 * @return 文字列
		 */
		public String getTextBody() {
			return (this.body instanceof String) ? (String) this.body : null;
		}
	}

	/**
	 * テキストを取得します。
	 * @param url URL
	 * @return HTTPレスポンス
	 */
	public static Response fetchText(String url) {
		return fetchText(url, null);
	}

	/**
	 * テキストを取得します。
	 * @param url URL
	 * @param configurer ヘッダを設定するなどの追加処理を行うコンフィギュアラ
	 * @return HTTPレスポンス
	 */
	public static Response fetchText(String url, RequestConfigurer configurer) {
		HttpURLConnection con = null;
		BufferedReader reader = null;

		Response response = new Response();
		try {
			con = (HttpURLConnection) new URL(url).openConnection();

			if (configurer != null) {
				configurer.onBeforeConnect(con);
			}

			con.connect();
			// The body is read only for 200; any other status leaves the body null, so callers
			// must check the status before using the body.
			response.statusCode = con.getResponseCode();

			if (response.statusCode == HttpURLConnection.HTTP_OK) {
				reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8")); //$NON-NLS-1$
				StringBuilder sb = new StringBuilder();

				String line;
				// readLine strips line terminators and each line gets '\n' back, so "a\r\nb"
				// becomes "a\nb\n", and a non-empty body always ends with a newline.
				while ((line = reader.readLine()) != null) {
					sb.append(line);
					sb.append('\n');
				}
				response.body = sb.toString();
			}

			if (configurer != null) {
				// Reached only when no IOException was thrown, so onAfterConnect is skipped for
				// failed requests while the connection is still open for reading headers.
				configurer.onAfterConnect(con);
			}
		} catch (IOException e) {
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
				if (con != null) {
					con.disconnect();
				}
			} catch (IOException e) {
			}
		}

		return response;
	}

	/**
	 * JSONオブジェクトを取得します。
	 * @param url URL
	 * @return HTTPレスポンス
	 */
	public static Response fetchJson(Uri url) {
		return fetchJson(url.toString(), null);
	}

	/**
	 * JSONオブジェクトを取得します。
	 * @param url URL
	 * @param configurer ヘッダを設定するなどの追加処理を行うコンフィギュアラ
	 * @return HTTPレスポンス
	 */
	public static Response fetchJson(Uri url, RequestConfigurer configurer) {
		return fetchJson(url.toString(), configurer);
	}

	/**
	 * JSONオブジェクトを取得します。
	 * @param url URL
	 * @return HTTPレスポンス
	 */
	public static Response fetchJson(String url) {
		return fetchJson(url, null);
	}

	/**
	 * JSONオブジェクトを取得します。
	 * @param url URL
	 * @param configurer ヘッダを設定するなどの追加処理を行うコンフィギュアラ
	 * @return HTTPレスポンス
	 */
	public static Response fetchJson(String url, RequestConfigurer configurer) {
		HttpURLConnection con = null;
		BufferedReader reader = null;

		Response response = new Response();
		try {
			con = (HttpURLConnection) new URL(url).openConnection();

			if (configurer != null) {
				configurer.onBeforeConnect(con);
			}

			con.connect();
			response.statusCode = con.getResponseCode();

			if (response.statusCode == HttpURLConnection.HTTP_OK) {
				reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8")); //$NON-NLS-1$
				StringBuilder sb = new StringBuilder();

				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
					sb.append('\n');
				}
				try {
					// An unparseable body leaves the body null while the status stays 200, so a
					// 200 with a null JSON body means the content was not valid JSON.
					response.body = new JSONObject(sb.toString());
				} catch (JSONException e) {
					response.body = null;
				}
			}

			if (configurer != null) {
				configurer.onAfterConnect(con);
			}
		} catch (IOException e) {
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
				if (con != null) {
					con.disconnect();
				}
			} catch (IOException e) {
			}
		}

		return response;
	}

	/**
	 * URLが到達可能かどうかをテストします。
	 * @param url URL
	 * @return 到達可能ならばtrue
	 */
	public static boolean isReachable(String url) {
		HttpURLConnection con = null;

		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			// HEAD fetches headers only; any status other than 200, and any IOException, counts as
			// unreachable.
			con.setRequestMethod("HEAD"); //$NON-NLS-1$
			con.connect();
			return (con.getResponseCode() == HttpURLConnection.HTTP_OK);

		} catch (IOException e) {
			return false;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}

	/**
	 * ネットワーク接続状況をテストします。
	 * @param context コンテキスト
	 * @return 接続中ならばtrue
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no default network, which is reported as
		// not connected.
		if (connManager.getActiveNetworkInfo() != null) {
			return connManager.getActiveNetworkInfo().isConnected();
		} else {
			return false;
		}
	}
}
