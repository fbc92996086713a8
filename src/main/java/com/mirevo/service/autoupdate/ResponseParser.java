package com.mirevo.service.autoupdate;

/**
 * Turns the raw server response text into a Version object.
 */
public interface ResponseParser {
	/**
	 * 分析服务端响应，生成版本对象。
	 * 
	 * @param response
	 *            服务端响应信息
	 * @return 分析后生成的版本对象
	 */
	public Version parser(String response);
}
