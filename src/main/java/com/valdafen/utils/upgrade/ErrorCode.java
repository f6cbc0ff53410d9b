/*
 * Integer codes that DownloadListener.onDownloadException switches on to pick a message.
 */
package com.valdafen.utils.upgrade;

/**
 * 错误类型
 * 
 * 
 */
public class ErrorCode {
	public static final int NET_EXCEPTION = 1;
	public static final int IO_EXCEPTION = 2;
	public static final int DOWNLOAD_EXCEPTION = 3;
}
