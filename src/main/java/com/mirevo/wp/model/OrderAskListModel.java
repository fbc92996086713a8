/*
 * Serializable conversation-list entry read by Gson. The fixed serialVersionUID keeps serialized
 * instances compatible across builds.
 */
package com.mirevo.wp.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class OrderAskListModel implements Serializable {
	private static final long serialVersionUID = -3718423961923385887L;
	@Expose
	private int TargetUserID;
	@Expose
	private String TargetUserName;
	private String ShopCover;
	@Expose
	private OrderAskListLastChatModel LastChat;
	@Expose
	private double UnRead;
	public int getTargetUserID() {
		return TargetUserID;
	}
	public void setTargetUserID(int targetUserID) {
		TargetUserID = targetUserID;
	}
	public String getTargetUserName() {
		return TargetUserName;
	}
	public void setTargetUserName(String targetUserName) {
		TargetUserName = targetUserName;
	}
	public String getShopCover() {
		// Rebuilt from TargetUserName on every call. String concatenation turns a null name into
		// the text "null".
		ShopCover = "http://member.mall.example/avatar/get?username="+TargetUserName;
		return ShopCover;
	}
	public OrderAskListLastChatModel getLastChat() {
		return LastChat;
	}
	public void setLastChat(OrderAskListLastChatModel lastChat) {
		LastChat = lastChat;
	}
	public double getUnRead() {
		return UnRead;
	}
	public void setUnRead(double unRead) {
		UnRead = unRead;
	}
	
}
