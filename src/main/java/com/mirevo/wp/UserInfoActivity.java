/*
 * Shows another user's profile card. onCreate reads the user id from the launching intent, builds
 * the custom title bar and views, then runs a LOAD_DATA Task whose result goes to userinfoLoaded,
 * which fills the shop, remark, address, cover grid and credit views and decides whether the
 * follow button shows. Later actions (follow, unfollow, add chat friend, set remark or address)
 * each start a new Task with their own Step: the network call runs off the main thread and
 * onPostExecute updates the views and the shared mUserInfo. The overflow menu and onAgentClick
 * read the apply status kept in mUserInfo, so they depend on loading having finished.
 */
package com.mirevo.wp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.easemob.chat.EMContactManager;
import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.library.controls.VerticalPopMenu;
import com.mirevo.library.controls.VerticalPopMenu.VerticalPopMenuItem;
import com.mirevo.library.helper.ImageUrlExtends;
import com.mirevo.wp.adapter.PicGridViewAdapter;
import com.mirevo.wp.api.AccountAPI;
import com.mirevo.wp.api.BuyOnlineAPI;
import com.mirevo.wp.api.ShopSetAPI;
import com.mirevo.wp.common.ChatHelper;
import com.mirevo.wp.common.Const;
import com.mirevo.wp.common.MirevoShare;
import com.mirevo.wp.common.SpManager;
import com.mirevo.wp.eventbus.BusEvent;
import com.mirevo.wp.model.ChatUserModel;
import com.mirevo.wp.model.ShopItemListModel;
import com.mirevo.wp.model.UserInfo;
import com.mirevo.wp.task.AgentShopTask;
import com.mirevo.wp.task.UnAgentShopTask;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * 
 * 用户信息资料
 * 
 */
public class UserInfoActivity extends Activity implements OnClickListener {
	/**
	 * Intent extra key for the int id of the user whose card is shown; if the extra is missing,
	 * initData falls back to -1.
	 */
	public static final String EXTRA_USER_ID = "EXTRA_USER_ID";

	private static final String TAG = UserInfoActivity.class.getSimpleName();

	private Context mContext = this;

	private LoadingDialog mLoadingDialog;

	private int mUserId;
	/**
	 * Set once LOAD_DATA finishes (null if loading returned nothing), then mutated in place by the
	 * follow and agent callbacks so the menu reflects the latest state.
	 */
	private UserInfo mUserInfo;
	/**
	 * True when the loaded user has shop info; gates the cover grid, the credit link, remark
	 * editing and most overflow menu items.
	 */
	private boolean mHasShop;

