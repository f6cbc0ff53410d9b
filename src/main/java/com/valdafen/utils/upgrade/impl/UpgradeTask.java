/*
 * Runnable that downloads the APK to mSaveFilePath/mApkName.apk and resumes from any partial file
 * already there. run first calls prepare, which creates the directory, measures the local file,
 * asks the server for the total size and chooses to stop, restart or resume. It then calls
 * download, which requests the remaining bytes with an HTTP Range header, appends them to the file
 * and reports whole percentages through IDownloadListener. The static mIsDownloading flag is
 * shared with ApkUpgradeImpl.update to allow one download at a time. mIsStop is written from
 * another thread to end the read loop. All listener callbacks run on the download thread.
 */
package com.valdafen.utils.upgrade.impl;

import android.content.Context;
import android.util.Log;

import com.valdafen.utils.upgrade.ErrorCode;
import com.valdafen.utils.upgrade.IDownloadListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;

public class UpgradeTask implements Runnable {

	private static final String TAG = "UpgradeTask";

	private boolean isDebug=false;
	public void setDebug(boolean b){
		this.isDebug = b;
	}
	
	/**
	 * apk downloading file's name.
	 */
	private String mApkName;
	/**
	 * download file saving path on device.(e.g. <b>/mnt/sdcard</b>)
	 */
	private String mSaveFilePath;
	/**
	 * upgrade path of the application's apk saving on application server.(e.g.<b>
	 * http://upgrade.example/app.apk</b>)
	 */
	private URL mActionurl;
	/**
	 * progress listener for the file downloading.
	 */
	private IDownloadListener mDPListener;
	/**
	 * local file download size.
	 */
	private long mLocalDownloadSize = 0;
	/**
	 * file's total size from server file.
	 */
	private long mTotalSize = 0;
	/**
	 * Local saving file.
	 */
	private File mLocalSaveFile;
	/**
	 * A flag to let the downloading task stop or not.
	 */
	private volatile boolean mIsStop = false;
	/**
	 * Downloaded percent of the file's total size.
	 */
	private int mPercent;

	/**
	 * Static, so it is shared by all tasks. It is cleared after a failed prepare or download, at
	 * the end of the read loop, and when the file is already complete.
	 */
	protected static boolean mIsDownloading = false;

	/**
	 * Creates an upgrade download task.
	 * 
	 * @param context
	 * @param upgradeURL
	 * @param localPath
	 * @param dpListener
	 */
	public UpgradeTask(Context context, String upgradeURL, String localPath,
			IDownloadListener dpListener, String apkName) {
		this.mDPListener = dpListener;
		mApkName = apkName;
		this.mSaveFilePath = localPath;
		try {
			// A malformed URL throws RuntimeException in the calling thread, before any download
			// thread starts.
			this.mActionurl = new URL(upgradeURL);
		} catch (MalformedURLException e) {
			throw new RuntimeException("upgradeURL error:" + upgradeURL);
		}
	}

	public void run() {
		// Short-circuit: download runs only if prepare returned true. prepare also returns false
		// when the file is already complete, after reporting 100.
		if (!this.prepare() || !this.download()) {
			mIsDownloading = false;
		}
	}

	public void setIsStop(boolean stopDownloadTask) {
		this.mIsStop = stopDownloadTask;
	}

