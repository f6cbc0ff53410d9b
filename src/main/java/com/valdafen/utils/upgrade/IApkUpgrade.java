/*
 * checkVersion decides whether the demo offers an update, and update reports progress to the given
 * listener.
 */
package com.valdafen.utils.upgrade;

public interface IApkUpgrade {
    /**
     * 检测版本
     * 
     */
    public boolean checkVersion();

    /**
     * 更新
     * 
     * @param listener
     */
    public void update(IDownloadListener listener);

    /**
     * 停止下载
     * 
     */
    public void stopDownload();
}
