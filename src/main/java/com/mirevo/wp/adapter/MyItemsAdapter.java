/*
 * Binds ShopItemListModel rows to a list row layout showing prices, a today/yesterday/day-month
 * date label, a collapsible intro, a picture grid and per-row action buttons, and sends taps to
 * detail, edit, share, chat, dial and address-edit actions. getView fills a ViewHolder cached on
 * each recycled row view and stores positions, ids and texts as view tags; the shared onClick and
 * the popup menus read those tags back to find the row in mdata. Two AsyncTasks wrap network
 * calls, for loading an item's detail before editing and for taking an item off shelf, and both
 * show the shared mLoading dialog while they run. The today and yesterday keys are built once in
 * the constructor, and the grid width is measured once from the first laid-out grid and then
 * reused.
 */
package com.mirevo.wp.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mirevo.library.controls.LightAlertDialog;
import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.library.controls.ShareMenu;
import com.mirevo.library.helper.ImageUrlExtends;
import com.mirevo.wp.ItemDetailsActivity;
import com.mirevo.wp.MyItemsActivity;
import com.mirevo.wp.R;
import com.mirevo.wp.UpdateSharedItemActivity;
import com.mirevo.wp.UploadItemActivity;
import com.mirevo.wp.UserInfoActivity;
import com.mirevo.wp.ViewHub;
import com.mirevo.wp.api.BuyOnlineAPI;
import com.mirevo.wp.common.ChatHelper;
import com.mirevo.wp.common.Const;
import com.mirevo.wp.common.MirevoShare;
import com.mirevo.wp.common.SpManager;
import com.mirevo.wp.common.WXHelper;
import com.mirevo.wp.db.UploadItemDBHelper;
import com.mirevo.wp.model.ItemShopInfo;
import com.mirevo.wp.model.PublicData;
import com.mirevo.wp.model.ShopItemListModel;
import com.mirevo.wp.model.ShopItemModel;
import com.mirevo.wp.model.UpdateItem;
import com.mirevo.wp.provider.ItemInfoProvider;
import com.mirevo.wp.service.UploadItemService2;
import com.mirevo.wp.task.BackupAddressTask;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Acts as one click listener for the share-count, popup, address, phone, user-name and wx views;
 * onClick tells them apart by view id, so any new view routed here needs its own case and tags.
 */
