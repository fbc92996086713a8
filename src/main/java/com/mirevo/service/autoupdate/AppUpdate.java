package com.mirevo.service.autoupdate;

/**
 * Checks a server version description and installs updates. Results reach the UI through the
 * Displayer set by setCustomDisplayer.
 */
public interface AppUpdate {
	
	/**
	 * 检查最小版本号
	 * 
	 * @param url
	 *            ：服务端更新信息json位置
	 * @param parser
	 *            ：json转换实现类
	 */
	public abstract void checkAndUpdateDirectly(String url,
			ResponseParser parser);

	/**
	 * 仅检查服务端最新版本号
	 * 
	 * @param url
	 *            ：服务端更新信息json位置
	 * @param parser
	 *            ：json转换实现类
	 */
	public abstract void checkLatestVersion(String url, ResponseParser parser);

	/**
	 * 下载时升级
	 * 
	 * @param version
	 *            :服务端版本号
	 */
	public abstract void downloadAndInstall(Version version);
	
	/**
	 * 升级当前版本
	 */
	public abstract void downloadAndInstallCurrent();
	
	
	/**
	 * 返回最新版本
	 * @return
	 */
	public abstract Version getLatestVersion();

	/**
	 * 得到服务端信息之后，调用本类来显示
	 * 
	 * @param displayer
	 *            :Displayer接口定义了格式化显示的方法，用于包含更多个性化数据的扩展
	 */
	public abstract void setCustomDisplayer(Displayer displayer);

	public abstract void callOnPause();

	public abstract void callOnResume();

}
