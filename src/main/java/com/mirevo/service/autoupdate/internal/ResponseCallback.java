package com.mirevo.service.autoupdate.internal;

import com.mirevo.service.autoupdate.Version;

/**
 * 处理结果反馈，分为发现新版本以及无新版本
 */
public interface ResponseCallback {
	/**
	 * 发现新版本
	 * 
	 * @param entity
	 *            新版本对象
	 */
	public void onFoundLatestVersion(final Version entity);

	/**
	 * 当前是最新版本，或者服务端没有配置新版本时调用
	 */
	public void onCurrentIsLatest();
}