	private boolean download() {
		try {

			// "rwd" writes every content update to storage at once, so the file length seen on a
			// later resume matches the bytes written. The seek moves to the end of the existing
			// partial data.
			RandomAccessFile threadfile = new RandomAccessFile(mLocalSaveFile,
					"rwd");
			threadfile.seek(mLocalDownloadSize);
			// The Range header starts at the local size, so the server sends only the missing
			// bytes.
			HttpURLConnection httpConnection = this
					.buildDownloadConnection(mLocalDownloadSize);

			InputStream serverSocketInputStream;
			try {
				serverSocketInputStream = httpConnection.getInputStream();
			} catch (IOException e) {
				// The file and connection are closed before rethrowing. The outer catches then
				// report SocketException as NET_EXCEPTION and other IOExceptions as IO_EXCEPTION.
				threadfile.close();
				httpConnection.disconnect();
				throw e;
			}

			byte[] buffer = new byte[1024];
			int offset = 0;
			int count = 0;
			// Number of 1024-byte reads per 1% of the total, used to pace progress callbacks. For
			// 5,120,000 bytes: 5,120,000 / 1024 / 100 = 50 reads. Below 102,400 bytes this is 0,
			// count never equals it, and only the final 100 is reported.
			int perUnit = (int) mTotalSize / 1024 / 100;
			try {
				// mIsStop is checked before each read; a stop keeps the partial file for a later
				// resume.
				while (!mIsStop
						&& (offset = serverSocketInputStream.read(buffer, 0,
								1024)) != -1) {
					mIsDownloading = true;
					threadfile.write(buffer, 0, offset);
					count++;
					if (count == perUnit && mLocalDownloadSize < mTotalSize) {
						// Uses the size before this chunk is added: 2,560,000 of 5,120,000 gives
						// 50.
						mPercent = (int) (mLocalDownloadSize * 100 / mTotalSize);
						if(isDebug){
							Log.d(TAG, "Downloaded Percent:::::::::::::::::"
								+ mPercent);
						}
						if (null != this.mDPListener) {
							this.mDPListener
									.onDownloadSizeChange(this.mPercent);
						}
						count = 0;
					}
					mLocalDownloadSize += offset;
				}
			} catch (IOException e) {
				Log.d(TAG, "Downloaded error::::::::::::::::::" + mPercent);
				if(isDebug){
					e.printStackTrace();
				}
				if (null != this.mDPListener) {
					this.mDPListener.onDownloadException(ErrorCode.IO_EXCEPTION);
				}
			} finally {
				// Runs on completion, stop and error alike, so resources are always released and
				// the flag always cleared.
				threadfile.close();
				serverSocketInputStream.close();
				httpConnection.disconnect();
				mIsDownloading = false;
			}

			// 100 is sent only when the byte count equals the server size. A stopped or short
			// download ends with no further callback.
			if (mLocalDownloadSize == this.mTotalSize
					&& null != this.mDPListener) {
				this.mDPListener.onDownloadSizeChange(100);
				if(isDebug){
					Log.d(TAG, "download finished.");
				}
				mIsDownloading = false;
			}

		} catch (MalformedURLException e) {
			if(isDebug){
				e.printStackTrace();
			}
			return false;
		} catch (SocketException e) {
			if(isDebug){
				e.printStackTrace();
			}
			if (null != this.mDPListener) {
				this.mDPListener.onDownloadException(ErrorCode.NET_EXCEPTION);
			}
			return false;
		} catch (IOException e) {
			if(isDebug){
				e.printStackTrace();
			}
			if (null != this.mDPListener) {
				this.mDPListener.onDownloadException(ErrorCode.IO_EXCEPTION);
			}
			return false;
		} catch (Throwable th) {
			if(isDebug){
				th.printStackTrace();
			}
			return false;
		}
		return true;
	}

	private boolean prepare() {
		File saveDownloadPathDir = new File(this.mSaveFilePath);
		
		/**
		 * 1.check the file dir exist and able to write.
		 */
		if (!(saveDownloadPathDir.exists() || saveDownloadPathDir
				.isDirectory())) {
			saveDownloadPathDir.mkdir();
			if (!saveDownloadPathDir.canWrite()) {
				return false;
			}
		}

		/**
		 * 2.check local file for temporary local file saving.
		 */
		mLocalDownloadSize = this.getLocalDownloadSize(saveDownloadPathDir);

		/**
		 * 3.get download file's total size.
		 */
		try {
			// An IOException while probing the size returns false with no callback.
			this.mTotalSize = this.getFileSizeFromServer();
		} catch (IOException e) {
			return false;
		}
		if(isDebug){
			Log.d(TAG, "totalSize ++ " + mTotalSize);
		}
		
		/**
		 * 4.call DownloadListener to update client UI thread.
		 */
		if (this.mTotalSize < 0) {
			if (null != this.mDPListener) {
				this.mDPListener.onDownloadException(ErrorCode.DOWNLOAD_EXCEPTION);
			}
			return false;
		}

		// The file is already complete: report 100 and return false so that no request is made.
		if (mLocalDownloadSize == this.mTotalSize) {
			mIsDownloading = false;
			if (null != this.mDPListener) {
				this.mDPListener.onDownloadSizeChange(100);
			}
			return false;
		} else if (mLocalDownloadSize > this.mTotalSize) {
			if (!this.mLocalSaveFile.delete()) {
				/**
				 * online file is corrupting.
				 */
				if (null != this.mDPListener) {
					this.mDPListener.onDownloadException(ErrorCode.DOWNLOAD_EXCEPTION);
				}
				return false;
			}
			// the stale local file is gone, so download from the start
			mLocalDownloadSize = 0;
		} else {
			// When resuming, the current percentage is reported before any bytes arrive.
			this.mPercent = this.getPercent();
			if (null != this.mDPListener) {
				this.mDPListener.onDownloadSizeChange(this.mPercent);
			}
		}
		
		return true;
	}

