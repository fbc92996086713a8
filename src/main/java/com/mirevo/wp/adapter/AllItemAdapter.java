/*
 * Binds each ShopItemListModel in mdata to a row showing the shop logo, user name, time, an HTML
 * intro with a collapsible line limit, a picture grid, prices and contact actions. The adapter
 * itself is the click listener for most row views. getView stores the row position, and for some
 * views a phone number, address or user id, in view tags. onClick reads those tags back to pick
 * the item from mdata and opens a dialog, activity, share, chat or background task. Taps on the
 * text or the picture grid go to the Listener set through setListener, and the buy icon goes to
 * IBuyClickListener.
 */
package com.mirevo.wp.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirevo.library.controls.LightAlertDialog;
import com.mirevo.library.controls.ShareMenu;
import com.mirevo.library.helper.ImageUrlExtends;
import com.mirevo.wp.AllItemActivity;
import com.mirevo.wp.R;
import com.mirevo.wp.ShareToWPActivity;
import com.mirevo.wp.UserInfoActivity;
import com.mirevo.wp.ViewHub;
import com.mirevo.wp.common.ChatHelper;
import com.mirevo.wp.common.Const;
import com.mirevo.wp.common.MirevoShare;
import com.mirevo.wp.common.WXHelper;
import com.mirevo.wp.model.ItemShopInfo;
import com.mirevo.wp.model.Share2WPItem;
import com.mirevo.wp.model.ShopItemListModel;
import com.mirevo.wp.model.ShopItemModel;
import com.mirevo.wp.provider.ItemInfoProvider;
import com.mirevo.wp.task.AgentShopTask;
import com.mirevo.wp.task.BackupAddressTask;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class AllItemAdapter extends MyBaseAdapter<ShopItemListModel> implements
		View.OnClickListener {
    /**
     * Line limit for the collapsed intro, read from the content_max_line integer resource in the
     * constructor; being static, it holds the value read by the most recently built instance.
     */
    private static int MAX_LINE ;
	private static final String TAG_EXPAND = "全文";
	private static final String TAG_COLLAPSE = "收起";
	public FragmentActivity mContext;
	private Listener mListener;
	/**
	 * Formats prices with two decimals, e.g. 12.5 becomes "12.50" and 3 becomes "3.00".
	 */
	private DecimalFormat df = new DecimalFormat("#0.00");
	private IBuyClickListener mIBuyClickListener;
	private Resources mResource;
	/**
	 * Measured width of the picture grid, 0 until a grid has been laid out; once cached, later
	 * rows size their pictures without waiting for a layout pass.
	 */
	private int mGridViewWidth;
	private Html.ImageGetter imageGetter;
	public AllItemAdapter(FragmentActivity context) {
		super(context);
		this.mContext = context;
		mResource = mContext.getResources();
		MAX_LINE = mResource.getInteger(R.integer.content_max_line);
		// Treats each <img> source in the intro HTML as a numeric drawable resource id, sized to a
		// square of Const.getQQFaceWidth; a source that does not parse or names no resource yields
		// a null drawable instead of throwing.
		imageGetter = new Html.ImageGetter() {
			public Drawable getDrawable(String source) {
				Drawable drawable = null;
				try {
					int rId = Integer.parseInt(source);
					 drawable = mResource.getDrawable(rId);
					 drawable.setBounds(0, 0, Const.getQQFaceWidth(mContext), Const.getQQFaceWidth(mContext));
				}catch( Exception e ){
					e.printStackTrace();
					drawable = null;
				}
				return drawable;
			}
		};
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
        // With an empty list the recycled view is returned unchanged, which may be null.
        int count = getCount();
		if (count == 0) {
            return convertView;
        }
		ViewHolder holder;
		// Listeners set here attach once per inflated row, while position-dependent tags are
		// rewritten on every bind below, so a recycled row routes clicks to its current item.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.lvitem_all_items, parent,
					false);
			holder = new ViewHolder();
			holder.tvShareToWp = (ImageView) convertView.findViewById(R.id.tv_agent);
			holder.tvShareToWp.setOnClickListener(this);

            holder.ivBuy = (ImageView) convertView.findViewById(R.id.iv_buy);
			holder.ivBuy.setOnClickListener(this);

			holder.tvShareCount = (TextView) convertView
					.findViewById(R.id.tv_share_count);
			holder.tvShareCount.setOnClickListener(this);

			holder.tvWx = (ImageView) convertView.findViewById(R.id.tv_wx);

			holder.tvAddress = (TextView) convertView
					.findViewById(R.id.tv_address);
			holder.tvAddress.setOnClickListener(this);

			holder.ivTel = convertView.findViewById(R.id.iv_tel);
			holder.ivTel.setOnClickListener(this);

			holder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
			holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
			holder.gridView = (GridView) convertView
					.findViewById(R.id.gv_pics);
			holder.userName = (TextView) convertView
					.findViewById(R.id.tv_username);
			holder.content = (TextView) convertView
					.findViewById(R.id.tv_content);
			holder.tvExpand = (TextView) convertView.findViewById(R.id.tv_expand_content);
			holder.supplyPrice = (TextView) convertView
					.findViewById(R.id.tv_supply_price);
			holder.btnPopup = (ImageButton)convertView.findViewById(R.id.btn_popup);
			holder.retailPrice = (TextView) convertView
					.findViewById(R.id.tv_retail_price);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final ViewHolder holder1 = holder;
		final ShopItemListModel listItem = mdata.get(position);
		// Only the first shop info entry is read; an empty array throws here.
		final ItemShopInfo shopInfo = listItem.getItemShopInfo()[0];
		String intro = listItem.getIntroOrName();

		Spanned introHtml = ShopItemListModel.getTextHtml(intro, mContext, imageGetter);
		final double supplyPrice = listItem.getPrice();
		final double retailPrice = listItem.getRetailPrice();
		String prettyTime = listItem.getShowTime();
		final String shopLogoUrl = Const.getShopLogo(listItem.getUserid());

		final String userName = listItem.getUserName();
		int applyStatuID = listItem.getApplyStatuID();
		final String[] picsUrl = listItem.getImages();

		holder.userName.setText(userName);
		holder.tvDate.setText(prettyTime);
		holder.content.setText(introHtml);
		holder.content.setTag(intro);

		// tv_wx carries the position as its plain tag plus the shop user id and name under keyed
		// tags, all read back in onClick's tv_wx case.
		final String userid = shopInfo.getUserId() + "";
		final String username = shopInfo.getUserName();
		holder.tvWx.setTag(position);
		holder.tvWx.setTag(R.id.Tag_Userid, userid);
		holder.tvWx.setTag(R.id.Tag_Username, username);
		holder.tvWx.setOnClickListener(this);

		// The dial icon shows only when a mobile number exists and applyStatuID is 3; the number
		// becomes the tag that the iv_tel case dials.
		String phoneNum = shopInfo.getMobile();
		if (TextUtils.isEmpty(phoneNum)) {
			holder.ivTel.setVisibility(View.GONE);
		} else {
			if(applyStatuID==3) { // 是代理才显示电话
				holder.ivTel.setVisibility(View.VISIBLE);
				holder.ivTel.setTag(phoneNum);
			}else {
				holder.ivTel.setVisibility(View.GONE);
			}
		}

		// A non-empty backup address overrides the shop address; if both are empty the placeholder
		// "[备注地址]" is shown, which the tv_address case turns back into an empty edit field.
		String address = shopInfo.getAddress();
		String backupAddress = shopInfo.getBackupAddress();
		if (!TextUtils.isEmpty(backupAddress)) {
			address = backupAddress;
		}
		if (TextUtils.isEmpty(address)) {
			address = "[备注地址]";
		}
		holder.tvAddress.setText(address);
		holder.tvAddress.setTag(address);
		holder.tvAddress.setTag(R.id.Tag_Position, position);

		holder.tvShareCount.setText(ItemInfoProvider.getShareCount(mContext,
				listItem.getID()));
		holder.tvShareCount.setTag(position);

		// Long press vibrates, tints the text and offers to copy the raw intro stored in the
		// content tag rather than the rendered HTML.
		holder.content.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				Vibrator myVibrator = (Vibrator) mContext
						.getSystemService(mContext.VIBRATOR_SERVICE);
				myVibrator.vibrate(50);
				v.setBackgroundResource(R.color.lightgray);
				ViewHub.showCopyView(mContext, v, v.getTag().toString(),
						true);
				// Consumed, so the release does not click the row open as well.
				return true;
			}
        });

		// Line count is only known after layout, so the check is posted; the full line count is
		// compared before the limit is applied. For example, 7 lines with MAX_LINE 5 shows "全文"
		// and clips to 5. Every rebind resets the row to collapsed.
		holder.content.post(new Runnable() {
			public void run() {
				int lineCount = holder1.content.getLineCount();
				final boolean isOverFull = lineCount > MAX_LINE;
				holder1.tvExpand.setVisibility(isOverFull ? View.VISIBLE : View.GONE);
				holder1.tvExpand.setText(TAG_EXPAND);
				holder1.content.setMaxLines(MAX_LINE);
			}
		});
		// The label text holds the expand state: "全文" means collapsed, so a click raises the limit
		// to 100 lines and switches to "收起"; the next click restores MAX_LINE.
		holder.tvExpand.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final boolean isExpand = holder1.tvExpand.getText()
						.toString().equals(TAG_EXPAND);
				holder1.content.setMaxLines(isExpand ? 100 : MAX_LINE);
				holder1.tvExpand.setText(isExpand ? TAG_COLLAPSE : TAG_EXPAND);
			}
		});

		// While an agent application is pending or refused (status 1 or 2), only the retail price
		// is shown, in the supply price slot; otherwise supply and retail appear separately.
		if(applyStatuID==1 || applyStatuID==2){ // 申请中或申请被拒绝
			holder.supplyPrice.setText("上家零售："+"¥" +df.format(retailPrice));
			holder.retailPrice.setText("");
		}else {
			holder.supplyPrice.setText("上家供货: " + "¥"+df.format(supplyPrice));
			holder.retailPrice.setText("上家零售："+"¥" + df.format(retailPrice));
		}

		String iconUrl = ImageUrlExtends.getImageUrl(shopLogoUrl,1);
		Picasso.with(mContext).load(iconUrl).into(holder.ivIcon);
        holder.content.setOnClickListener(new OnItemClickListener(position));

		// Tapping any picture opens the whole item through the listener; the index of the tapped
		// picture is not used.
		holder.gridView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int pos, long id) {
						ShopItemListModel item = mdata
								.get(position);
						mListener.onItemClick(item);
					}
				});
		populateGridView(holder.gridView, picsUrl);

        // These keyed Tag_Position tags are what onClick reads to find the row's item.
        holder.btnPopup.setOnClickListener(this);
        holder.btnPopup.setTag(R.id.Tag_Position, position);
		holder.userName.setOnClickListener(this);
		holder.userName.setTag(R.id.Tag_Position, position);

		holder.ivIcon.setOnClickListener(this);
		holder.ivIcon.setTag(R.id.Tag_Position, position);

		holder.userName.setOnClickListener(this);

		holder.tvShareToWp.setTag(R.id.Tag_Position, position);
        holder.ivBuy.setTag(R.id.Tag_Position, position);
		return convertView;
	}

	/**
	 * Gives the grid a fresh adapter on every bind, with at most 3 columns: 2 urls give 2 columns,
	 * and 5 give 3. The first call waits for the grid to be measured and caches that width in
	 * mGridViewWidth; later calls load the pictures at once.
	 */
	private void populateGridView(final GridView gridView, final String[] urls) {
		final PicGridViewAdapter gridAdapter = new PicGridViewAdapter(mContext);
		gridView.setAdapter(gridAdapter);
		gridView.setNumColumns(urls.length < 3 ? urls.length : 3);
		if (mGridViewWidth == 0) {
			gridView.post(new Runnable() {
				public void run() {
					mGridViewWidth = gridView.getMeasuredWidth();
					gridAdapter.setGridViewWidth(gridView.getMeasuredWidth());
					gridAdapter.setData(urls);
					gridAdapter.notifyDataSetChanged();
				}
			});
		} else {
			gridAdapter.setGridViewWidth(mGridViewWidth);
			gridAdapter.setData(urls);
			gridAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Shows a one-entry menu anchored on the button; choosing "分享" shares the tagged item through
	 * shareToWeChat's non-timeline path.
	 */
	private void showPopUp(View v) {
		final int pos = Integer.valueOf(v.getTag(R.id.Tag_Position) + "");
		ShareMenu shareMenu = new ShareMenu(mContext);
		shareMenu.addMenuItem(new ShareMenu.ShareMenuItem("分享")).setMenuItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {
						shareToWeChat(mdata.get(pos), false);
					}
				}).show(v);
	}

	/**
	 * Branches on applyStatuID. Statuses 0 and 2 offer to apply as agent, and 1 only shows a
	 * toast. Status 3 opens ShareToWPActivity with a Share2WPItem built from ids, name, prices and
	 * intro, whose result goes to the activity under REQUEST_SHARE_TO_WP. Other values do nothing.
	 */
	private void shareToWp(final ShopItemListModel item) {
		int applyId = item.getApplyStatuID();
		String msg = null;
		switch (applyId) {
			case 0:
				msg = "您必须先申请成为该供货商的代理，才能转发商品到我的微铺，是否立即申请？";
				showAgentDialog(item, msg);
				break;

			case 1:
				ViewHub.showShortToast(mContext, "您代理申请供货商还在审核中，审核期间商品不能转到微铺");
				break;
			case 2:
				msg = "您申请成为该供货商的代理被拒绝，是否重新申请？申请通过之后才能转发商品到我的微铺";
				showAgentDialog(item, msg);
				break;
			case 3:
				Intent intent = new Intent(mContext,
						ShareToWPActivity.class);
				Share2WPItem shareItem = new Share2WPItem(item.getID()+"",
                        item.getUserid()+"", item.getName(),
						item.getPrice()+"", item.getRetailPrice()+"");
                shareItem.setIntro(item.getIntroOrName());
				intent.putExtra("EXTRA_SHARE_ITEM",
						shareItem);
				mContext.startActivityForResult(intent,
						AllItemActivity.REQUEST_SHARE_TO_WP);
				break;
		}
	}

	/**
	 * Confirming runs AgentShopTask for the item's shop. When it finishes, every item of that shop
	 * in mdata gets status 1, but no refresh is requested here, so rows reflect it on their next
	 * bind.
	 */
	private void showAgentDialog(final ShopItemListModel item, String msg) {
		ViewHub.showOkDialog(mContext, "提示", msg, "申请代理", "放弃", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AgentShopTask agentShopTask  = new AgentShopTask(mContext,item.getUserid(), item.getApplyStatuID());
                agentShopTask.setCallback(new AgentShopTask.Callback() {
					@Override
					public void onAgentFinished() {
						for(ShopItemListModel tmpItem : mdata) {
							if (tmpItem.getUserid() == item.getUserid()) {
								tmpItem.setApplyStatuID(1);
							}
						}
					}
				});
                agentShopTask.execute();
			}
		});
	}

	/**
	 * Items without images only show a toast. In timeline mode, image urls are resized to
	 * DOWNLOAD_ITEM_SIZE and posted with the intro and retail price, then the stored share count
	 * is raised and the list refreshed so the counter updates. Otherwise the MirevoShare dialog is
	 * shown.
	 */
	private void shareToWeChat(final ShopItemListModel item, boolean isWenXinTousheStyle) {
		 if(item.getImages().length > 0) {
			 if (isWenXinTousheStyle) { // 微信微投稿模式
				 List<String> imgUrls = new ArrayList<String>();
				 for (String fileUrl : item.getImages()) {
					 imgUrls.add(ImageUrlExtends.getImageUrl(fileUrl, Const.DOWNLOAD_ITEM_SIZE));
				 }
				 WXHelper wxHelper = new WXHelper();
				 final String content = item.getIntroOrName() + "  ￥" + item.getRetailPrice();
				 wxHelper.ShareToWXTimeLine(mContext, content, imgUrls, item.getItemUrl(), false);
				 ItemInfoProvider.increaseShareCount(mContext, item.getID());
				 notifyDataSetChanged();
			 } else {
				 shopShare(item);
			 }
		 }else{
			 ViewHub.showLongToast(mContext, "商品没有任何图片可分享");
		 }
	}

	private void shopShare(ShopItemListModel item) {
		MirevoShare share =new MirevoShare(mContext, item);
		share.show();
	}

	@Override
	public void onClick(View v) {
		// Each case reads the data that getView stored on the clicked view's tags.
		switch (v.getId()) {
            case R.id.iv_icon:
            case R.id.tv_username:{
                int pos = (Integer) v.getTag(R.id.Tag_Position);
                ShopItemListModel item = mdata.get(pos);
                int userId = item.getUserid();
                Intent userInfoIntent = new Intent(mContext, UserInfoActivity.class);
                userInfoIntent.putExtra("EXTRA_USER_ID", userId);
                mContext.startActivity(userInfoIntent);
            }
                break;
			// Opens an edit dialog prefilled with the shown address, with the placeholder turned
			// into an empty field. Saving shows the text, or the placeholder if it is blank. The
			// raw text is sent via BackupAddressTask for the shop of the tagged row and copied
			// into every item of that shop.
			case R.id.tv_address:
				final AlertDialog.Builder builder = LightAlertDialog.Builder
						.create(mContext);
				final EditText et = new EditText(mContext);
				et.setBackgroundResource(R.drawable.single_bg);
				String address = v.getTag().toString();
				if (address.equals("[备注地址]")) {
					address = "";
				}
				et.setText(address);
				ViewHub.editTextRequestKeyboard(mContext, et);
				builder.setView(et)
						.setNegativeButton("取消", null)
						.setPositiveButton("保存",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										final TextView tv = (TextView) v;
										String newAddress = et.getText()
												.toString();
										if (newAddress.length() == 0) {
											newAddress = "[备注地址]";
										}
										tv.setText(newAddress);
										int pos = (Integer) v
												.getTag(R.id.Tag_Position);
										int userId = mdata.get(pos)
												.getItemShopInfo()[0]
												.getUserId();
										String address = et.getText()
												.toString();
										BackupAddressTask task = new BackupAddressTask(
												mContext, userId, address);
										task.execute();
										updateBackupAddress(userId, address);
									}
								});
				builder.show();
				break;

			case R.id.tv_agent: {
				final int location = (Integer) v.getTag(R.id.Tag_Position);
				ShopItemListModel shareItem = mdata.get(location);
				shareToWp(shareItem);
				break;
			}
			case R.id.iv_tel:
				String number = v.getTag().toString();
				Intent intent = new Intent(Intent.ACTION_DIAL,
						Uri.parse("tel:" + number));
				mContext.startActivity(intent);
				break;

			// tv_share_count's plain tag is the position; this path uses the timeline share mode.
			case R.id.tv_share_count: {
				final int sharePos = (Integer) v.getTag();
				shareToWeChat(mdata.get(sharePos), true);
				break;
			}
			// Builds a minimal ShopItemModel of id, intro, name and cover to attach to a chat with
			// the shop's user.
			case R.id.tv_wx: {
				final String userid = v.getTag(R.id.Tag_Userid)
						.toString();
				final String username = v.getTag(R.id.Tag_Username)
						.toString();
				final int pos = (Integer) v.getTag();
                final ShopItemListModel wx_item = mdata.get(pos);
				final ShopItemModel item = new ShopItemModel();
				item.ID = wx_item.getItemID();
                item.setIntro(wx_item.getIntro());
                item.setName(wx_item.getName());
                item.setCover(wx_item.getCover());

				ChatHelper.chat(mContext, Integer.valueOf(userid), username, item, wx_item.getApplyStatuID());
				break;
			}
            case R.id.iv_buy: {
                final int pos = (Integer) v.getTag(R.id.Tag_Position);
                if (mIBuyClickListener != null)
                    mIBuyClickListener.buyOnClickListener(mdata.get(pos));
                break;
            }
            case R.id.btn_popup:
                showPopUp(v);
                break;
		}
	}

    /**
	 * 更新备注地址
	 */
	private void updateBackupAddress(int userId, String address) {
		// Updates every item with that user id, since one shop's address appears on all its items,
		// then redraws the rows.
		for (ShopItemListModel item : mdata) {
			if (item.getUserid() == userId) {
				ItemShopInfo shop = item.getItemShopInfo()[0];
				shop.setBackupAddress(address);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Keeps the position captured at bind time; a new instance is made on every bind, so a
	 * recycled row points at its current item.
	 */
	private  class OnItemClickListener implements View.OnClickListener {
		private int mPos;

		public OnItemClickListener(int pos) {
			mPos = pos;
		}

		@Override
		public void onClick(View v) {
			ShopItemListModel item = mdata.get(mPos);
			mListener.onItemClick(item);
		}
	}

	/**
	 * Shows a MirevoShare dialog with platforms 2 and 1 added through addPlatforms.
	 */
	private void wxTalk(ShopItemListModel item, boolean silent) {
		MirevoShare share = new MirevoShare(mContext, item);
		share.addPlatforms(2, 1);
		share.show();
	}

	/**
	 * Caches a row's child views so rebinding skips findViewById.
	 */
	private static class ViewHolder {
		private TextView tvShareCount;
		private TextView tvDate;
		private ImageView ivIcon;
		ImageButton btnPopup;
		private GridView gridView;
		TextView userName;
		private ImageView ivBuy;
		private ImageView tvShareToWp;
		private ImageView tvWx;
		private View ivTel;
		TextView content;
		TextView supplyPrice;
		TextView retailPrice;
		TextView tvExpand;
		private TextView tvAddress;
	}

	public static interface Listener {
		void onItemClick(ShopItemListModel item);
	}

	public void setListener(Listener l) {
		mListener = l;
	}

	/**
	 * Removes the first item whose ID matches and refreshes. Breaking right after the removal
	 * keeps the for-each iterator from advancing over the changed list. If nothing matches, the
	 * list is unchanged.
	 */
	public void remove(int id) {
		for (ShopItemListModel item : mdata) {
			if (item.getID() == id) {
				mdata.remove(item);
				notifyDataSetChanged();
				break;
			}
		}
	}

	public static interface IBuyClickListener {
		public void buyOnClickListener(ShopItemListModel item);
	}

	public void setIBuyClickListener(IBuyClickListener l) {
		mIBuyClickListener = l;
	}
}
