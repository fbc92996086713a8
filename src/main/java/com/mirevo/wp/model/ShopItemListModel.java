/*
 * Represents one item row in lists, built either from server data or, through fromUploadItem, from
 * a row of the upload queue. GetIsUploaded and isUploadFailed work out the upload state from the
 * queue key and the attempt counter. toUpdateItem turns a row into the editable UpdateItem, and
 * getTextHtml renders text with emoji pictures as a Spanned.
 */
package com.mirevo.wp.model;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import com.mirevo.wp.common.SmileUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * An item as item lists show it. A row built from the upload queue carries that row's key in
 * CreateDateStr and is not uploaded yet; rows from the server have no such key.
 */
public class ShopItemListModel implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Emoji names qq_0 to qq_99 are tried; a key outside that range stays as plain text.
	 */
	private static final int EMOJI_COUNT = 100;
	private int ID;
	private int ItemID;
	private int SourceID;
	private int ParentID;
	/** 1 own item, 2 shared from a supplier, 3 copied from a supplier. */
	private int ItemSourceType;
	private int ApplyStatuID;
	private int Userid;
	private String UserName;
	private String Name;
	private String Intro;
	private String Cover;
	private String ShowTime;
	private String ItemUrl;
	private double Price;
	private double OrgPrice;
	private double RetailPrice;
	private String CreateDate;
	private String CreateDateStr;
	private String[] Images;
	/**
	 * The field has the same name as its type; after new, Java reads the name as the type, so
	 * fromUploadItem can still create ItemShopInfo instances here.
	 */
	private ItemShopInfo[] ItemShopInfo;
	private boolean IsAdd;
	/**
	 * The failed attempt count copied from the queue row; only isUploadFailed reads it.
	 */
	private int UploadCounter;

	public int getID() { return ID; }
	public void setID(int id) { ID = id; }
	public int getItemID() { return ItemID; }
	public int getSourceID() { return SourceID; }
	public int getParentID() { return ParentID; }
	public int getItemSourceType() { return ItemSourceType; }
	public int getApplyStatuID() { return ApplyStatuID; }
	public void setApplyStatuID(int applyStatuID) { ApplyStatuID = applyStatuID; }
	public int getUserid() { return Userid; }
	public String getUserName() { return UserName; }
	public String getName() { return Name; }
	public void setName(String name) { Name = name; }
	public String getIntro() { return Intro; }
	public void setIntro(String intro) { Intro = intro; }
	/**
	 * Falls back to the name when the intro is null or empty, and can still return null if the
	 * name is null.
	 */
	public String getIntroOrName() { return Intro == null || Intro.length() == 0 ? Name : Intro; }
	public String getCover() { return Cover; }
	public String getShowTime() { return ShowTime; }
	public String getItemUrl() { return ItemUrl; }
	/** Agent price: what this shop asks of its agents. */
	public double getPrice() { return Price; }
	public void setPrice(double price) { Price = price; }
	/** Supply price: what the supplier asks of this shop. */
	public double getOrgPrice() { return OrgPrice; }
	public double getRetailPrice() { return RetailPrice; }
	public void setRetailPrice(double retailPrice) { RetailPrice = retailPrice; }
	/** "yyyy-MM-dd HH:mm:ss". */
	public String getCreateDate() { return CreateDate; }
	/**
	 * Never null, so GetIsUploaded can test the length directly.
	 */
	public String getCreateDateStr() { return CreateDateStr == null ? "" : CreateDateStr; }
	public String[] getImages() { return Images; }
	public ItemShopInfo[] getItemShopInfo() { return ItemShopInfo; }
	public boolean isIsAdd() { return IsAdd; }
	public void setIsAdd(boolean isAdd) { IsAdd = isAdd; }
	public void setUploadCounter(int uploadCounter) { UploadCounter = uploadCounter; }

	/**
	 * Server rows have no key, so they count as uploaded; a row built from the queue counts as not
	 * uploaded, however far its upload has gone.
	 */
	public boolean GetIsUploaded() { return getCreateDateStr().length() == 0; }
	public boolean GetIsSource() { return ItemSourceType == 1; }
	/**
	 * Example: a queue row with counter 2 is still pending and with 3 it has failed; a server row
	 * never counts as failed, whatever its counter.
	 */
	public boolean isUploadFailed() { return !GetIsUploaded() && UploadCounter >= 3; }

	/** The row of an item still in the upload queue: its queue key, owner, texts, prices and local pictures. */
	public static ShopItemListModel fromUploadItem(ShopItemModel item) {
		// Supply price, cover, source type and other server-only fields stay at their defaults, so
		// GetIsSource is false for such a row.
		ShopItemListModel row = new ShopItemListModel();
		// Both ids take the queued item's ItemID, so list code that reads either one gets the same
		// value.
		row.ID = item.getItemID();
		row.ItemID = item.getItemID();
		row.Name = item.getName();
		row.Intro = item.getIntro();
		row.Price = item.getPrice();
		row.RetailPrice = item.getRetailPrice();
		row.Images = item.getImages();
		row.IsAdd = item.isIsAdd();
		// The raw millis text becomes the row key, and the same text is parsed just below, so a
		// null or non-numeric create date throws NumberFormatException.
		row.CreateDateStr = item.getCreateDate();
		// Formatted in the device's default time zone; Locale.CHINA sets only the locale of the
		// formatter, not its zone.
		row.CreateDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
				.format(new Date(Long.parseLong(item.getCreateDate())));
		row.UploadCounter = item.getUploadCounter();
		// Locally only the owner's id and name are known, so the array holds one entry with no
		// contact data.
		row.ItemShopInfo = new ItemShopInfo[] { new ItemShopInfo(item.getUserId(), item.getUserName()) };
		return row;
	}

	/**
	 * Turns a row into edit data: each price becomes text through String.valueOf, so 12.5 gives
	 * "12.5" and 12 gives "12.0"; groups, attributes, categories and isTop stay null.
	 */
	public static UpdateItem toUpdateItem(ShopItemListModel item) {
		UpdateItem u = new UpdateItem(item.ID, item.Name, String.valueOf(item.Price));
		u.retailPrice = String.valueOf(item.RetailPrice);
		u.supplyPrice = String.valueOf(item.OrgPrice);
		// The description uses the intro, else the name, else empty text, so it is never null.
		u.description = item.getIntroOrName() == null ? "" : item.getIntroOrName();
		// The raw intro is copied as well and stays null when the row has none.
		u.setIntro(item.Intro);
		return u;
	}

	/** The text as HTML: emoji keys become img tags naming their drawable id, line breaks br. */
	public static Spanned getTextHtml(String text, Context context, Html.ImageGetter imageGetter) {
		String html = text == null ? "" : text;
		// Text with no '[' skips the scan, so emoji keys are replaced only when that character
		// appears.
		if (html.indexOf('[') >= 0) {
			for (int i = 0; i < EMOJI_COUNT; i++) {
				String res = "qq_" + i;
				// SmileUtils gives the text key for each drawable name; a null or empty key is
				// skipped.
				String key = SmileUtils.getSmailStr(res, context);
				if (key != null && key.length() > 0 && html.contains(key)) {
					// The numeric resource id becomes the img src, and the ImageGetter passed in
					// must turn it back into a Drawable; getIdentifier returns 0 when no such
					// drawable exists.
					int id = context.getResources().getIdentifier(res, "drawable", context.getPackageName());
					// replace swaps every occurrence, so the same emoji used twice gets two img
					// tags.
					html = html.replace(key, "<img src=\"" + id + "\"/>");
				}
			}
		}
		// Newlines become br after the emoji pass, because HTML parsing would otherwise fold them
		// into spaces; a null text gives an empty result.
		return Html.fromHtml(html.replace("\n", "<br/>"), imageGetter, null);
	}
}
