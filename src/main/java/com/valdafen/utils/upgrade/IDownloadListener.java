package com.valdafen.utils.upgrade;

/**
 * 进度改变监听接口
 */
public interface IDownloadListener {
    /**
     * 下载百分比改变时
     * 
     * @param percentage
     */
    public void onDownloadSizeChange(int percentage);

    /**
     * 发生错误时
     * 
     * @param errorCode
     */
    public void onDownloadException(int errorCode);
}
