package com.mirevo.service.autoupdate.internal;

/**
 * 版本对话框监听
 * 
 */
public interface VersionDialogListener {
	/**
	 * 更新新版本
	 * 
	 * @param forceUpdate
	 *            是否为最小版本
	 */
	public void doUpdate(boolean forceUpdate);

	/**
	 * 忽略新版本
	 */
	public void doIgnore();
}
