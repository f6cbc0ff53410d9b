/*
 * Checks a server for a newer APK of this app and starts its download. checkVersion or getInfo
 * stores the server's JSON reply in mVersionString, and getVersionFormRemote parses it: it keeps
 * the first apkList entry in apkJson and its "url" in mUpgradeURL, and returns its "ver". update
 * passes mUpgradeURL, the local path and the file name to an UpgradeTask on a new thread, and
 * stopDownload sets that task's stop flag. One of the two version calls must therefore run before
 * update and before the getters that read size, change log and "vershow".
 */
package com.valdafen.utils.upgrade.impl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.valdafen.utils.upgrade.IApkUpgrade;
import com.valdafen.utils.upgrade.IDownloadListener;
import com.valdafen.utils.upgrade.UpgradeServerConstants;
import com.valdafen.utils.upgrade.manager.UpgradeServerManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApkUpgradeImpl implements IApkUpgrade {
	
	/**
	 * the application's context.
	 */
	private Context mContext;
	/**
	 * the application's apk download path on Client PC/Phone.
	 */
	private String mLocalPath;
	/**
	 * file name of the downloading file.
	 */
	private String mApkName;
	/**
	 * the application's apk download URL on Server.
	 */
	private String mUpgradeURL;
	
	/**
	 * Task started by the last update call; stopDownload acts on it and nothing else.
	 */
	private UpgradeTask mUpgradeTask;
	
	/**
	 * Raw server reply; an empty reply skips all parsing.
	 */
	private String mVersionString;
	private String mApkVersionCode;
	private String bbNumber;
	private boolean isDebug=false;
	
	/**
	 * Pairs with checkVersion, which queries by this app's package name; mApkVersionCode stays
	 * null.
	 */
	public ApkUpgradeImpl(Context context, String localPath, String apkName,String bbNumber) {
		this.mContext = context;
		this.mLocalPath = localPath;
		this.mApkName = apkName;
		this.bbNumber = bbNumber;
	}
	
	/**
	 * Pairs with getInfo, which queries by apkName and apkVersionCode.
	 */
	public ApkUpgradeImpl(Context context, String localPath, String apkName,String apkVersionCode,String bbNumber) {
		this.mContext = context;
		this.mLocalPath = localPath;
		this.mApkName = apkName;
		this.mApkVersionCode = apkVersionCode;
		this.bbNumber = bbNumber;
	}
	
	/**
	 * 更新升级接口服务器地址
	 * @param host
	 */
	public void setServerUrl(String host){
		// A null host leaves the current server address unchanged.
		if(host != null){
			UpgradeServerConstants.setSERVER_URL(host);
		}
	}
	
	/**
	 * 是否开启debug模式
	 * @param b
	 */
	public void setDebug(boolean b){
		this.isDebug = b;
	}

	/**
	 * 获取版本号
	 */
	@Override
	public boolean checkVersion() {

		// This is -1 when the package is not found, so any higher remote version counts as newer.
		int oldVersion = getCurrentVersion();
		int newVersion = -1 ;
		mVersionString = UpgradeServerManager.getInfor(mContext
				.getPackageName(), bbNumber);
		if(!mVersionString.equals("")){
			String newVersionString = getVersionFormRemote();
			//对得到的版本号进行判读
			if(newVersionString != null && !newVersionString.equals("")){
				// "ver" is compared as an integer: installed 12 and remote "13" returns true,
				// remote "12" returns false. A non-numeric value throws NumberFormatException
				// here.
				newVersion = Integer.parseInt(newVersionString);
				if(oldVersion < newVersion){
					return true;
				}
			}
		}

		// Reached only when there is no upgrade; newVersion is still -1 if the reply was empty or
		// failed to parse.
		System.out.println("packageName=" + mContext.getPackageName()+"/bbNumber="+bbNumber+"/currentVersion=" + oldVersion
				+ "/publisherVersion=" + newVersion);
		
		return false;
	}
	
	public void getInfo() {
		// Compares nothing; it runs the parse only for its side effect of filling mUpgradeURL and
		// apkJson.
		mVersionString = UpgradeServerManager.getInfor(mApkName, mApkVersionCode, bbNumber);
		if(!mVersionString.equals("")){
			getVersionFormRemote();
		}
	}

	@Override
	public void update(IDownloadListener downloadListener) {
		
		// The flag is static and shared with every UpgradeTask, so a call made while a download
		// runs is silently ignored. It is set before the thread starts so that two quick calls
		// cannot start two tasks.
		if (!UpgradeTask.mIsDownloading) {
			mUpgradeTask = new UpgradeTask(this.mContext, this.mUpgradeURL,
					this.mLocalPath, downloadListener, mApkName);
			mUpgradeTask.setDebug(this.isDebug);
			UpgradeTask.mIsDownloading = true;
			new Thread(mUpgradeTask).start();
		}
		
	}

	@Override
	public void stopDownload() {
		// Does nothing before update. The task checks the flag between reads, so the partial file
		// stays on disk and the next update resumes from its length.
		if (mUpgradeTask != null) {
			mUpgradeTask.setIsStop(true);
		}
	}

	/**
	 * Get current Application's application Version
	 * 
	 * @return
	 */
	private int getCurrentVersion() {
		
		int versionCode = -1;
		PackageManager manager = mContext.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(mContext
					.getPackageName(), 0);
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return -1;
		}
		
		return versionCode;
	}
	
	public String getVersionFormRemote(){
		JSONObject responseJson;
		try {
			// Expected shape: {"err":0,"bd":{"apkList":[{...}]}}. A nonzero err, an empty list or
			// a missing key returns null, and only the first list entry is ever used.
			responseJson = new JSONObject(mVersionString);
			// 进行解析，拿到重要数据
			int err = responseJson.getInt("err");
			if (err != 0) {
				return null;
			}
			// 得到业务字段的内容
			JSONObject jsonObject = responseJson.getJSONObject("bd");
			JSONArray jsonArray = jsonObject.getJSONArray("apkList");
			if (jsonArray.length() > 0) {
				// Cached for the getters; set only once a non-empty list has parsed.
				apkJson = new JSONObject(jsonArray.get(0).toString());
				// 下载路径
				mUpgradeURL = apkJson.getString("url");
				//apk版本号
				String apkVersion = apkJson.getString("ver");
				return apkVersion;
			} else {
				return null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	private JSONObject apkJson = null ;
	/**
	 * Reads "size" from the cached entry, or parses mVersionString again when no entry was stored.
	 * Returns null on a nonzero err, an empty list or a missing key.
	 */
	public String getAPKsize(){
		try {
			if(apkJson != null){
				return apkJson.getString("size");
			}else{
				JSONObject responseJson = new JSONObject(mVersionString);
				// 进行解析，拿到重要数据
				int err = responseJson.getInt("err");
				if (err != 0) {
					return null;
				}
				// 得到业务字段的内容
				JSONObject jsonObject = responseJson.getJSONObject("bd");
				JSONArray jsonArray = jsonObject.getJSONArray("apkList");
				if (jsonArray.length() > 0) {
					JSONObject firstApkJson = new JSONObject(jsonArray.get(0).toString());
					return firstApkJson.getString("size");
				}else{
					return null;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Same lookup as getAPKsize, for the "verdes" field.
	 */
	public String getUpdateLog(){
		try {
			if(apkJson != null){
				return apkJson.getString("verdes");
			}else{
				JSONObject responseJson = new JSONObject(mVersionString);
				// 进行解析，拿到重要数据
				int err = responseJson.getInt("err");
				if (err != 0) {
					return null;
				}
				// 得到业务字段的内容
				JSONObject jsonObject = responseJson.getJSONObject("bd");
				JSONArray jsonArray = jsonObject.getJSONArray("apkList");
				if (jsonArray.length() > 0) {
					JSONObject firstApkJson = new JSONObject(jsonArray.get(0).toString());
					return firstApkJson.getString("verdes");
				}else{
					return null;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same lookup for "vershow", which is separate from the integer "ver" that checkVersion
	 * compares.
	 */
	public String getAPKVersion(){
		try {
			if(apkJson != null){
				return apkJson.getString("vershow");
			}else{
				JSONObject responseJson = new JSONObject(mVersionString);
				// 进行解析，拿到重要数据
				int err = responseJson.getInt("err");
				if (err != 0) {
					return null;
				}
				// 得到业务字段的内容
				JSONObject jsonObject = responseJson.getJSONObject("bd");
				JSONArray jsonArray = jsonObject.getJSONArray("apkList");
				if (jsonArray.length() > 0) {
					JSONObject firstApkJson = new JSONObject(jsonArray.get(0).toString());
					return firstApkJson.getString("vershow");
				}else{
					return null;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}
