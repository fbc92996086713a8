package com.mirevo.wp.model;

import java.io.Serializable;

/**
 * A picture of the item being edited. Url is what is shown (a local path or a full URL), Website
 * the server path of a picture that is already uploaded.
 */
public class ImageViewModel implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum UploadStatus { NONE }

	private String Url;
	private String OriginalUrl;
	private String Website;
	private boolean CanRemove;
	private boolean Loading;
	private boolean NewAdd;
	private UploadStatus Status = UploadStatus.NONE;

	public String getUrl() { return Url; }
	public void setUrl(String url) { Url = url; }
	public void setOriginalUrl(String originalUrl) { OriginalUrl = originalUrl; }
	public String getWebsite() { return Website; }
	public void setWebsite(String website) { Website = website; }
	public void setCanRemove(boolean canRemove) { CanRemove = canRemove; }
	public void setLoading(boolean loading) { Loading = loading; }
	public boolean isNewAdd() { return NewAdd; }
	public void setNewAdd(boolean newAdd) { NewAdd = newAdd; }
	public void setUploadStatus(UploadStatus status) { Status = status; }
}
