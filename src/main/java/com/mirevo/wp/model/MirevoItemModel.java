/*
 * Gson-mapped item record whose field names match the JSON keys, plus three helpers that build
 * thumbnail URLs from the cover URL. Each helper picks a suffix style by checking whether the
 * cover URL contains one host name. The rest is plain getters and setters with no validation.
 */
package com.mirevo.wp.model;

import com.google.gson.annotations.Expose;

import java.util.List;

public class MirevoItemModel {
	@Expose
	private int ItemID;
	@Expose
	private String Title;
	@Expose
	private String DescribUrl;
	@Expose
	private int ShopID;
	@Expose
	private String ShopName;
	@Expose
	private String ShopUrl;
	@Expose
	private int IsCollect;
	@Expose
	private int CollectCount;
	@Expose
	private String OnSellDate;
	@Expose
	private int CategoryID;
	@Expose
	private String Coverurl;
	@Expose
	private int[] Styles;
	@Expose
	private String[] Url;
	@Expose
	private double Price;
	/**
	 * The getter returns this same list object, so callers that modify it change the model's
	 * contents.
	 */
	@Expose
	private List<ProductModel> Product;

	/**
	 * Coverurl must be set before this is called, or contains throws NullPointerException.
	 * String.replace changes every ".jpg", not only the extension. For a.jpg on that host the
	 * result is a.jpg!thum.128; anywhere else it is a-128-box.jpg. A URL with no ".jpg" comes back
	 * unchanged.
	 */
	public String getCoverurl128() {
		String url = "";
		if (Coverurl.contains("img4.mall.example")) {
			url = Coverurl.replace(".jpg", ".jpg!thum.128");
		}
		else {
			url = Coverurl.replace(".jpg", "-128-box.jpg");
		}
		return url;
	}

	/**
	 * Same rule as getCoverurl128 with size 160, e.g. x.jpg becomes x-160-box.jpg off that host
	 * and x.jpg!thum.160 on it.
	 */
	public String getCoverurl160() {
		String url = "";
		if (Coverurl.contains("img4.mall.example")) {
			url = Coverurl.replace(".jpg", ".jpg!thum.160");
		}
		else {
			url = Coverurl.replace(".jpg", "-160-box.jpg");
		}
		return url;
	}

	/**
	 * Same rule with size 300. The host test is a substring match anywhere in the URL, so a path
	 * that merely contains that name also takes the thum branch.
	 */
	public String getCoverurl300() {
		String url = "";
		if (Coverurl.contains("img4.mall.example")) {
			url = Coverurl.replace(".jpg", ".jpg!thum.300");
		}
		else {
			url = Coverurl.replace(".jpg", "-300-box.jpg");
		}
		return url;
	}

	public int getItemID() {
		return ItemID;
	}

	public void setItemID(int itemID) {
		ItemID = itemID;
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public String getDescribUrl() {
		return DescribUrl;
	}

	public void setDescribUrl(String describUrl) {
		DescribUrl = describUrl;
	}

	public int getShopID() {
		return ShopID;
	}

	public void setShopID(int shopID) {
		ShopID = shopID;
	}

	public String getShopName() {
		return ShopName;
	}

	public void setShopName(String shopName) {
		ShopName = shopName;
	}

	public String getShopUrl() {
		return ShopUrl;
	}

	public void setShopUrl(String shopUrl) {
		ShopUrl = shopUrl;
	}

	public int getIsCollect() {
		return IsCollect;
	}

	public void setIsCollect(int isCollect) {
		IsCollect = isCollect;
	}

	public int getCollectCount() {
		return CollectCount;
	}

	public void setCollectCount(int collectCount) {
		CollectCount = collectCount;
	}

	public String getOnSellDate() {
		return OnSellDate;
	}

	public void setOnSellDate(String onSellDate) {
		OnSellDate = onSellDate;
	}

	public int getCategoryID() {
		return CategoryID;
	}

	public void setCategoryID(int categoryID) {
		CategoryID = categoryID;
	}

	public String getCoverurl() {
		return Coverurl;
	}

	public void setCoverurl(String coverurl) {
		Coverurl = coverurl;
	}

	public int[] getStyles() {
		return Styles;
	}

	public void setStyles(int[] styles) {
		Styles = styles;
	}

	public String[] getUrl() {
		return Url;
	}

	public void setUrl(String[] url) {
		Url = url;
	}

	public double getPrice() {
		return Price;
	}

	public void setPrice(double price) {
		Price = price;
	}

	public List<ProductModel> getProduct() {
		return Product;
	}

	public void setProduct(List<ProductModel> product) {
		Product = product;
	}

}
