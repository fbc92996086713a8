/*
 * Plain data the update parser fills and callers read through getters. AppUpdateService compares
 * getVersionCode with the installed code and downloads from getTargetUrl.
 */
package com.mirevo.service.autoupdate;

/** A version of the app as the server describes it (JSON names are the field names). */
public class Version {
	/**
	 * Left at 0 when the reply lacks it, which never counts as newer.
	 */
	private int VersionCode;
	private String VersionName;
	private String Feature;
	private String TargetUrl;

	public int getVersionCode() {
		return VersionCode;
	}

	public String getVersionName() {
		return VersionName;
	}

	/** What is new in this version. */
	public String getFeature() {
		return Feature;
	}

	/** Where the installer of this version is downloaded from. */
	public String getTargetUrl() {
		return TargetUrl;
	}
}
