/*
 * Holds one item with everything the detail and edit screens and the upload queue use, as private
 * fields behind getters and setters. UploadItemService2 puts it into broadcast Intents as a
 * Serializable extra, so the field types it holds, among them ProductModel, ItemShopCategory and
 * ItemCat, must stay serializable too. The service writes upload progress onto the instance it
 * sends and failure counts into the queue row. A few helpers derive values: the on-sale flag from
 * attribute ids, and comma-joined group ids and names from the group list.
 */
package com.mirevo.wp.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An item in full: as the detail and edit screens load it, and as a row of the upload queue
 * (keyed by CreateDate, millis as text) until the upload service has sent it.
 */
public class ShopItemModel implements Serializable {
	private static final long serialVersionUID = 1L;
	public int ID;
	private int ItemID;
	private int ParentID;
	private int SourceID;
	private int ItemSourceType;
	private int ItemCopyType;
	private int UserID;
	private String UserName;
	private int ApplyStatuID;
	private String Name;
	private String Intro;
	private String Description;
	private String DescriptionFull;
	private String Cover;
	private String ItemUrl;
	private double Price;
	private double RetailPrice;
	/**
	 * Entries that start with '/' are local files still to upload; the service replaces each one
	 * with the server path it gets back and saves the row.
	 */
	private String[] Images;
	private List<ProductModel> Products;
	private boolean IsOnly4Agent;
	private boolean SupplierIsUnifiedRetailPrice;
	private boolean IsTop;
	private List<AgentGroup> Groups;
	private String GroupIds;
	private ArrayList<ItemShopCategory> ItemShopCats;
	private List<CustomModel> ItemAttrs;
	private List<CustomModel> ItemStyle4PC;
	private ItemCat ItemCat4PC;
	private String Cat;
	private int Style;
	private boolean IsAdd;
	/**
	 * The queue key that UploadItemService2 uses to update, delete and report the row, so it must
	 * be unique among queued items; it must also be numeric text, because
	 * ShopItemListModel.fromUploadItem parses it.
	 */
	private String CreateDate;
	private String UniqueTag;
	/**
	 * The service counts rows below 3 as waiting; on a failure it sets this straight to 3, so one
	 * failed attempt takes a row out of the waiting set.
	 */
	private int UploadCounter;
	/**
	 * Percent from 0 to 100: the pictures fill up to 90, and a sent item is set to 100.
	 */
	private int UploadProgress;
	private String UploadStatus;

	/** The system category of an item. */
	public static class ItemCat implements Serializable {
		private static final long serialVersionUID = 1L;
		private int ParentID;
		private String ParentName;

		public int getParentID() { return ParentID; }
		public String getParentName() { return ParentName; }
	}

