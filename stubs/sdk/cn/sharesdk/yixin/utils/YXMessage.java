// Stand-in for the ShareSDK Yixin plug-in (cn.sharesdk.yixin.utils): a message Yixin hands back to the app.
package cn.sharesdk.yixin.utils;

public class YXMessage {
	public final String title;
	public final String description;

	public YXMessage(String title, String description) {
		this.title = title;
		this.description = description;
	}
}