	private TextView mTvDesc;
	private TextView mTvAddress;
	private TextView mTvPhone;
	private TextView mTvShopName;
	private TextView mTvUserName;
	private TextView mTvSignature;
	private GridView mPicGridView;
	private Button mBtnFollow;
	private Button mBtnSendMsg;
	/**
	 * Column count comes from a resource integer and also caps how many cover images are shown.
	 */
	private int mPicColumns;
	/**
	 * True when the card belongs to the logged-in user; then the agent, unfollow and share menu
	 * items are dropped.
	 */
	private boolean mIsSelf;
	private TextView mTvCredit;
	/**
	 * The title bar's image view is reused as the overflow menu button.
	 */
	private ImageView mBtnMore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, and setFeatureInt after it, or the
		// custom title layout is not applied.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_user_info);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.layout_titlebar_default);
		// initData and initView run before the Task because its onPreExecute starts
		// mLoadingDialog, which initView creates.
		initData();
		initView();
		new Task(Step.LOAD_DATA).execute();
	}

	private void initData() {
		mUserId = getIntent().getIntExtra(EXTRA_USER_ID, -1);
		mIsSelf = mUserId == SpManager.getUserId(this);
		mPicColumns = mContext.getResources().getInteger(
				R.integer.userinfo_pic_col_num);
	}

	private void initView() {
		initTitleBar();
		mLoadingDialog = new LoadingDialog(this);
		mTvDesc = (TextView) findViewById(R.id.tv_desc);
		mTvAddress = (TextView) findViewById(R.id.tv_address);
		mTvPhone = (TextView) findViewById(R.id.tv_phone);
		mTvShopName = (TextView) findViewById(R.id.tv_shop_name);
		mTvUserName = (TextView) findViewById(R.id.tv_user_name);
		mTvSignature = (TextView) findViewById(R.id.tv_signature);
		mPicGridView = (GridView) findViewById(R.id.gv_pics);
		mBtnFollow = (Button) findViewById(R.id.btn_follow);
		mBtnSendMsg = (Button) findViewById(R.id.btn_send_msg);
		mTvCredit = (TextView) findViewById(R.id.tv_credit);
	}

	private void initTitleBar() {
		((TextView) findViewById(R.id.titlebar_tvTitle)).setText("用户名片");
		Button btnLeft = (Button) findViewById(R.id.titlebar_btnLeft);
		btnLeft.setText(R.string.titlebar_btnBack);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(this);
		mBtnMore = (ImageView) findViewById(R.id.titlebar_icon_loading);
		mBtnMore.setBackgroundResource(R.drawable.open_list);
		mBtnMore.setVisibility(View.VISIBLE);
		mBtnMore.setOnClickListener(this);
	}

	/**
	 * Runs on the main thread with the LOAD_DATA result; a null result only clears mUserInfo and
	 * leaves every view at its layout default.
	 */
	public void userinfoLoaded(UserInfo userInfo) {
		mUserInfo = userInfo;
		if (userInfo == null) {
			Log.e(TAG, "加载用户信息为空");
			return;
		}

		// Status 0 with no follow shows the button here; for a user without a shop the later
		// branch hides it again.
		if (userInfo.getApplyStatuId() == 0 && !userInfo.isFollowing()) {
			setBtnFollowVisibility(View.VISIBLE);
		}

		ImageView icon = (ImageView) findViewById(R.id.iv_shop_logo);
		String logoUrl = Const.getShopLogo(userInfo.getUserId());
		if (!TextUtils.isEmpty(logoUrl)) {
			Picasso.with(this).load(logoUrl).into(icon);
		}
		mTvUserName.setText(userInfo.getUserName());

		UserInfo.ShopInfo shopInfo = userInfo.getShopInfo();
		UserInfo.BackupInfo backInfo = userInfo.getBackupInfo();

		// Without shop info the shop name reads "未开通" and the signature is hidden, while the phone
		// text is left untouched.
		if (shopInfo == null) {
			mTvSignature.setVisibility(View.GONE);
			mTvShopName.setText("未开通");
			mHasShop = false;
		} else {
			mHasShop = true;
			mTvShopName.setText(shopInfo.getShopName());
			mTvShopName.setOnClickListener(this);
			mTvPhone.setText(shopInfo.getMobile());
			mTvSignature.setText(shopInfo.getSignature());
		}

		// With a shop, a non-empty remark address wins over the shop address; e.g. remark "" and
		// shop "A Street" shows "A Street". Users without a shop never get an address.
		if (backInfo == null) {
			String address = shopInfo == null ? null : shopInfo.getAddress();
			if (mHasShop) {
				mTvAddress.setText(address);
			}
		} else {
			String desc = backInfo.getDesc();
			mTvDesc.setText(desc);
			if (mHasShop) {
				String backAddress = backInfo.getAddress();
				String shopAddress = shopInfo.getAddress();
				if (TextUtils.isEmpty(backAddress))
					mTvAddress.setText(shopAddress);
				else
					mTvAddress.setText(backAddress);
			}
		}

		if (mHasShop) {
			ShopItemListModel[] shopItems = userInfo.getShopItems();
			// E.g. five items with four columns gives four URLs taken from the first four covers;
			// zero items leaves the grid without an adapter.
			int itemLen = shopItems == null ? 0 : shopItems.length;
			if (itemLen > mPicColumns)
				itemLen = mPicColumns;

			if (itemLen > 0) {
				String[] urls = new String[itemLen];
				for (int i = 0; i < itemLen; i++) {
					urls[i] = shopItems[i].getCover();
				}
				populateGridView(mPicGridView, urls);
			}
		} else {
			mPicGridView.setVisibility(View.GONE);
		}

		if (mHasShop) {
			// Statuses 0 and 2 show the follow button only when not already following; other
			// statuses keep whatever visibility the button already has.
			switch (mUserInfo.getApplyStatuId()) {
			case 0:
			case 2:
				if (!mUserInfo.isFollowing())
					setBtnFollowVisibility(View.VISIBLE);
				break;
			}
		} else {
			setBtnFollowVisibility(View.GONE);
		}

		LinearLayout layoutCredit = (LinearLayout) findViewById(R.id.layout_credit);
		// Sellers get clickable credit rows that open ShopCreditActivity; buyers get buyer stars
		// with the arrow hidden and no click listeners.
		if (mHasShop) {
			mTvCredit.setText("商家信誉");
			findViewById(R.id.top_layout_credit).setOnClickListener(this);
			layoutCredit.setOnClickListener(this);
			ViewHub.drawSellerCreditLevel(mContext, layoutCredit,
					mUserInfo.getShopCredit().getId());
		} else {
			mTvCredit.setText("拿货星级");
			ViewHub.drawBuyerCreditLevel(mContext, layoutCredit, mUserInfo.getBuyerCredit().getId());
			findViewById(R.id.iv_arrow_right).setVisibility(View.GONE);
		}
		
		// The phone row stays visible only for apply status 3.
		if(mUserInfo.getApplyStatuId() != 3){
			findViewById(R.id.layout_phone).setVisibility(View.GONE);
		}
	}

	private void populateGridView(final GridView gridView, final String[] urls) {
		// The adapter starts empty; posting the data fill defers it until after layout, so
		// getMeasuredWidth returns the real width instead of 0.
		final PicGridViewAdapter gridAdapter = new PicGridViewAdapter(mContext);
		gridView.setAdapter(gridAdapter);
		gridAdapter.setNumColumns(mPicColumns);
		gridView.post(new Runnable() {
			@Override
			public void run() {
				gridAdapter.setGridViewWidth(gridView.getMeasuredWidth());
				gridAdapter.setData(urls);
				gridAdapter.notifyDataSetChanged();
			}
		});
		// Any cell, whatever its position, opens the full item list.
		gridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				toShopList();
			}
		});
	}

	/**
	 * 跳转到货源列表
	 */
	private void toShopList() {
		Intent detail = new Intent(mContext, ShopItemsActivity.class);
		// The id is passed as a String under "Userid", not as an int.
		detail.putExtra("Userid", "" + mUserId);
		detail.putExtra("Username", mTvUserName.getText().toString());
		mContext.startActivity(detail);
	}

	private void followVendorsChanged() {
		EventBus eventBus = EventBus.getDefault();
		// Posted sticky so subscribers registering later still receive event 1.
		eventBus.postSticky(BusEvent.getEvent(1));
	}

	/**
	 * Prefills the dialog with the current remark; OK starts a SET_DESC Task whose result rewrites
	 * mTvDesc.
	 */
	private void setDesc() {
		ViewHub.showEditDialog(mContext, "设置备注", mTvDesc.getText().toString(),
				new ViewHub.EditDialogListener() {
					@Override
					public void onOkClick(DialogInterface dialog, EditText et) {
						String desc = et.getText().toString();
						new Task(Step.SET_DESC).execute(desc);
					}
				});
	}

	private void setAddress() {
		// Same flow as setDesc, but the result rewrites mTvAddress and the Task calls the address
		// remark API.
		ViewHub.showEditDialog(mContext, "备注地址", mTvAddress.getText().toString(),
				new ViewHub.EditDialogListener() {
					@Override
					public void onOkClick(DialogInterface dialog, EditText et) {
						String address = et.getText().toString();
						new Task(Step.SET_ADDRESS).execute(address);
					}
				});
	}

	private void showOverflowMenu(View anchorView) {
		VerticalPopMenu menu = new VerticalPopMenu(this);
		menu.setDrawableDivider(R.drawable.line1);

		// LinkedHashSet keeps insertion order and ignores a second add of the same item, so the
		// later adds change nothing and only the removals shape the final list.
		final LinkedHashSet<VerticalPopMenuItem> items = new LinkedHashSet<VerticalPopMenu.VerticalPopMenuItem>();
		final VerticalPopMenuItem agentItem = new VerticalPopMenuItem(0, 0,
				"申请代理");
		final VerticalPopMenuItem followItem = new VerticalPopMenuItem(1, 0,
				"取消关注");
		final VerticalPopMenuItem weixunItem = new VerticalPopMenuItem(2, 0,
				"加为微询好友");
		final VerticalPopMenuItem shareItem = new VerticalPopMenuItem(3, 0,
				"分享他的名片");
		items.add(agentItem);
		items.add(followItem);
		items.add(weixunItem);
		items.add(shareItem);

		menu.setMenuItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The item ids 0 to 3 given in the constructors decide the action, not the
				// position, which shifts as items are removed.
				switch ((int) id) {
				case 0:
					onAgentClick(agentItem);
					break;
				case 1:
					new Task(Step.UNFOLLOW).execute();
					break;
				case 2:
					new Task(Step.ADD_FRIEND).execute();
					break;
				case 3:
					onShareUserInfoClick();
					break;
				}
			}
		});

		// 微询菜单显示 start
		boolean showAddFrd = mUserId != SpManager.getUserId(this);
		// The friend item shows only for other users who are not yet in the chat contact map,
		// keyed by the user id as a String.
		if (showAddFrd) {
			Map<String, ChatUserModel> frdMap = BWApplication.getInstance()
					.getContactList();
			ChatUserModel user = frdMap.get(String.valueOf(mUserId));
			showAddFrd = user == null;
		}
		if (showAddFrd)
			items.add(weixunItem);
		else
			items.remove(weixunItem);
		// 微询菜单显示 end

		if (!mIsSelf && mHasShop) {
			// The apply status is stored as the agent item's tag so onAgentClick can read and
			// update it later.
			int applyStatuId = mUserInfo.getApplyStatuId();
			agentItem.setTag(applyStatuId);

			boolean following = mUserInfo.isFollowing();

			switch (applyStatuId) {
			case 0:
			case 2:
				// Unfollow is offered only under status 0 or 2 and only when already following;
				// statuses 1 and 3 never offer it.
				if (following)
					items.add(followItem);
				else
					items.remove(followItem);

				agentItem.itemText = "申请代理";
				break;
			case 1:
				items.remove(followItem);
				agentItem.itemText = "代理申请中";
				break;
			case 3:
				agentItem.itemText = "取消代理";
				items.remove(followItem);
				break;
			}
		} else {
			// On one's own card or a card without a shop, only the friend item can remain.
			items.remove(agentItem);
			items.remove(followItem);
			items.remove(shareItem);
		}

		menu.addMenuItems(new ArrayList<VerticalPopMenuItem>(items)).show(
				anchorView);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_shop_name:
			toShopList();
			break;
		case R.id.layout_credit:
		case R.id.top_layout_credit: {
			// Guards against opening credit for buyers.
			if (!mHasShop)
				return;
			Intent creditIntent = new Intent(this, ShopCreditActivity.class);
			creditIntent.putExtra("EXTRA_USER_ID",
					mUserInfo.getUserId());
			startActivity(creditIntent);
			break;
		}
		case R.id.tv_desc:
			if (mHasShop)
				setDesc();
			break;
		case R.id.tv_address:
			if (mHasShop)
				setAddress();
			break;
		case R.id.tv_phone:
			String number = mTvPhone.getText().toString();
			// Dials only an all-digit number; e.g. "+8613800000000" or a hyphenated number is
			// ignored.
			if (!TextUtils.isEmpty(number) && TextUtils.isDigitsOnly(number)) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri
						.parse("tel:" + number));
				mContext.startActivity(intent);
			}
			break;
		case R.id.btn_follow:
			new Task(Step.FOLLOW).execute();
			break;
		case R.id.btn_send_msg:
			// Sends apply status 0 when the profile has not loaded.
			ChatHelper.chat(mContext, mUserId, mTvUserName.getText().toString(), null, mUserInfo == null ? 0 : mUserInfo.getApplyStatuId());
			break;
		case R.id.titlebar_btnLeft:
			finish();
			break;
		case R.id.titlebar_icon_loading:
			showOverflowMenu(v);
			break;
		}
	}

	private void onAgentClick(final VerticalPopMenuItem item) {
		// The tag holds the apply status set in showOverflowMenu. Statuses 0 and 2 apply for
		// agency and on success move to 1 with the follow button hidden.
		final int applyId = (Integer) item.getTag();
		switch (applyId) {
		case 0:
		case 2:
			AgentShopTask agentTask = new AgentShopTask(mContext, mUserId,
					applyId);
			agentTask.setCallback(new AgentShopTask.Callback() {
				@Override
				public void onAgentFinished() {
					item.setTag(1);
					mUserInfo.setApplyStatuId(1);
					setBtnFollowVisibility(View.GONE);
				}
			});
			agentTask.execute();
			break;
		case 1:
			// Pending status asks for confirmation before cancelling; on success the status resets
			// to 0, not following, and the follow button shows again.
			ViewHub.showOkDialog(mContext, "提示",
					"您代理申请供货商还在审核中, 是否取消代理申请？", "取消代理申请", "继续等待",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							UnAgentShopTask unAgentTask = new UnAgentShopTask(
									mContext, UnAgentShopTask.Step.CANCEL_APPLY,
									mUserId);
							unAgentTask
									.setCallback(new UnAgentShopTask.Callback() {

										@Override
										public void onAgentFinished() {
											mUserInfo.setApplyStatuId(0);
											mUserInfo.setFollowing(false);
											setBtnFollowVisibility(View.VISIBLE);
										}
									});
							unAgentTask.execute();
						}

					});
			break;
		case 3:
			// Status 3 cancels an active agency and resets to status 0, not following, with the
			// follow button visible.
			UnAgentShopTask unAgentTask = new UnAgentShopTask(mContext,
					UnAgentShopTask.Step.UNAGENT, mUserId);
			unAgentTask.setCallback(new UnAgentShopTask.Callback() {

				@Override
				public void onAgentFinished() {
					item.setTag(0);
					mUserInfo.setApplyStatuId(0);
					mUserInfo.setFollowing(false);
					setBtnFollowVisibility(View.VISIBLE);
				}
			});
			unAgentTask.execute();
			break;
		}
	}

	private void onShareUserInfoClick() {
		ShareEntity data = new ShareEntity();
		// Reads shop info without a null check; the share item is offered only when the user has a
		// shop.
		int shopId = mUserInfo.getShopInfo().getShopId();
		String shopName = mUserInfo.getShopInfo().getShopName();
		String userName = mUserInfo.getUserName();
		String signature = mUserInfo.getShopInfo().getSignature();
		// The summary puts the user name on the first line and the shop signature on the second.
		data.setSummary("微铺号：" + userName + "\n" + signature);
		String url = "http://" + shopId + ".shop.example/usercard";
		data.setTargetUrl(url);
		data.setTitle(shopName);
		String logo = ImageUrlExtends.getImageUrl(
				Const.getShopLogo(mUserInfo.getUserId()),
				3);
		data.setImgUrl(logo);
		MirevoShare share = new MirevoShare(mContext, data);
		share.showCopyLink(true);
		share.show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	/**
	 * Restyles the send button to match: blue with white text when follow is hidden, white with
	 * black text when it shows; any other value changes only the follow button.
	 */
	private void setBtnFollowVisibility(int visibility) {
		mBtnFollow.setVisibility(visibility);
		switch (visibility) {
		case View.GONE:
			mBtnSendMsg.setBackgroundResource(R.drawable.btn_blue);
			mBtnSendMsg.setTextColor(getResources().getColor(R.color.white));
			break;
		case View.VISIBLE:
			mBtnSendMsg.setBackgroundResource(R.drawable.btn_white);
			mBtnSendMsg.setTextColor(getResources().getColor(R.color.black));
			break;
		}
	}

	/**
	 * One value per background action; each Task instance handles exactly one.
	 */
	private enum Step {
		LOAD_DATA, SET_DESC, SET_ADDRESS, ADD_FRIEND, FOLLOW, UNFOLLOW
	}

	/**
	 * params are used only by SET_DESC and SET_ADDRESS, where params[0] is the text entered in the
	 * dialog.
	 */
	private class Task extends AsyncTask<Object, Void, Object> {
		private Step mStep;

		public Task(Step step) {
			mStep = step;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			switch (mStep) {
			case LOAD_DATA:
				mLoadingDialog.start("加载数据中...");
				break;
			case SET_DESC:
				mLoadingDialog.start("设置中...");
				break;
			case SET_ADDRESS:
				mLoadingDialog.start("设置中...");
				break;
			case ADD_FRIEND:
				mLoadingDialog.start("添加好友中...");
				break;
			case FOLLOW:
				mLoadingDialog.start("关注中...");
				break;
			case UNFOLLOW:
				mLoadingDialog.start("取消关注中...");
				break;
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				switch (mStep) {
				case LOAD_DATA:
					return AccountAPI.getUserInfo(mContext,
							mUserId);
				case SET_DESC:
					String desc = params[0].toString();
					AccountAPI.setUserDesc(mContext, mUserId, desc);
					return desc;
				case SET_ADDRESS:
					String address = params[0].toString();
					BuyOnlineAPI.itemAddressRemark(mContext, address, mUserId);
					return address;
				case ADD_FRIEND: {
					String userName = String.valueOf(mUserId);
					String reason = "加个好友呗";
					EMContactManager.getInstance().addContact(userName, reason);
				}
					break;
				case FOLLOW: {
					// FOLLOW and UNFOLLOW need mUserInfo with shop info loaded to get the shop id.
					int shopId = mUserInfo.getShopInfo().getShopId();
					ShopSetAPI.followShop(mContext, shopId);
				}
					break;
				case UNFOLLOW: {
					int shopId = mUserInfo.getShopInfo().getShopId();
					ShopSetAPI.unFollowShop(mContext, shopId);
				}
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A thrown exception becomes a String with the "error:" prefix; a null message
				// gives "error:null".
				return "error:" + e.getMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			// The dialog is stopped before either branch so it closes on success and on failure
			// alike.
			if (mLoadingDialog.isShowing())
				mLoadingDialog.stop();

			// On failure the message is toasted without its prefix and no step-specific update
			// runs.
			if (result instanceof String
					&& ((String) result).startsWith("error:")) {
				ViewHub.showLongToast(mContext, ((String) result).replace(
						"error:", ""));
				return;
			}

			switch (mStep) {
			case LOAD_DATA:
				userinfoLoaded((UserInfo) result);
				break;
			case SET_DESC:
				mTvDesc.setText(result.toString());
				break;
			case SET_ADDRESS:
				mTvAddress.setText(result.toString());
				break;
			case ADD_FRIEND:{
				ViewHub.showShortToast(mContext, "发送请求成功,等待对方验证");
				break;
			}
			case FOLLOW:
				ViewHub.showShortToast(mContext, "关注成功");
				// Updates the local flag first so the next menu build hides unfollow, then
				// notifies subscribers and hides the follow button.
				mUserInfo.setFollowing(true);
				followVendorsChanged();
				setBtnFollowVisibility(View.GONE);
				break;
			case UNFOLLOW:
				ViewHub.showShortToast(mContext, "取消关注成功");
				mUserInfo.setFollowing(false);
				// Resets the label and shows the follow button again so the user can re-follow.
				mBtnFollow.setText("关注");
				followVendorsChanged();
				setBtnFollowVisibility(View.VISIBLE);
				break;
			}
		}
	}
}
