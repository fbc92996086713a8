package com.mirevo.service.autoupdate;

/**
 * 交给用户处理结果显示
 */
public interface Displayer {
	/**
	 * 当前版本已最新，使用此方法用于显示通知结果
	 */
	public void showIsLatestVersion();

	/**
	 * 查找到有新版本，使用此方法用于显示并准备升级。
	 * 
	 * @param responseInfo
	 *            服务端版本信息
	 */
	public void showFoundLatestVersion(Version responseInfo);
}
