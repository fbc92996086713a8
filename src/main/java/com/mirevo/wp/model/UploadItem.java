/*
 * A read-only snapshot of the form: pictures with a cover flag, the price as text, colour, size
 * and quantity rows, group ids and a description. The nested types expose public fields directly,
 * and the lists stay null when nothing fills them.
 */
package com.mirevo.wp.model;

import java.util.List;

/** An item as a quick-add form collects it, before it becomes an upload-queue row. */
public class UploadItem {
	private List<Pic> Pics;
	private String Price;
	private List<ColorSize> ColorSizes;
	private String GroupIds;
	private String Desc;

	public static class Pic {
		public String mUrl;
		public boolean mIsCover;
	}

	public static class ColorSize {
		public String mColor;
		public String mSize;
		public int mQty;
	}

	public List<Pic> getPics() { return Pics; }
	public String getPrice() { return Price; }
	public List<ColorSize> getColorSizes() { return ColorSizes; }
	public String getGroupIds() { return GroupIds; }
	public String getDesc() { return Desc; }
}
