package com.valdafen.utils.upgrade;

/**
 * 网络状态改变监听者接口
 * 
 * 
 */
public interface INetStatusChangeListener {
    /**
     * 网络状态改变时
     * 
     * @param isConnected
     */
    public void onNetStatusChange(boolean isConnected);
}