	public int getItemID() { return ItemID; }
	public void setItemID(int itemID) { ItemID = itemID; }
	public int getParentID() { return ParentID; }
	public int getSourceID() { return SourceID; }
	public void setSourceID(int sourceID) { SourceID = sourceID; }
	public int getItemSourceType() { return ItemSourceType; }
	public void setItemSourceType(int itemSourceType) { ItemSourceType = itemSourceType; }
	public int getItemCopyType() { return ItemCopyType; }
	public void setItemCopyType(int itemCopyType) { ItemCopyType = itemCopyType; }
	public int getUserId() { return UserID; }
	public void setUserId(int userId) { UserID = userId; }
	public String getUserName() { return UserName; }
	public void setUserName(String userName) { UserName = userName; }
	public int getApplyStatuID() { return ApplyStatuID; }
	public String getName() { return Name; }
	public void setName(String name) { Name = name; }
	public String getIntro() { return Intro; }
	public void setIntro(String intro) { Intro = intro; }
	public String getIntroOrName() { return Intro == null || Intro.length() == 0 ? Name : Intro; }
	public void setDescription(String description) { Description = description; }
	public String getDescriptionFull() { return DescriptionFull; }
	public String getCover() { return Cover; }
	public void setCover(String cover) { Cover = cover; }
	public String getItemUrl() { return ItemUrl; }
	public double getPrice() { return Price; }
	public void setPrice(double price) { Price = price; }
	public double getRetailPrice() { return RetailPrice; }
	public void setRetailPrice(double retailPrice) { RetailPrice = retailPrice; }
	public String[] getImages() { return Images; }
	public void setImages(String[] images) { Images = images; }
	public List<ProductModel> getProducts() { return Products; }
	public void setProducts(List<ProductModel> products) { Products = products; }
	public boolean getIsOnly4Agent() { return IsOnly4Agent; }
	public boolean getSupplierIsUnifiedRetailPrice() { return SupplierIsUnifiedRetailPrice; }
	public boolean isTop() { return IsTop; }
	public void setTop(boolean top) { IsTop = top; }
	public String getGroupIds() { return GroupIds; }
	public void setGroupIds(String groupIds) { GroupIds = groupIds; }
	public ArrayList<ItemShopCategory> getItemShopCats() { return ItemShopCats; }
	/**
	 * Stores the given list itself, not a copy, so later changes the caller makes to that list
	 * show here.
	 */
	public void setShopCatsByItemShopCategory(ArrayList<ItemShopCategory> cats) { ItemShopCats = cats; }
	public List<CustomModel> getItemAttrs() { return ItemAttrs; }
	public void setItemAttrs(List<CustomModel> itemAttrs) { ItemAttrs = itemAttrs; }
	/**
	 * Never returns null; a missing list gives a new empty list on each call, so anything added to
	 * that list is not kept.
	 */
	public List<CustomModel> getItemStyle4PC() {
		return ItemStyle4PC == null ? new ArrayList<CustomModel>() : ItemStyle4PC;
	}
	public ItemCat getItemCat4PC() { return ItemCat4PC; }
	public String getCat() { return Cat; }
	public void setCat(String cat) { Cat = cat; }
	public int getStyle() { return Style; }
	public void setStyle(int style) { Style = style; }
	public boolean isIsAdd() { return IsAdd; }
	public void setIsAdd(boolean isAdd) { IsAdd = isAdd; }
	public String getCreateDate() { return CreateDate; }
	public void setCreateDate(String createDate) { CreateDate = createDate; }
	public void setUniqueTag(String uniqueTag) { UniqueTag = uniqueTag; }
	/** Failed upload attempts; 3 or more means failed for good until retried. */
	public int getUploadCounter() { return UploadCounter; }
	public void setUploadCounter(int uploadCounter) { UploadCounter = uploadCounter; }
	public void setUploadProgress(int percent) { UploadProgress = percent; }
	/**
	 * Progress as plain digits, for example "45", with no percent sign.
	 */
	public String getUploadProgressStr() { return String.valueOf(UploadProgress); }
	public String getUploadStatus() { return UploadStatus; }
	public void setUploadStatus(String uploadStatus) { UploadStatus = uploadStatus; }

	/** On sale means the item has attribute 1. */
	public boolean isOnSale() {
		// A null attribute list counts as not on sale.
		if (ItemAttrs != null) {
			for (CustomModel attr : ItemAttrs) {
				// Returns at the first match and ignores every other attribute id.
				if (attr.getId() == 1) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Joins group ids with commas in list order, so groups 3 and 7 give "3,7", and a null or empty
	 * list gives empty text; positions line up with getGroupNamesFromGroups while Groups is
	 * unchanged.
	 */
	public String getGroupIdsFromGropus() {
		StringBuilder sb = new StringBuilder();
		if (Groups != null) {
			for (AgentGroup g : Groups) {
				sb.append(sb.length() > 0 ? "," : "").append(g.getGroupId());
			}
		}
		return sb.toString();
	}

	public String getGroupNamesFromGroups() {
		StringBuilder sb = new StringBuilder();
		if (Groups != null) {
			for (AgentGroup g : Groups) {
				// The comma depends on the builder already holding text: names "A" and "B" give
				// "A,B", but "" followed by "B" gives just "B".
				sb.append(sb.length() > 0 ? "," : "").append(g.getName());
			}
		}
		return sb.toString();
	}
}