	/**
	 * create HttpURLConnection.
	 * @param rangeSize
	 * @return
	 * @throws IOException
	 */
	private HttpURLConnection buildDownloadConnection(long rangeSize)
			throws IOException {
		HttpURLConnection httpConnection = (HttpURLConnection) this.mActionurl
				.openConnection();
		httpConnection
				.setRequestProperty("Accept",
						"image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
		httpConnection.setRequestProperty("Accept-Language", "zh-CN");
		httpConnection.setRequestProperty("Referer", this.mActionurl
				.toString());
		httpConnection.setRequestProperty("Charset", "UTF-8");
		// Open-ended range, for example "bytes=4096-", asks for everything from that offset to the
		// end.
		httpConnection.setRequestProperty("Range", "bytes=" + rangeSize + "-");
		return httpConnection;
	}

	/**
	 * get the local download file path.
	 * @param downFile
	 * @return
	 */
	private long getLocalDownloadSize(File downFile) {
		long downloadedSize = 0L;

		// Side effect: sets mLocalSaveFile, which download writes to and prepare deletes. The
		// fixed name means the same apkName always resumes the same partial file.
		this.mLocalSaveFile = new File(this.mSaveFilePath, this.mApkName + ".apk");
		if (this.mLocalSaveFile.exists()) {
			downloadedSize = this.mLocalSaveFile.length();
		} else {
			downloadedSize = 0;
		}
		return downloadedSize;
	}

	/**
	 * get download percent.
	 * @return
	 */
	private int getPercent() {
		int percent = 0;
		// Returns 0 when the total is 0, which also avoids dividing by zero.
		if (mLocalDownloadSize == 0 || mTotalSize == 0) {
			return 0;
		} else {
			percent = (int) (mLocalDownloadSize * 100 / mTotalSize);
		}

		return percent;
	}
	
	/**
	 * get the download file's content size.
	 * @return
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	private long getFileSizeFromServer() throws MalformedURLException,
			IOException {
		int totalSize = 0;
		// The range starts at 0, so the reported length is the full file size; getContentLength
		// gives -1 when it is unknown.
		HttpURLConnection httpConnection = this.buildDownloadConnection(0);
		totalSize = httpConnection.getContentLength();
		httpConnection.disconnect();
		if (totalSize <= 0) {
			httpConnection = null;
			int reObtainCounter = 0;
			// Up to 10 retries with a 2-second pause after each, about 20 seconds plus connection
			// time. These retry connections carry none of the request headers, and an interrupt is
			// ignored so the loop continues.
			while (totalSize <= 0 && reObtainCounter < 10) {
				reObtainCounter++;
				httpConnection = (HttpURLConnection) this.mActionurl
						.openConnection();
				totalSize = httpConnection.getContentLength();
				httpConnection.disconnect();
				httpConnection = null;
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					//do nothing
				}
				if(isDebug){
					Log.d(TAG, "try to obtain total size of file,repeate counter:::::"+reObtainCounter);	
				}
			}
		}
		// May still be zero or negative after the retries; prepare's checks handle that result.
		return totalSize;
	}
}
