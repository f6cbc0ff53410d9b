/*
 * Builds JSON request bodies for an upgrade server, posts them over HTTP and returns the raw
 * response text. Each getInfor overload fills a JSONObject with an "ifid" request type, the device
 * SDK level and package details, then passes it with the id to getJsonString. That method sets a
 * Tcip header, writes the body, reads the reply line by line and prints and swallows any error, so
 * a failed call returns an empty or partial string.
 */
package com.valdafen.utils.upgrade.manager;

import android.util.Log;

import com.valdafen.utils.upgrade.UpgradeServerConstants;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeServerManager {
	private static final String TAG = "UpgradeServerManager";

	/** 获得请求的json数据 检索版本会使用. */
	public static String getInfor(String strPkg, String strGbizId) {

		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("ifid", "ApkDetail");
			jsonObj.put("tvos", android.os.Build.VERSION.SDK_INT);
			// The package travels as a one-element array, for example "a.b" gives
			// "pkgName":["a.b"].
			jsonObj.put("pkgName", array2Json(new String[] { strPkg }));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return getJsonString(jsonObj, strGbizId);

	}

	/** 获得请求的json数据 下载链接会使用. */
	public static String getInfor(String strPkg, String strApkVersionCode,
			String strGbizId) {

		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("ifid", "ApkVerDetail");
			jsonObj.put("tvos", android.os.Build.VERSION.SDK_INT);
			// apkList holds one object with the package name and version.
			jsonObj.put(
					"apkList",
					keyValue2Json("pkgName", strPkg, "ver",
							strApkVersionCode));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return getJsonString(jsonObj, strGbizId);

	}

	private static JSONArray array2Json(String[] strs) {
		JSONArray jsonArray;
		// Null input yields null; a null element throws NullPointerException, which the
		// JSONException handler does not catch.
		if (strs == null) {
			return null;
		}

		try {
			jsonArray = new JSONArray();
			for (int i = 0; i < strs.length; i++) {
				jsonArray.put(i, strs[i].toString());

			}

			return jsonArray;
		} catch (JSONException e) {

			e.printStackTrace();
		}
		return null;
	}

	/*
	 * 字符串转化为json
	 */
	private static JSONArray keyValue2Json(String namekey, String name,
			String valuekey, String value) {
		JSONArray sortArray = new JSONArray();
		JSONObject object = new JSONObject();
		try {
			object.put(namekey, name);
			// String.valueOf turns a null version into the text "null" instead of dropping the
			// key.
			object.put(valuekey, String.valueOf(value));

			sortArray.put(object);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sortArray;
	}



	private static String getJsonString(JSONObject jsonObj, String strGbizId) {

		URL url;
		HttpURLConnection conn = null;
		// Declared outside the try so the header can still be logged after a failure.
		StringBuffer sb = new StringBuffer("");
		StringBuffer urlresult = new StringBuffer();
		try {

			// Create a URL object holding our url
			url = new URL(UpgradeServerConstants.SERVER_URL);
			//建立连接
			conn = (HttpURLConnection) url.openConnection();
			//设置请求属性  
			conn.setRequestProperty("Content-Type",
					"text/json; charset=UTF-8");
			// Tcip header built from the id, server url, request body and timestamps
			sb.append(strGbizId).append("_");
			// Header layout is id_, then id+URL+body+time+time_, then time_, then
			// id+URL+body+literal+time; each currentTimeMillis call is read separately, so the
			// times can differ.
			sb.append(strGbizId).append(UpgradeServerConstants.SERVER_URL).append(jsonObj.toString())
					.append(System.currentTimeMillis()).append(System.currentTimeMillis()).append("_");
			sb.append(System.currentTimeMillis()).append("_");
			sb.append(strGbizId).append(UpgradeServerConstants.SERVER_URL).append(jsonObj.toString())
					.append("BQ00ADRD0000MB01").append(System.currentTimeMillis());
			conn.setRequestProperty("Tcip", sb.toString());
			// Must precede getOutputStream, which turns the request into a POST and opens the
			// connection.
			conn.setDoOutput(true);
			Writer out = new OutputStreamWriter(
					conn.getOutputStream(), "utf-8");
			out.write(jsonObj.toString());
			out.flush();
			out.close();

			  // Starts the query
			conn.connect();
			 InputStream content = conn.getInputStream();
			 BufferedReader in = new  BufferedReader (new InputStreamReader(content,"utf-8"));
			 String line = "";
			 // readLine drops line breaks, so the lines are joined with no separator.
			 while ((line = in .readLine()) != null) {
				 urlresult.append(line);
			 }
			 in.close();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Releases the connection on both success and failure.
			if (conn != null) {
				conn.disconnect();
			}
		}

		// Logged after the request whatever its outcome.
		Log.d(TAG, "GET Version Request URL:" + UpgradeServerConstants.SERVER_URL);
		Log.d(TAG, "GET Version header property:" + sb.toString());
		Log.d(TAG, "GET Version reqeust:" + jsonObj.toString());
		Log.d(TAG, "GET Version Response:" + urlresult.toString());

		return urlresult.toString();
	}
}
