/*
 * The user's own shop, which PublicData.mShopInfo holds once loaded; the ids are read-only, while
 * name, mobile, the contact number and logo have setters so the profile can change in place.
 */
package com.mirevo.wp.model;

import java.io.Serializable;

/** The user's own shop. */
public class ShopInfoModel implements Serializable {
	private static final long serialVersionUID = 1L;
	private int UserID;
	private int ShopID;
	private String Name;
	private String Mobile;
	private String QQ;
	private String Logo;

	public int getUserID() { return UserID; }
	public int getShopID() { return ShopID; }
	public String getName() { return Name; }
	public void setName(String name) { Name = name; }
	public String getMobile() { return Mobile; }
	public void setMobile(String mobile) { Mobile = mobile; }
	public String getQQ() { return QQ; }
	public void setQQ(String qq) { QQ = qq; }
	public String getLogo() { return Logo; }
	public void setLogo(String logo) { Logo = logo; }
}