public class MyItemsAdapter extends MyBaseAdapter<ShopItemListModel> implements
		View.OnClickListener {
	/**
	 * Fetches the full detail of a source item from the server, then opens UploadItemActivity with
	 * it so the item can be edited; started from the edit icon in getView.
	 */
	public class GetItemDetailTask extends
			AsyncTask<Void, Void, ShopItemModel> {
		private ShopItemListModel mItem;

		public GetItemDetailTask(ShopItemListModel item) {
			mItem = item;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// mLoading is shared with OffShlefTask and is stopped in onPostExecute whatever the
			// result.
			mLoading.start(mContext.getString(R.string.items_loadData_loading));
		}

		@Override
		protected ShopItemModel doInBackground(Void... params) {
			ShopItemModel itemDetail = null;

			// Any exception leaves itemDetail null, which onPostExecute reports with a failure
			// toast instead of opening the editor.
			try {
				itemDetail = BuyOnlineAPI.getInstance().getItemDetail(
						mItem.getID(), PublicData.getCookie(mContext));
			} catch (Exception ex) {
				Log.e(TAG, "获取款式详情失败");
				ex.printStackTrace();
			}

			return itemDetail;
		}

		@Override
		protected void onPostExecute(ShopItemModel result) {
			mLoading.stop();

			if (result == null) {
				Toast.makeText(mContext, "获取款式详情失败", Toast.LENGTH_SHORT).show();
			} else {
				Intent productIntent = new Intent(mContext, UploadItemActivity.class);
				productIntent.putExtra("itemID",mItem.getID());
				// Expects at least one ItemShopInfo entry; the first one is taken as the item's
				// owner.
				ItemShopInfo shopInfo = mItem.getItemShopInfo()[0];
				int userId =shopInfo.getUserId();
				// Copies the owner id and name from the list row into the fetched detail before it
				// is passed as the itemData extra.
				result.setUserId(userId);
				result.setUserName(shopInfo.getUserName());
				productIntent.putExtra("itemData",	result);

				mContext.startActivity(productIntent);
			}
		}
	}

	/**
	 * Takes one item off shelf on the server; doInBackground returns "OK" on success or an error
	 * text, and onPostExecute either drops the row and broadcasts or shows the text.
	 */
	public class OffShlefTask extends AsyncTask<Void, Void, String> {
		private ShopItemListModel mItem;

		public OffShlefTask(ShopItemListModel item) {
			mItem = item;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mLoading.start(mContext.getString(R.string.items_loadData_loading));
		}

		@Override
		protected void onPostExecute(String result) {
			mLoading.stop();

			// The "OK" literal from doInBackground marks success; any other string is an error
			// message and is shown as a toast.
			if (result == "OK") {
				// Removes only the first row whose ID matches the task's item, then refreshes the
				// list.
				for (int i = 0; i < mdata.size(); i++) {
					if (mdata.get(i).getID() == mItem.getID()) {
						mdata.remove(i);
						break;
					}
				}
				notifyDataSetChanged();
				// 广播商品已删除
				Intent serviceIntent = new Intent();
				// Broadcasts the deleted-item action named by MyItemsActivity so any receiver
				// registered for it can react to the removal.
				serviceIntent
						.setAction(MyItemsActivity.MyItemsActivityDeledItemBroadcaseName);
				mContext.sendBroadcast(serviceIntent);
			} else {
				Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			String s = "";

			try {
				BuyOnlineAPI.getInstance().offShelfItems(mContext,
						mItem.getID());
				s = "OK";
			} catch (Exception ex) {
				Log.e(TAG, "更改订单状态为到货发生异常");
				ex.printStackTrace();
				// A null exception message is replaced by a fixed text, so the toast never
				// receives null.
				s = ex.getMessage() == null ? "未知异常" : ex.getMessage();
			}

			return s;
		}
	}

	/**
	 * Holds the position captured at bind time, so tapping the intro text opens the detail screen
	 * of that row.
	 */
	private class OnItemClickListener implements View.OnClickListener {
		private int mPos;

		public OnItemClickListener(int pos) {
			mPos = pos;
		}

		@Override
		public void onClick(View v) {
			toDetailActivity(mPos);
		}

	}

	/**
	 * Caches the views of one inflated row; it is stored with setTag on the row view so recycled
	 * rows skip findViewById.
	 */
	public class ViewHolder {
		private TextView tvShareCount;
		private ImageView tvWx;
		private ImageView btnShare;
		private ImageView iv_edit;
		private TextView tvAddress;
		private View ivTel;
		private TextView tvContent;
		private TextView tvAgentPrice;
		private TextView tvUserName;
		private TextView tvRetailPrice;
		private TextView tvDate;
		private TextView tvSupplyPrice;
		private TextView tvUploading;
		private GridView gvPics;
		private ImageButton btnPopupMenu;
		private TextView tvExpand;
	}

	public Activity mContext;

	private static final String TAG = "MyItemsAdapter";

	/**
	 * Text of tvExpand while collapsed; the toggle handler compares the current text with this
	 * value to decide which way to switch.
	 */
	private static final String TAG_EXPAND = "全文";

	private static final String TAG_COLLAPSE = "收起";

	/**
	 * Placeholder shown when a shop has no address; the edit dialog turns it into empty text, and
	 * saving an empty entry shows it again.
	 */
	private static final String DEFAULT_ADDRESS = "[备注地址]";
	/**
	 * Zero until the first grid has been laid out and measured; populateGridView then reuses the
	 * stored width for every later row.
	 */
	private int mGridViewWidth;
	/**
	 * Always two decimals, so 12.5 prints as "12.50" and 3 as "3.00".
	 */
	private DecimalFormat mPriceFormat = new DecimalFormat("#0.00");

	private Resources mResource;

	/**
	 * Only chooses the text of the uploading label for rows that are not yet uploaded; a change
	 * shows on the next bind.
	 */
	private boolean isNetWorkAvailable = true;

	/**
	 * One span instance shrinks the month part of the date label to half size.
	 */
	private RelativeSizeSpan mSizeHalf = new RelativeSizeSpan(0.5f);

	/**
	 * Parses each row's createDate; the pattern must match the server's text or the parse fails
	 * and is only logged.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.CHINA);

	private Calendar mCalendar = Calendar.getInstance();

	/**
	 * Static, so it is shared by all adapter instances and is set from the content_max_line
	 * resource each time an adapter is built.
	 */
	private static int MAX_LINE;

	private LoadingDialog mLoading;

	private String strTodayTimeStr;

	private String strYesterday;

	/**
	 * Read once at construction and compared with each row owner's id to decide whether the row
	 * belongs to the logged-in user.
	 */
	private int mLoginUserId;

	public MyItemsAdapter(Activity context) {
		super(context);
		mContext = context;
		mResource = mContext.getResources();
		MAX_LINE = mResource.getInteger(R.integer.content_max_line);
		mLoginUserId = SpManager.getUserId(mContext);
		mLoading = new LoadingDialog(context);

		// Resolves the src of each inline image in the intro HTML as a decimal drawable resource
		// id and sizes it to a square of the QQ face width; a non-numeric source or a missing
		// resource is caught and yields null.
		imageGetter = new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {
				Drawable drawable = null;
				try {

					int rId = Integer.parseInt(source);

					drawable = mResource.getDrawable(rId);

					drawable.setBounds(0, 0, Const.getQQFaceWidth(mContext),
							Const.getQQFaceWidth(mContext));

				} catch (Exception e) {
					e.printStackTrace();
					drawable = null;
				}

				return drawable;
			}
		};

		// 用于判断日期是否为'今天'或者'昨天'
		Calendar c = Calendar.getInstance();
		// Calendar.MONTH is zero-based, so 1 is added to get the calendar month. The keys lead with
		// the year.
		int month = c.get(Calendar.MONTH) + 1;
		int date = c.get(Calendar.DATE);
		// Keys are year@month@day without zero padding, so the 5th of March ends in "@3@5", and
		// getView builds row keys the same way so plain string equality works.
		strTodayTimeStr = new StringBuilder().append(c.get(Calendar.YEAR)).append("@").append(month).append("@")
				.append(date).toString();
		// Subtracting one day rolls across month and year ends. On March 1 this gives Feb 28 or
		// 29, so the yesterday key ends in "2@28" or "2@29".
		c.add(Calendar.DATE, -1);
		strYesterday = new StringBuilder().append(c.get(Calendar.YEAR)).append("@").append(c.get(Calendar.MONTH) + 1).append("@")
				.append(c.get(Calendar.DATE)).toString();
	}

	/**
	 * Declared after the constructor but assigned inside it, so it is ready before any getView
	 * call.
	 */
	private Html.ImageGetter imageGetter;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Inflates and wires a row only when there is no view to recycle; otherwise the holder
		// comes back from the row's tag.
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.lvitem_my_items, parent,
					false);
			holder = new ViewHolder();
			holder.tvShareCount = (TextView)convertView.findViewById(R.id.tv_share_count);
			// These listeners are attached once per inflated row because onClick reads per-row
			// data from tags, and those tags are refreshed on every bind.
			holder.tvShareCount.setOnClickListener(this);
			holder.tvWx = (ImageView) convertView.findViewById(R.id.tv_wx);
			holder.btnShare = (ImageView) convertView.findViewById(R.id.tv_share);
			holder.iv_edit = (ImageView) convertView
					.findViewById(R.id.iv_edit);
			holder.ivTel =  convertView.findViewById(R.id.iv_tel);
			holder.ivTel.setOnClickListener(this);
			holder.tvAddress = (TextView) convertView
					.findViewById(R.id.tv_address);
			holder.tvAddress.setOnClickListener(this);
			holder.tvUserName = (TextView) convertView
					.findViewById(R.id.tv_username);
			holder.tvContent = (TextView) convertView
					.findViewById(R.id.tv_content);
			holder.gvPics = (GridView) convertView.findViewById(R.id.gv_pics);
			holder.tvSupplyPrice = (TextView) convertView
					.findViewById(R.id.tv_supply_price);
			holder.tvAgentPrice = (TextView) convertView
					.findViewById(R.id.tv_agent_price);
			holder.tvRetailPrice = (TextView) convertView
					.findViewById(R.id.tv_retail_price);
			holder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
			holder.tvUploading = (TextView) convertView
					.findViewById(R.id.tv_uploading);
			holder.btnPopupMenu = (ImageButton) convertView
					.findViewById(R.id.btn_popup);
			holder.tvExpand = (TextView) convertView
					.findViewById(R.id.tv_expand_content);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ShopItemListModel listItem = mdata.get(position);

		// The first shop info decides ownership, the shown name, the address and the phone number
		// for the row.
		ItemShopInfo shopInfo = listItem.getItemShopInfo()[0];

		int itemUserId = shopInfo.getUserId();
		boolean isSelf;

		if (itemUserId == mLoginUserId) {
			isSelf = true;
		} else {
			isSelf = false;
		}

		// Must run on every bind because recycled rows keep the visibility left by their previous
		// item; it also hides tvWx.
		handleSelfWidgets(holder, isSelf);

		holder.tvUserName.setTag(shopInfo);

		holder.tvUserName.setOnClickListener(this);

		holder.tvShareCount.setText(ItemInfoProvider.getShareCount(mContext, listItem.getID()));
		// Read back by onClick's tv_share_count case to find the row to share.
		holder.tvShareCount.setTag(position);

		if (itemUserId == mLoginUserId) {
			holder.tvUserName.setText("自己");
		} else {
			String orgAddress = shopInfo.getAddress();
			String backUpAddress = shopInfo.getBackupAddress();
			// A backup address wins over the original one; when both are empty the placeholder is
			// shown, for example null and "" give DEFAULT_ADDRESS.
			String address = TextUtils.isEmpty(backUpAddress) ? orgAddress
					: backUpAddress;
			address = TextUtils.isEmpty(address) ? DEFAULT_ADDRESS : address;
			holder.tvAddress.setText("地址：" + address);
			// The plain tag carries the address text for the edit dialog, and Tag_Userid carries
			// the owner id used when the edit is saved.
			holder.tvAddress.setTag(address);
			holder.tvAddress.setTag(R.id.Tag_Userid, shopInfo.getUserId());
			holder.tvUserName.setText(shopInfo.getUserName());
			String phoneNum = shopInfo.getMobile();
			if (TextUtils.isEmpty(phoneNum)) {
				// Hidden when there is no number; handleSelfWidgets makes it visible again at the
				// start of the next bind.
				holder.ivTel.setVisibility(View.GONE);
			} else {
				holder.ivTel.setTag(phoneNum);
			}

			String userid = shopInfo.getUserId() + "";
			String username = shopInfo.getUserName();
			// Position and owner id and name tags are read by onClick's tv_wx case to open a chat
			// about this row.
			holder.tvWx.setTag(position);
			holder.tvWx.setTag(R.id.Tag_Userid,userid);
			holder.tvWx.setTag(R.id.Tag_Username, username);
			holder.tvWx.setOnClickListener(this);
		}
		String intro = listItem.getIntroOrName();
		// Turns the intro into styled text, with inline images resolved by imageGetter.
		Spanned introHtml = ShopItemListModel.getTextHtml(intro, mContext, imageGetter);
		double agentPrice = listItem.getPrice();
		double supplyPrice = listItem.getOrgPrice();
		double retailPrice = listItem.getRetailPrice();
		String createDate = listItem.getCreateDate();
		try {

			Date date = mDateFormat.parse(createDate);
			mCalendar.setTime(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		String[] picUrls = listItem.getImages();

		// 只有上传成功的款式显示操作菜单
		if (listItem.GetIsUploaded()) {

			// 自己的款式不显示上家供货，显示分享按钮，分享给下家，我的零售
			if (listItem.GetIsSource()) {
				// Source items hide the supplier price and show the share button; the agent and
				// retail prices are labelled for the downstream buyer and for retail.
				holder.tvSupplyPrice.setVisibility(View.GONE);
				holder.btnShare.setVisibility(View.VISIBLE);
				holder.tvUploading.setVisibility(View.GONE);
				holder.tvAgentPrice.setText("我给下家：" + '\u00a5'
						+ this.mPriceFormat.format(agentPrice));
				holder.tvRetailPrice.setText("我的零售：" + '\u00a5'
						+ this.mPriceFormat.format(retailPrice));

			} else {
				// Shared items show the upstream supplier price as well and hide the share button.
				holder.tvSupplyPrice.setVisibility(View.VISIBLE);
				holder.btnShare.setVisibility(View.GONE);
				holder.tvUploading.setVisibility(View.GONE);
				holder.tvSupplyPrice.setText("上家供货：" + '\u00a5'
						+ this.mPriceFormat.format(supplyPrice));
				holder.tvAgentPrice.setText("我给下家：" + '\u00a5'
						+ this.mPriceFormat.format(agentPrice));
				holder.tvRetailPrice.setText("我的零售：" + '\u00a5'
						+ this.mPriceFormat.format(retailPrice));
			}
			holder.btnPopupMenu.setVisibility(View.VISIBLE);

		} else {
			// Rows still uploading show the upload state text and keep the popup button invisible,
			// unless the failed-upload branch below shows it again.
			holder.tvSupplyPrice.setVisibility(View.GONE);
			holder.tvUploading.setVisibility(View.VISIBLE);
			holder.tvUploading.setText(getUploadState());

			holder.tvAgentPrice.setText("我给下家：" + '\u00a5'
					+ this.mPriceFormat.format(agentPrice));
			holder.tvRetailPrice.setText("我的零售：" + '\u00a5'
					+ this.mPriceFormat.format(retailPrice));

			holder.btnPopupMenu.setVisibility(View.INVISIBLE);
		}

		// Builds the same "year@month@day" key as the constructor (for example 2015@3@5) so the
		// row date can be matched against today and yesterday. Those two keys are computed once,
		// when the adapter is built.
		String day = mCalendar.get(Calendar.DATE) + "";
		String month = mCalendar.get(Calendar.MONTH) + 1 + "";
		String tmpDate = new StringBuilder().append(mCalendar.get(Calendar.YEAR)).append("@").append(month).append("@")
				.append(day).toString();

		// Compares the row key with the two keys built at construction to choose today, yesterday
		// or a day-month label.
		if (tmpDate.equals(strTodayTimeStr)) {
			holder.tvDate.setText("今天");
		} else if (tmpDate.equals(strYesterday)) {
			holder.tvDate.setText("昨天");
		} else {
			// Puts the day first and the month after, then halves the month part; day "5" and
			// month "3" give "5 3月", and the span runs from index 2 to 4 over "3月".
			String dateMonth = new StringBuilder().append(day).append(" ")
					.append(month).append("月").toString();
			Spannable span = new SpannableString(dateMonth);
			span.setSpan(mSizeHalf, day.length() + 1, dateMonth.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.tvDate.setText(span);
		}

		// A fresh listener is set on every bind and reads the position back from the tag, so the
		// recycled view always shares its current row.
		holder.btnShare.setTag(position);
		holder.btnShare.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int position = (Integer) v.getTag();
				ShopItemListModel listItem = mdata.get(position);
				shareToWx(listItem,false);
			}
		});
		holder.tvContent.setText(introHtml);
		holder.tvContent.setTag(intro);
		// Final copy of the holder so the anonymous listeners and the Runnable below can reach
		// this row's views.
		final ViewHolder holder1 = holder;
		
		// Vibrates for 50 ms, tints the text and opens the copy view with the raw intro from the
		// tag rather than the styled text.
		holder.tvContent.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				Vibrator vib = (Vibrator)mContext.getSystemService(android.content.Context.VIBRATOR_SERVICE); 
			    vib.vibrate(50);
			    v.setBackgroundResource(R.color.lightgray); 
			    ViewHub.showCopyView(mContext, v, v.getTag().toString(), true);
				// Consumed, so the click does not open the detail screen as well.
				return true;
			}
		});
		
		// Posted so that getLineCount runs after layout, when the full text has wrapped; the text
		// is then clamped to MAX_LINE and the label reset, so every bind starts collapsed.
		holder.tvContent.post(new Runnable() {

			@Override
			public void run() {
				int lineCount = holder1.tvContent.getLineCount();
				boolean show = lineCount > MAX_LINE ? true : false;
				holder1.tvExpand.setVisibility(show ? View.VISIBLE : View.GONE);
				
				holder1.tvExpand.setText(TAG_EXPAND);

				holder1.tvContent.setMaxLines(MAX_LINE);
			}
		});

		// Expanding raises the limit to 100 lines and switches the label to TAG_COLLAPSE; the next
		// tap restores MAX_LINE.
		holder.tvExpand.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean expand = holder1.tvExpand.getText().toString()
						.equals(TAG_EXPAND);

				if (expand) {

					holder1.tvContent.setMaxLines(100);
					holder1.tvExpand.setText(TAG_COLLAPSE);
				} else {

					holder1.tvContent.setMaxLines(MAX_LINE);
					holder1.tvExpand.setText(TAG_EXPAND);
				}
			}
		});

		populateGridView(holder.gvPics, picUrls);

		holder.btnPopupMenu.setOnClickListener(this);
		// showPopUp and showFailedPopUp read this position to find the row.
		holder.btnPopupMenu.setTag(R.id.Tag_Position, position);
		// 上传出错时只弹出重新提交/删除菜单
		if (listItem.isUploadFailed()) {
			holder.btnPopupMenu.setBackgroundResource(R.color.transparent);
			holder.btnPopupMenu.setImageResource(R.drawable.warning);
			holder.btnPopupMenu.setVisibility(View.VISIBLE);
			holder.tvUploading.setVisibility(View.GONE);
			holder.btnPopupMenu.setTag(R.id.tag_upload_failed, true);
		}  
		else {
			holder.btnPopupMenu.setBackgroundResource(R.color.transparent);
			holder.btnPopupMenu.setImageResource(R.drawable.icon_ablumshare_bg);
			holder.btnPopupMenu.setTag(R.id.tag_upload_failed, false);
		}

		holder.tvContent.setOnClickListener(new OnItemClickListener(position));
		// Tapping any picture opens the detail of the whole row, whichever cell was hit.
		holder.gvPics
				.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int pos, long id) {
						toDetailActivity(position);
					}
				});

		final ShopItemListModel item = listItem;
		holder.iv_edit.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Source items need their full detail from the server first; shared items open
				// UpdateSharedItemActivity for a result with the fields already in the list row.
				if (item.GetIsSource()) {
					new GetItemDetailTask(item).execute();
				} else {
					// 不是自己的款式，显示更新上家货源ui
					UpdateItem updateItem = ShopItemListModel.toUpdateItem(item);
					Intent intent = new Intent(mContext,
							UpdateSharedItemActivity.class);
					intent.putExtra(UpdateSharedItemActivity.EXTRA_UPDATE_ITEM,
							updateItem);
					mContext.startActivityForResult(intent,UpdateSharedItemActivity.REQUEST_CODE_UPDATE_WP_ITEM);
				}
			}
		});

		return convertView;
	}

	/**
	 * Builds a menu by item source type: types 0 and 1 offer delete only, types 2 and 3 offer
	 * consult, delete and view original, and any other type gets an empty menu.
	 */
	private void showPopUp(View v) {
		int pos = (Integer) v.getTag(R.id.Tag_Position);
		final ShopItemListModel listItem = mdata.get(pos);
		final int itemSourceType = listItem.getItemSourceType();
		ShareMenu shareMenu = new ShareMenu(mContext);

		if (itemSourceType == 1 || itemSourceType == 0) {
			shareMenu.addMenuItem(new ShareMenu.ShareMenuItem("删除"));
		} else if (itemSourceType == 2 || itemSourceType == 3) {
			shareMenu.addMenuItem(new ShareMenu.ShareMenuItem("咨询"));
			shareMenu.addMenuItem(new ShareMenu.ShareMenuItem("删除"));
			shareMenu.addMenuItem(new ShareMenu.ShareMenuItem("浏览原商品"));
		}

		shareMenu
				.setMenuItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Click positions map to the order in which items were added above, so the
						// two switches must stay in step with the addMenuItem calls.
						if (itemSourceType == 1 || itemSourceType == 0) {
							switch (position) {
							case 0:
								deleteItem(listItem);
								break;
							}
						} else {
							Intent intent;
							switch (position) {
							case 0:
								ItemShopInfo shopInfo = listItem
										.getItemShopInfo()[0];
								// Builds a minimal ShopItemModel holding the owner's id and name
								// to pass to the chat, together with the row's apply status.
								ShopItemModel shopItem = new ShopItemModel();
								shopItem.setUserId(shopInfo.getUserId());
								shopItem.setName(shopInfo.getUserName());

								// Type 3 uses the source id, and the other types use the parent
								// id.
								shopItem
										.setItemID(itemSourceType == 3 ? listItem
												.getSourceID() : listItem
												.getParentID());
								
								ChatHelper.chat(mContext, shopInfo.getUserId(),shopInfo.getUserName(), shopItem,  listItem.getApplyStatuID());
								
								break;
							case 1:
								deleteItem(listItem);
								break;
							case 2:
								// Opens the detail of the original item, chosen by the same type
								// rule as the consult entry.
								intent = new Intent(mContext,ItemDetailsActivity.class);
								intent.putExtra(
										ItemDetailsActivity.EXTRA_ID,
										itemSourceType == 3 ? listItem
												.getSourceID() : listItem
												.getParentID());
								mContext.startActivity(intent);
								break;
							}
						}
					}
				});

		shareMenu.show(v);
	}

	/**
	 * Asks for confirmation; only the positive button's listener starts OffShlefTask.
	 */
	private void deleteItem(final ShopItemListModel item) {

		ViewHub.showOkDialog(mContext, "提示", "确定要删除该商品吗？", "确定", "取消",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						new OffShlefTask(item).execute();
					}
				});
	}

	/**
	 * Needs at least one image; direct sharing goes straight to the WeChat timeline and bumps the
	 * share count, otherwise the share menu for the item is opened.
	 */
	private void shareToWx(ShopItemListModel listItem,boolean direct) {
		if (listItem.getImages().length > 0) {
			if(direct){
				List<String> imgUrls = new ArrayList<String>();
				for (String fileUrl : listItem.getImages()) {
					// Each picture URL is mapped to its download-size variant before it is handed
					// to the WeChat helper.
					imgUrls.add(ImageUrlExtends.getImageUrl(fileUrl,Const.DOWNLOAD_ITEM_SIZE));
				}
				WXHelper wxHelper = new WXHelper();
				// The retail price is appended as a raw double, so 12.5 gives "  ￥12.5" rather
				// than the two-decimal row format.
				String content = listItem.getIntroOrName() + "  ￥" + listItem.getRetailPrice(); 
				wxHelper.ShareToWXTimeLine(mContext,content ,imgUrls,listItem.getItemUrl(),true);
				ItemInfoProvider.increaseShareCount(mContext, listItem.getID());
				// Rebinds the rows so the share count label shows the increased value.
				notifyDataSetChanged();
			}else{
				shopShare(listItem);
			}
		
		} else {
			ViewHub.showShortToast(mContext, "商品没有任何图片可分享");
		}


	}
	
	private void shopShare(ShopItemListModel item){
		MirevoShare share = new MirevoShare(mContext,item);
		share.show();
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.tv_share_count:
			// Position tag set in getView for this row.
			int pos = (Integer) v.getTag();
			ShopItemListModel item = mdata.get(pos);
			shareToWx(item,true);
			break;
		case R.id.btn_popup:
			// getView sets this Boolean tag on every bind, so the cast has a value to read.
			boolean uploadFailed = (Boolean) v
					.getTag(R.id.tag_upload_failed);
			if (uploadFailed) {
				showFailedPopUp(v);
			} else {
				showPopUp(v);
			}
			break;
		case R.id.tv_address:
			AlertDialog.Builder builder = LightAlertDialog.Builder.create(mContext);
			final EditText et = new EditText(mContext);
			et.setBackgroundResource(R.drawable.single_bg);
			String address = v.getTag().toString();
			// The placeholder is cleared so the user starts from a blank field instead of editing
			// it.
			if (address.equals(DEFAULT_ADDRESS)) {
				address = "";
			}
			et.setText(address);
			ViewHub.editTextRequestKeyboard(mContext, et);
			builder.setView(et).setNegativeButton("取消", null)
					.setPositiveButton("保存", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// v is the tapped tvAddress, so the new text shows at once without a
							// rebind.
							TextView tv = (TextView) v;
							String newAddress = et.getText().toString();

							// 填写的备注是空，默认显示'[备注地址]'
							if (newAddress.length() == 0) {
								newAddress = DEFAULT_ADDRESS;
							}

							tv.setText(newAddress);
							
							// The raw text is saved, possibly empty; getView maps an empty backup
							// address back to the original address or the placeholder.
							int userId = (Integer) v.getTag(R.id.Tag_Userid);
							String address = et.getText().toString();
							// Saves the address remotely, then updateBackupAddress copies it
							// locally to every row of the same user.
							new BackupAddressTask(mContext, userId, address)
									.execute();
							updateBackupAddress(userId, address);
						}
					});
			builder.show();
			break;
		case R.id.iv_tel:
			String number = v.getTag().toString();
			// ACTION_DIAL opens the dialer with the number filled in and does not place the call.
			Intent dialIntent = new Intent(Intent.ACTION_DIAL,
					Uri.parse("tel:" + number));
			mContext.startActivity(dialIntent);
			break;
		case R.id.tv_username:
			ItemShopInfo shopInfo = (ItemShopInfo) v.getTag();

			// Rows of the logged-in user do not open a profile screen.
			if (mLoginUserId != shopInfo.getUserId()) {
				Intent userInfoIntent = new Intent(mContext,
						UserInfoActivity.class);

				userInfoIntent.putExtra(UserInfoActivity.EXTRA_USER_ID, shopInfo.getUserId());
				mContext.startActivity(userInfoIntent);
			}
			break;
		case R.id.tv_wx :
			// The owner id was stored as a string tag, so it is parsed back to an int for the chat
			// call.
			String userId = v.getTag(R.id.Tag_Userid).toString();
			String userName = v.getTag(R.id.Tag_Username).toString();
			int wx_pos = (Integer) v.getTag();
			ShopItemListModel wx_item = mdata.get(wx_pos);
			ShopItemModel chatItem = new ShopItemModel();
			chatItem.ID = wx_item.getItemID();
			chatItem.setIntro(wx_item.getIntro());
			chatItem.setName(wx_item.getName());
			chatItem.setCover(wx_item.getCover());
			ChatHelper.chat(mContext, Integer.valueOf(userId), userName, chatItem, 3);
			break;


		}
	}

	/**
	 * Changes every row whose first shop info has this user id, so all items from one shop show
	 * the same address after the refresh.
	 */
	private void updateBackupAddress(int userId, String address) {
		for (ShopItemListModel item : mdata) {
			if (item.getItemShopInfo()[0].getUserId() == userId) {
				ItemShopInfo shop = item.getItemShopInfo()[0];
				shop.setBackupAddress(address);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Failed uploads are keyed by their create-date string in the local upload database; resubmit
	 * resets the counter there and in the matching row, then starts the upload service, and delete
	 * removes the record and the first matching row.
	 */
	private void showFailedPopUp(View v) {
		int pos = (Integer) v.getTag(R.id.Tag_Position);
		final ShopItemListModel item = mdata.get(pos);
		ShareMenu menu = new ShareMenu(mContext);
		menu.addMenuItem(new ShareMenu.ShareMenuItem("再次提交"));
		menu.addMenuItem(new ShareMenu.ShareMenuItem("删除"));
		menu.setMenuItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch (position) {
				case 0:
					UploadItemDBHelper dbHelper = UploadItemDBHelper
							.getInstance(mContext);
					dbHelper.updateUploadCounter(item.getCreateDateStr(), 0);

					// Updates only the first row with the same create-date string so the list
					// stays in step with the database.
					for (ShopItemListModel m : mdata) {
						String createDateStr = m.getCreateDateStr();
						if (createDateStr.equals(item.getCreateDateStr())) {
							m.setUploadCounter(0);
							Log.d(TAG, "reupload ....");
							break;
						}
					}
					notifyDataSetChanged();
					mContext.startService(new Intent(mContext, UploadItemService2.class));
					break;
				case 1:
					dbHelper = UploadItemDBHelper.getInstance(mContext);
					dbHelper.deleteUploadItem(item.getCreateDateStr());
					// An explicit iterator is used so the row can be removed while the list is
					// being walked.
					Iterator<ShopItemListModel> it = mdata.iterator();
					while (it.hasNext()) {
						ShopItemListModel m = it.next();
						String createDateStr = m.getCreateDateStr();

						if (createDateStr.equals(item.getCreateDateStr())) {
							it.remove();
							break;
						}
					}
					notifyDataSetChanged();
					break;
				}
			}
		});
		menu.show(v);
	}

	public boolean isNetWorkAvailable() {
		return isNetWorkAvailable;
	}

	public void setNetWorkAvailable(boolean isNetWorkAvailable) {
		this.isNetWorkAvailable = isNetWorkAvailable;
	}

	private String getUploadState() {
		return isNetWorkAvailable ? "正在后台上传..." : "网络未连接，暂时无法上传";
	}

	/**
	 * New items go to the top of the list; the list is created when it is still null.
	 */
	public void addItem(ShopItemListModel item) {
		if (mdata == null) {
			mdata = new ArrayList<ShopItemListModel>();
		}

		mdata.add(0, item);
		notifyDataSetChanged();
	}

	/**
	 * Finds the row whose ID equals the new item's ItemID and swaps in the new object at the same
	 * index, keeping the old ID; a match on the third row gives index 2, and no match leaves the
	 * list unchanged.
	 */
	public void update(ShopItemListModel item) {
		if (mdata != null) {
			int index = -1;
			int orgId = -1;

			for (ShopItemListModel orgItem : mdata) {
				index++;

				if (orgItem.getID() == item.getItemID()) {
					orgId = orgItem.getID();
					break;
				}
			}

			if (orgId != -1) {
				mdata.remove(index);
				item.setID(orgId);
				mdata.add(index, item);

				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Copies the edited title, intro and the two prices converted with Double.valueOf into the
	 * first row with a matching ID, refreshes and stops; no match changes nothing.
	 */
	public void update(UpdateItem updateItem) {
		if (updateItem != null) {
			for (ShopItemListModel item : mdata) {
				if (item.getID() == updateItem.itemId) {
					 item.setName(updateItem.title);
					 item.setIntro(updateItem.getIntro());
					 item.setPrice(Double.valueOf(updateItem.agentPrice));
					 item.setRetailPrice(Double.valueOf(updateItem.retailPrice));
					notifyDataSetChanged();
					 
					 return;
				}
			}
		}
	}

	/**
	 * Builds a new picture adapter for each bind with at most three columns, so 5 URLs give 3
	 * columns and 2 URLs give 2.
	 */
	private void populateGridView(final GridView gridView, final String[] urls) {
		final PicGridViewAdapter gridAdapter = new PicGridViewAdapter(mContext);
		gridView.setAdapter(gridAdapter);
		final int num = urls.length < 3 ? urls.length : 3;
		gridView.setNumColumns(num);

		// The first grid is measured after layout through post, because its width is zero before
		// then; later grids take the stored width at once.
		if (mGridViewWidth == 0) {
			gridView.post(new Runnable() {

				@Override
				public void run() {
					mGridViewWidth = gridView.getMeasuredWidth();
					gridAdapter.setGridViewWidth(gridView.getMeasuredWidth());
					// Note: 必须先设置网格控件的宽度，再设置其数据源
					gridAdapter.setData(urls);
					gridAdapter.notifyDataSetChanged();
				}
			});
		} else {
			gridAdapter.setGridViewWidth(mGridViewWidth);
			// Note: 必须先设置网格控件的宽度，再设置其数据源
			gridAdapter.setData(urls);
			gridAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Passes both the ID and an UpdateItem snapshot of the row to the detail screen.
	 */
	private void toDetailActivity(int pos) {
		ShopItemListModel item = mdata.get(pos);
		Intent intent = new Intent(mContext, ItemDetailsActivity.class);
		intent.putExtra(ItemDetailsActivity.EXTRA_ID, item.getID());
		UpdateItem updateItem = ShopItemListModel.toUpdateItem(item);
		intent.putExtra(ItemDetailsActivity.EXTRA_UPDATE_ITEM, updateItem);
		mContext.startActivity(intent);
	}

	/**
	 * Resets visibilities that a recycled row may carry over: address and phone are shown only for
	 * other users' rows, and tvWx is always hidden.
	 */
	private void handleSelfWidgets(ViewHolder holder, boolean isSelf) {
		// 地址、电话对于自己隐藏
		holder.tvAddress.setVisibility(isSelf ? View.GONE : View.VISIBLE);
		holder.ivTel.setVisibility(isSelf ? View.GONE : View.VISIBLE);
		holder.tvWx.setVisibility(View.GONE);
	}
}
