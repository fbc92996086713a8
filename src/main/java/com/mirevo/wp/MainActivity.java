/*
 * Hosts the app's three-tab home screen: supplier items, the user's own shop and chat. It also
 * starts the upload service and ties the session to the push and chat SDKs. onCreate builds the
 * tabs at once when a shop id is cached; otherwise it waits for the shop-info task, whose result
 * calls initView. Background work runs through the inner Task, keyed by a Step value; failures
 * come back as strings starting with ERROR_PREFIX and are shown as toasts in onPostExecute. Tab
 * switches arrive through broadcasts and sticky EventBus events, which only register once the tabs
 * exist. A network-change receiver resizes the upload and download batch sizes.
 */
package com.mirevo.wp;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.easemob.chat.EMMessage;
import com.easemob.chat.OnNotificationClickListener;
import com.easemob.exceptions.EaseMobException;
import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.library.controls.VerticalPopMenu;
import com.mirevo.library.helper.FunctionHelper;
import com.mirevo.library.helper.MD5Utils;
import com.mirevo.service.autoupdate.AppUpdate;
import com.mirevo.service.autoupdate.AppUpdateService;
import com.mirevo.wp.api.AccountAPI;
import com.mirevo.wp.api.ApiHelper;
import com.mirevo.wp.api.PaymentAPI;
import com.mirevo.wp.api.ShopSetAPI;
import com.mirevo.wp.api.XiaoZuAPI;
import com.mirevo.wp.broadcast.ConnectionChangeReceiver;
import com.mirevo.wp.common.ChatHelper;
import com.mirevo.wp.common.Const;
import com.mirevo.wp.common.SpManager;
import com.mirevo.wp.db.ChatDBHelper;
import com.mirevo.wp.db.ChatUserDao;
import com.mirevo.wp.db.ConversionUserDao;
import com.mirevo.wp.db.InviteMessgeDao;
import com.mirevo.wp.db.ItemListsDBHelper;
import com.mirevo.wp.eventbus.BusEvent;
import com.mirevo.wp.im.ChatActivity;
import com.mirevo.wp.im.ChatMainActivity;
import com.mirevo.wp.im.MyMessageNotifyListener;
import com.mirevo.wp.im.MyNewMessageBroadcastReceiver;
import com.mirevo.wp.im.MyUnsetMsgCountBroadcastReceiver;
import com.mirevo.wp.model.ChatUserModel;
import com.mirevo.wp.model.PublicData;
import com.mirevo.wp.model.ShopInfoModel;
import com.mirevo.wp.model.UserModel;
import com.mirevo.wp.model.json.JPayUser;
import com.mirevo.wp.provider.UserInfoProvider;
import com.mirevo.wp.service.UploadItemService2;
import com.mirevo.wp.task.CheckUpdateTask;
import com.mirevo.wp.wxapi.WXEntryActivity;
import com.zxing.activity.CaptureActivity;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends TabActivity implements View.OnClickListener,
		TabHost.OnTabChangeListener {

	/**
	 * Broadcast actions handled by MyBroadcast. SELECT_ALL_ITEM and SELECT_MY_ITEM switch tabs;
	 * RELOAD_NEWS_LOADED is registered but has no branch in onReceive.
	 */
	public static final String SELECT_ALL_ITEM = "com.mirevo.wp.MainActivity.toAllItem";
	public static final String SELECT_MY_ITEM = "com.mirevo.wp.MainActivity.toMyItem";
	public static final String RELOAD_NEWS_LOADED = "com.mirevo.wp.MainActivity.reloadNewsLoaded";
	private static final String TAG = "Wp_MainActivity";
	/**
	 * Marks a Task result as a failure. doInBackground and the load methods return this prefix
	 * plus the exception message, and onPostExecute strips it before showing the toast.
	 */
	private static final String ERROR_PREFIX = "error:";
	private MainActivity vThis = this;
	private LoadingDialog loadingDialog = null;

	public static final String TAG_ALLITEMS = "TAG_ALLITEMS";
	public static final String TAG_MYITEMS = "TAG_MYITEMS";
	public static final String TAG_CHAT = "TAG_CHAT";

	/**
	 * Guards initView so the tabs, the sticky registration and the delayed update check happen
	 * once. This holds even though both onCreate and shopInfoLoaded may call it.
	 */
	private boolean viewIsLoaded = false;
	private ImageButton scanBtn;
	private static final int REQUEST_OPEN_CAMERA = 1;
	private ConnectionChangeReceiver mConnectionChangeReceiver;
	private TabHost mtabHost;
	private TextView mTvChatNew;
	private MyUnsetMsgCountBroadcastReceiver unsetReceiver;
	private MyNewMessageBroadcastReceiver msgReceiver;
	private EMConnectionListener mConnectionListener;
	private boolean mIMInited;
	/**
	 * -100 is a sentinel meaning no network has been seen yet. The first initNetworkTactics call
	 * copies the current subtype into it, so no "network changed" toast appears on that first
	 * call.
	 */
	private int mLastNetworkType = -100;
	private View mAllTab;
	private AppUpdate mAppUpdate;
	private EventBus mEventBus = EventBus.getDefault();

	private MyBroadcast mybroadcast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_main);

		loadingDialog = new LoadingDialog(this.vThis);
		mAppUpdate = AppUpdateService.getAppUpdate(this);
		Intent uploadIntent = new Intent(this, UploadItemService2.class);
		Log.i("test", "MainActivity.UploadItemService2");
		startService(uploadIntent);
		// A cached shop id lets the tabs show at once. Without one, initView is deferred until
		// shopInfoLoaded receives the server's shop info.
		if (SpManager.getShopId(this) > 0) {
			initView();
		} else {

			viewIsLoaded = false;
		}
		// Runs after the branch above, so LOAD_SHOP_INFO's onPreExecute sees viewIsLoaded and
		// shows the loading dialog only when the tabs are not built yet.
		initData();

		initScan();

		mConnectionChangeReceiver = new ConnectionChangeReceiver();
		mConnectionChangeReceiver
				.setListener(new ConnectionChangeReceiver.Listener() {

					@Override
					public void onChange(boolean networkAvailable) {
						initNetworkTactics();
					}
				});
		mybroadcast = new MyBroadcast();

		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(SELECT_MY_ITEM);
		mIntentFilter.addAction(SELECT_ALL_ITEM);
		mIntentFilter.addAction(RELOAD_NEWS_LOADED);
		registerReceiver(mybroadcast, mIntentFilter);
		registerReceiver(mConnectionChangeReceiver, new IntentFilter(
				ConnectionChangeReceiver.ACTION_NETWORK_CHANGED));

		// mTvChatNew is assigned only by addTab, so it is non-null here only when initView ran
		// above.
		unsetReceiver = new MyUnsetMsgCountBroadcastReceiver(mTvChatNew);
		registerReceiver(unsetReceiver, new IntentFilter(
				ChatMainActivity.UNSET));
		msgReceiver = new MyNewMessageBroadcastReceiver();
		IntentFilter mFilter = new IntentFilter(EMChatManager.getInstance()
				.getNewMessageBroadcastAction());
		// For ordered delivery, priority 1 ranks this receiver ahead of receivers left at the
		// default priority 0.
		mFilter.setPriority(1);
		registerReceiver(msgReceiver, mFilter);

		EMChatManager.getInstance().addConnectionListener(
				mConnectionListener = new EMConnectionListener() {

					@Override
					public void onDisconnected(final int errorCode) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// -1014: the account was signed in on another device
								if (errorCode == -1014) {
									DisConnect();
								}
							}
						});
					}

					@Override
					public void onConnected() {
					}
				});
		EMChatOptions options = EMChatManager.getInstance().getChatOptions();
		options.setNotifyText(new MyMessageNotifyListener(vThis));
		options.setOnNotificationClickListener(new OnNotificationClickListener() {

			@Override
			public Intent onNotificationClick(EMMessage message) {
				// Looks up the sender in the application's conversation map, which chatlogin
				// fills. A missing entry makes the nick fall back to the raw sender id.
				ChatUserModel user = BWApplication.getInstance().getConversionList()
						.get(message.getFrom());

				Intent intent = new Intent(vThis, ChatActivity.class);
				EMMessage.ChatType chatType = message.getChatType();
				// Only single chats get extras. For other chat types the returned intent opens
				// ChatActivity with no user id.
				if (chatType == EMMessage.ChatType.Chat) {
					intent.putExtra("userId", message.getFrom());
					intent.putExtra("nick", user == null ? message.getFrom()
							: user.getNick());
					intent.putExtra("chatType", ChatHelper.CHAT_TYPE_SINGLE);
				}
				return intent;
			}
		});
		// A non-empty start model means the app was launched with a request. For "usercard" the
		// "userid" parameter must parse as an integer; a missing or non-numeric value throws. That
		// exception skips clearStartParam and shows the invalid-request toast instead.
		if (Const.getStartModel().length() > 0) {
			try {
				String model = Const.getStartModel();
				Map<String, String> map = Const.getStartParam();
				if (model.equals("usercard")) {
					Intent intent = new Intent(vThis, UserInfoActivity.class);
					intent.putExtra(UserInfoActivity.EXTRA_USER_ID,
							Integer.valueOf(map.get("userid")));
					startActivity(intent);
				}
				Const.clearStartParam();
			} catch (Exception ex) {

				ViewHub.showLongToast(vThis, "非法启动请求");
			}

		}
	}

	/**
	 * Maps the active network to a weight: WIFI is 1, non-roaming UMTS is 0, CDMA/EDGE/GPRS is -1.
	 * The weight then sets the global upload and download batch sizes. A change toast appears only
	 * when the subtype differs from the last one seen.
	 */
	private void initNetworkTactics() {
		ConnectivityManager mConnectivity = (ConnectivityManager) vThis
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		TelephonyManager mTelephony = (TelephonyManager) vThis
				.getSystemService(Context.TELEPHONY_SERVICE);
		NetworkInfo info = mConnectivity.getActiveNetworkInfo();
		// With no active network, or with background data disabled, it returns before the batch
		// sizes or mLastNetworkType are touched.
		if (info == null || !mConnectivity.getBackgroundDataSetting()) {
			Toast.makeText(vThis, "网络未连接", Toast.LENGTH_LONG).show();
			return;
		}
		int netType = info.getType();
		int netSubtype = info.getSubtype();

		// Starts at 0, so an unrecognised network falls into case 0 and gets the 3G sizes (100 and
		// 18). Roaming UMTS also lands in this final else unless its subtype matches a 2G one.
		int networkWeight = 0;
		if (mLastNetworkType == -100) {
			mLastNetworkType = netSubtype;
		}
		if (netType == ConnectivityManager.TYPE_WIFI) {
			networkWeight = 1;
			if (mLastNetworkType != netSubtype) {
				Toast.makeText(vThis, "当前使用 WIFI 环境", Toast.LENGTH_LONG).show();
			}
		} else if (netType == ConnectivityManager.TYPE_MOBILE
				&& netSubtype == TelephonyManager.NETWORK_TYPE_UMTS
				&& !mTelephony.isNetworkRoaming()) {
			networkWeight = 0;
			if (mLastNetworkType != netSubtype) {
				Toast.makeText(vThis, "当前使用 3G 环境", Toast.LENGTH_LONG).show();
			}
		} else if (netSubtype == TelephonyManager.NETWORK_TYPE_CDMA
				|| netSubtype == TelephonyManager.NETWORK_TYPE_EDGE
				|| netSubtype == TelephonyManager.NETWORK_TYPE_GPRS) {
			networkWeight = -1;
			if (mLastNetworkType != netSubtype) {
				Toast.makeText(vThis, "当前使用 2G 环境", Toast.LENGTH_LONG).show();
			}
		} else {
			if (mLastNetworkType != netSubtype) {
				Toast.makeText(vThis, "未识别网络环境", Toast.LENGTH_LONG).show();
			}
		}
		switch (networkWeight) {
		case 1: // wifi
			Const.UPLOAD_ITEM_MAX_SIZE = 120;
			Const.DOWNLOAD_ITEM_SIZE = 22;
			break;
		case 0: // 3g
			Const.UPLOAD_ITEM_MAX_SIZE = 100;
			Const.DOWNLOAD_ITEM_SIZE = 18;
			break;
		case -1: // 2g
			Const.UPLOAD_ITEM_MAX_SIZE = 80;
			Const.DOWNLOAD_ITEM_SIZE = 11;
			break;
		}
		mLastNetworkType = netSubtype;
	}

	private void initScan() {
		scanBtn = (ImageButton) findViewById(R.id.home_scan);
		scanBtn.setOnClickListener(this);
	}

	/**
	 * Registers the push alias as the numeric user id, so pushes are addressed per user. Any SDK
	 * exception is only logged.
	 */
	private void InitJPush() {
		try {
			JPushInterface.init(this);
			JPushInterface.resumePush(this);
			JPushInterface.setAliasAndTags(this,
					String.valueOf(SpManager.getUserId(this)), null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			mAppUpdate.callOnResume();
			JPushInterface.onResume(vThis);
		} catch (Exception ex) {

			ex.printStackTrace();
		}
		// Prompts the unread-count receiver registered in onCreate so the chat badge is refreshed
		// each time the screen returns.
		Intent intent = new Intent(ChatMainActivity.UNSET);
		sendBroadcast(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			mAppUpdate.callOnPause();
		} catch (Exception ex) {

			ex.printStackTrace();
		}
	}

	/**
	 * Delivered on the UI thread by EventBus once registerSticky has run in initView. Event 7
	 * carries a tab tag to select. Event 6 carries the unread count text, and empty text hides the
	 * badge.
	 */
	public void onEventMainThread(BusEvent event) {
		switch (event.id) {
		case 7: // switch to the tab with the given tag
			String tag = event.data.toString();
			mtabHost.setCurrentTabByTag(tag);
			// Removing the sticky copy stops the same tab switch from being replayed the next time
			// a subscriber registers sticky.
			mEventBus.removeStickyEvent(event);
			break;
		case 6: // unread chat message count
			String num = event.data.toString();
			if (TextUtils.isEmpty(num)) {
				mTvChatNew.setVisibility(View.GONE);
			} else {
				mTvChatNew.setVisibility(View.VISIBLE);
				mTvChatNew.setText(event.data.toString());
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Receivers are unregistered here in the same set registered in onCreate. The IM
		// connection listener is removed so the chat singleton holds no reference to this
		// activity.
		if (loadingDialog.isShowing())
			loadingDialog.stop();
		mEventBus.unregister(this);
		unregisterReceiver(mybroadcast);
		unregisterReceiver(mConnectionChangeReceiver);
		unregisterReceiver(unsetReceiver);
		unregisterReceiver(msgReceiver);
		EMChatManager.getInstance().removeConnectionListener(mConnectionListener);
	}

	/**
	 * Selects what a Task does in each phase. The two TO_USERINFO steps take a shop domain or shop
	 * id as their first execute parameter; the load steps take none.
	 */
	private enum Step {
		LOAD_USER_INFO, LOAD_PAY_USER_INFO, LOAD_SHOP_INFO, LOAD_BASE_SET, TO_USERINFO_ACTIVITY_BY_DOMAIN, TO_USERINFO_ACTIVITY_BY_SHOPID
	}

	private void initData() {
		// execute() uses AsyncTask's serial executor, while the two tasks below run on the thread
		// pool. User info and base settings can therefore load in parallel with the shop info.
		new Task(Step.LOAD_SHOP_INFO).execute();
		new Task(Step.LOAD_USER_INFO)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		new Task(Step.LOAD_BASE_SET)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Builds the tabs in a fixed order (all items, my shop, chat). onTabChanged depends on this
	 * order through its indexes 1 and 2. It then registers for sticky events and schedules an
	 * update check 30 seconds later.
	 */
	private void initView() {
		if (!viewIsLoaded) {
			mtabHost = getTabHost();

			mtabHost.setOnTabChangedListener(this);
			addTab(TAG_ALLITEMS, R.drawable.tabitem_all_item_drawabletop, "供应商",
					AllItemsActivity2.class);
			addTab(TAG_MYITEMS, R.drawable.tabitem_my_item_drawabletop, "微铺",
					WPManageActivity.class);
			addTab(TAG_CHAT, R.drawable.tabitem_order_ask_drawabletop, "微询",
					ChatMainActivity.class);
			// The all-items tab must be current before initAllItemTab, which reads the current
			// tab's view to attach its touch listener.
			mtabHost.setCurrentTabByTag(TAG_ALLITEMS);
			initAllItemTab();
			// tab and unread count events need the tabs
			mEventBus.registerSticky(this);
			sendBroadcast(new Intent(ChatMainActivity.UNSET));
			// 延迟30s后检测更新
			mtabHost.postDelayed(new Runnable() {

				@Override
				public void run() {
					new CheckUpdateTask(vThis, mAppUpdate, false, false)
							.execute();
				}
			}, 30 * 1000);
			viewIsLoaded = true;
		}
	}

	/**
	 * Attaches a listener to the all-items tab indicator. An ACTION_UP while that tab is already
	 * selected posts sticky event 3. Returning false leaves normal tab selection unchanged.
	 */
	private void initAllItemTab() {
		if (mAllTab == null) {
			if (TAG_ALLITEMS.equals(mtabHost.getCurrentTabTag())) {
				mAllTab = mtabHost.getCurrentTabView();
			}
			mAllTab.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP
							&& TAG_ALLITEMS.equals(mtabHost
									.getCurrentTabTag())) {
						// the all-items tab was tapped while already selected
						EventBus.getDefault().postSticky(
								BusEvent.getEvent(3));
					}
					return false;
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.home_scan:
			showScanPopUp(v);
			break;
		default:
			break;
		}
	}

	/**
	 * Shows a pop menu under the scan button. Position 0 opens the QR scanner for a result
	 * (REQUEST_OPEN_CAMERA), 1 opens shop search and 2 opens the suggestion screen.
	 */
	private void showScanPopUp(View v) {
		VerticalPopMenu vpm = new VerticalPopMenu(this);
		vpm.setDrawableDivider(R.drawable.line1);
		vpm.addMenuItem(
				new VerticalPopMenu.VerticalPopMenuItem(R.drawable.qr_code1,
						"扫一扫"))
				.addMenuItem(
						new VerticalPopMenu.VerticalPopMenuItem(
								R.drawable.scan_shop, "搜索微铺号"))
				.addMenuItem(
						new VerticalPopMenu.VerticalPopMenuItem(
								R.drawable.suggestions, "吐槽&建议"))
				.setMenuItemClickListener(
						new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								switch (position) {
								case 0:// 扫一扫

									Intent openCameraIntent = new Intent(
											vThis, CaptureActivity.class);
									startActivityForResult(openCameraIntent,
											REQUEST_OPEN_CAMERA);

									break;

								case 1:// 搜索微铺号
									Intent i = new Intent(vThis,
											ShopSearchActivity.class);
									startActivity(i);
									break;
								case 2:// 吐槽建议
									Intent intent = new Intent(vThis,
											SuggestActivity.class);
									startActivity(intent);
									break;
								}
							}

						}).show(v);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The scanner returns its text in the "result" extra. Only text containing "http:" is
		// parsed, so an "https:" link goes to the unrecognised toast.
		if (requestCode == REQUEST_OPEN_CAMERA && resultCode == RESULT_OK) {
			String resultString = data.getExtras().getString("result");
			if (resultString.contains("http:")) {
				if (resultString.indexOf(".m.shop.alpha.example") > -1
						|| resultString.indexOf(".m.shop.beta.example") > -1
						|| resultString.indexOf(".beta.example") > -1) {
					if (resultString.indexOf("/item/") > -1) {
						String result = resultString.substring(resultString
								.indexOf("/item/") + 6);
						int rindex = result.indexOf("?");
						if (rindex > -1) {
							String[] parts = result.split("\\?");
							result = parts[0];
						}
						result = result.replaceAll("[^0-9]", "");
						Intent intent = new Intent(vThis,
								ItemDetailsActivity.class);
						intent.putExtra(ItemDetailsActivity.EXTRA_ID,
								Integer.valueOf(result));
						startActivity(intent);
					} else {
						if (resultString.indexOf(".beta.example") > -1 && resultString.indexOf(".m.shop.beta.example") < 0) {
							String result = resultString.substring(
									0,
									resultString.indexOf(".beta.example"));
							result = result.substring(result
									.indexOf("http://") + 7);

							new Task(Step.TO_USERINFO_ACTIVITY_BY_SHOPID)
									.execute(result);
						} else if (resultString.indexOf(".m.shop.beta.example") > -1) {
							String result = resultString
									.substring(0, resultString
											.indexOf(".m.shop.beta.example"));
							result = result.substring(result
									.indexOf("http://") + 7);
							new Task(Step.TO_USERINFO_ACTIVITY_BY_DOMAIN)
									.execute(result);

						} else if (resultString.indexOf(".m.shop.alpha.example") > -1) {
							String result = resultString
									.substring(0, resultString
											.indexOf(".m.shop.alpha.example"));
							result = result.substring(result
									.indexOf("http://") + 7);
							new Task(Step.TO_USERINFO_ACTIVITY_BY_DOMAIN)
									.execute(result);

						}
					}
				} else {
					// An http link outside the recognised hosts opens in the in-app preview page
					// with a fixed title.
					Intent intent = new Intent(this, ItemPreviewActivity.class);
					intent.putExtra("url", resultString);
					intent.putExtra("name", "二维码扫描");
					startActivity(intent);
				}
			} else {
				ViewHub.showShortToast(vThis, "无法识别二维码内容:");
			}
		}
	}

	@Override
	public void onBackPressed() {
		ViewHub.showExitLightPopDialog(vThis);
	}

	/**
	 * Runs one Step off the UI thread. Any exception becomes an ERROR_PREFIX string, so
	 * onPostExecute can show it without the task crashing. Successful results are cast per step,
	 * and the two lookup steps end by opening the shop owner's UserInfoActivity.
	 */
	private class Task extends AsyncTask<Object, Void, Object> {
		private Step mStep;

		public Task(Step step) {
			mStep = step;
		}

		@Override
		protected void onPreExecute() {
			// Only the shop-info load (before the tabs exist) and the two scan lookups show the
			// shared loading dialog. The user-info and base-set steps run silently.
			switch (mStep) {
			case LOAD_SHOP_INFO:
				if (!viewIsLoaded) {
					loadingDialog.start(getString(R.string.main_shopinfo));
				}
				break;
			case TO_USERINFO_ACTIVITY_BY_DOMAIN:
				loadingDialog.start("加载数据中...");
				break;
			case TO_USERINFO_ACTIVITY_BY_SHOPID:
				loadingDialog.start("加载数据中...");
				break;
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			Object result = null;
			try {
				switch (mStep) {
				case LOAD_USER_INFO:
					result = loadUserInfo();
					break;
				case LOAD_PAY_USER_INFO:
					result = loadPayUserInfo();
					break;
				case LOAD_SHOP_INFO:
					result = loadShopInfo();
					break;
				case LOAD_BASE_SET:
					result = loadBaseSet();
					break;
				case TO_USERINFO_ACTIVITY_BY_DOMAIN:
					String domain = params[0].toString();
					ShopInfoModel model = ShopSetAPI.getShopInfoByDomain(
							domain, PublicData.getCookie(vThis));
					// The result is the shop owner's user id as an Integer, which onPostExecute
					// unboxes for UserInfoActivity.
					result = model.getUserID();
					break;
				case TO_USERINFO_ACTIVITY_BY_SHOPID:
					String shopid = params[0].toString();
					ShopInfoModel shopmodel = ShopSetAPI.getShopInfoByShopID(
							shopid, PublicData.getCookie(vThis));
					result = shopmodel.getUserID();
					break;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				result = ERROR_PREFIX + ex.getMessage();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			// The dialog is shared, so whichever task finishes first closes it, even if another
			// task opened it.
			if (loadingDialog.isShowing())
				loadingDialog.stop();
			if (result instanceof String
					&& ((String) result).startsWith(ERROR_PREFIX)) {
				String msg = ((String) result).replace(ERROR_PREFIX, "");
				ViewHub.showLongToast(vThis, msg);
				// Messages starting "401" or "not_registered" are handed to ApiHelper.checkResult,
				// beyond the toast every error gets.
				if (msg.toString().startsWith("401")
						|| msg.toString().startsWith("not_registered")) {
					ApiHelper.checkResult(msg, vThis);
				}
			} else {
				switch (mStep) {
				case LOAD_USER_INFO:
					userInfoLoaded(result);
					break;
				case LOAD_PAY_USER_INFO:
					payUserInfoLoaded((JPayUser) result);
					break;
				case LOAD_SHOP_INFO:
					shopInfoLoaded(result);
					break;
				case LOAD_BASE_SET:
					baseSetLoaded(result);
					break;
				case TO_USERINFO_ACTIVITY_BY_DOMAIN:
				case TO_USERINFO_ACTIVITY_BY_SHOPID:
					int userid = (Integer) result;
					Intent intent = new Intent(vThis, UserInfoActivity.class);
					intent.putExtra(UserInfoActivity.EXTRA_USER_ID, userid);
					startActivity(intent);
				}
			}
		}

	}

	public JPayUser loadPayUserInfo() throws Exception {
		return PaymentAPI.getUserInfo(vThis);
	}

	/**
	 * Returns the API's answer, or false if the call throws. The initial true is always
	 * overwritten.
	 */
	private Object loadHasNews() {
		Object result = true;
		try {
			result = XiaoZuAPI.getHasNews(vThis);
		} catch (Exception ex) {
			ex.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * The config call's return value is not kept. Success yields an empty string, which
	 * onPostExecute treats as non-error and passes to the empty baseSetLoaded.
	 */
	private Object loadBaseSet() {
		Object result = "";
		try {
			AccountAPI.getMyShopBaseConfig(PublicData.getCookie(vThis), vThis);
		} catch (Exception e) {
			Log.e(TAG, "加载基础信息发生异常");
			e.printStackTrace();
			result = ERROR_PREFIX + e.getMessage();
		}
		return result;
	}

	private void baseSetLoaded(Object result) {
	}

	/**
	 * Fetches the profile and caches it, then brings the chat SDK onto this account. The IM
	 * username is the numeric user id and the password is its 32-bit MD5 string. When
	 * disconnected, it registers the account on the server if the API reports it unregistered,
	 * then logs in. When connected as someone else, it logs out first.
	 */
	private Object loadUserInfo() {
		Object result = null;
		try {
			UserModel item = AccountAPI.getInstance().getUserInfo(
					PublicData.getCookie(vThis));
			result = item;
			SpManager.setUserInfo(this, item);
			String username = String.valueOf(item.getUserID());
			String pwd = MD5Utils.encrypt32bit(username);
			if (!EMChatManager.getInstance().isConnected()) {
				if (!AccountAPI
						.IsRegIMUser(PublicData.getCookie(vThis), username)) {
					EMChatManager.getInstance().createAccountOnServer(username,
							pwd);
					chatlogin(username, pwd, item.getUserName());
				} else {
					chatlogin(username, pwd, item.getUserName());
				}
			} else {
				String userid = EMChatManager.getInstance().getCurrentUser();
				if (!userid.equals(username)) {
					EMChatManager.getInstance().logout();
					chatlogin(username, pwd, item.getUserName());
				}
				// When already connected, chatlogin's success callback may not run, so the
				// unread-count refresh is broadcast here directly.
				Intent intent = new Intent(ChatMainActivity.UNSET);
				sendBroadcast(intent);
			}
			mIMInited = true;
			if (result == null)
				result = ERROR_PREFIX + "没有找到个人";

		} catch (Exception e) {
			Log.e(TAG, "加载个人信息发生异常");
			e.printStackTrace();
			result = ERROR_PREFIX + e.getMessage();
		}
		return result;
	}

	private void userInfoLoaded(Object result) {
		PublicData.mUserInfo = (UserModel) result;
	}

	private void payUserInfoLoaded(JPayUser result) {
	}

	/**
	 * A null from the API is turned into an error string, so shopInfoLoaded only ever receives a
	 * ShopInfoModel.
	 */
	private Object loadShopInfo() {
		Object result;
		try {

			result = ShopSetAPI.getInstance().getShopInfo(
					PublicData.getCookie(vThis));
			if (result == null) {
				result = ERROR_PREFIX + "没有找到店铺信息";
			}
		} catch (Exception ex) {
			Log.e(TAG, "加载店铺信息发生异常");
			ex.printStackTrace();
			result = ERROR_PREFIX + ex.getMessage();

		}
		return result;
	}

	/**
	 * Stores the shop in preferences and in PublicData. It builds the tabs if onCreate deferred
	 * them, then initialises push with the user id.
	 */
	private void shopInfoLoaded(Object result) {

		ShopInfoModel shopinfo = (ShopInfoModel) result;
		SpManager.setShopInfo(vThis, shopinfo);
		PublicData.mShopInfo = shopinfo;
		if (!viewIsLoaded) {
			initView();
		}
		InitJPush();

	}

	/**
	 * True if the preference flag for this user is set, or if UserInfoProvider reports this user
	 * has opened the feature; otherwise false.
	 */
	private boolean isYFTShowedOrOpened() {

		int userId = SpManager.getUserId(this);
		boolean mHasShowOpenYFT = SpManager.getShowOpenYFT(this,
				SpManager.getUserId(this));
		if (mHasShowOpenYFT) {
			return true;
		}
		if (UserInfoProvider.hasOpenedYFT(this, userId)) {
			return true;
		}
		return false;
	}

	// 退出登录
	private void DisConnect() {
		// Runs when the IM connection drops with the other-device code. It clears the push alias
		// and stops push, empties the cookie and cached user and shop data, deletes the cached
		// item lists, logs out of chat, closes the chat DB and finally opens the login screen.
		Toast.makeText(vThis, "您在别处登录了", Toast.LENGTH_LONG).show();
		try {
			JPushInterface.setAlias(this, "", null);
			JPushInterface.stopPush(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		PublicData.setCookie(vThis, "");
		SpManager.clearUserInfo(vThis);
		SpManager.clearShopInfo(vThis);
		ItemListsDBHelper db = ItemListsDBHelper.getInstance(vThis);
		db.DeleteAllItem();
		db.DeleteMyItem();
		EMChatManager.getInstance().logout();
		ChatDBHelper.getInstance(vThis).closeDB();
		Intent intent = new Intent(vThis, WXEntryActivity.class);
		intent.putExtra(WXEntryActivity.EXTRA_TYPE, WXEntryActivity.Type.LOGIN);
		vThis.startActivity(intent);
	}

	private void chatlogin(String account, String pwd, final String nick)
			throws EaseMobException {
		// The callback does the contact sync after login. onError is empty, so a failed login
		// leaves the contact and conversation maps unchanged.
		final EMChatManager chatManager = EMChatManager.getInstance();
		chatManager.login(account, pwd, new EMCallBack() {// 回调

					@Override
					public void onSuccess() {
						chatManager.updateCurrentUserNick(nick);
						List<String> usernames = new ArrayList<String>();
						List<String> strangers = new ArrayList<String>();
						try {
							usernames = chatManager.getContactUserNames();
							strangers = ChatHelper.FiterConversation(usernames);
						} catch (EaseMobException e) {
							e.printStackTrace();
						}

						Map<String, ChatUserModel> userlist = new HashMap<String, ChatUserModel>();
						Map<String, ChatUserModel> allconversionlist = new HashMap<String, ChatUserModel>();
						List<String> lookupIds = new ArrayList<String>();
						// Names starting "custom" go into the contact map without a profile
						// lookup. Every other contact, plus the strangers ChatHelper finds, is
						// looked up by user id.
						for (String username : usernames) {
							if (username.startsWith("custom")) {
								ChatUserModel user = new ChatUserModel();
								user.setUsername(username);
								userlist.put(username, user);
							} else {
								lookupIds.add(username);
							}
						}
						lookupIds.addAll(strangers);
						try {
							// look up user info in batches of 10 ids
							int batchCount = (lookupIds.size() + 9) / 10;
							int rest = lookupIds.size() % 10;
							for (int i = 0; i < batchCount; i++) {
								String ids = "";
								if (rest != 0 && i == batchCount - 1)
									ids = FunctionHelper.convert(",",
											lookupIds.subList(i * 10, i * 10
													+ rest));
								else
									ids = FunctionHelper.convert(",",
											lookupIds.subList(i * 10,
													(i + 1) * 10));
								List<UserModel> userinfolist = AccountAPI
										.getInstance().getUserInfoByUserIds(
												PublicData.getCookie(vThis),
												ids);
								for (UserModel item : userinfolist) {
									ChatUserModel user = new ChatUserModel();
									user.setUsername(String
											.valueOf(item.getUserID()));
									user.setNick(item.getUserName());
									// Every looked-up user enters the conversation map, but only
									// real contacts enter the contact map. An exception in one
									// batch skips the remaining batches, since the catch sits
									// outside the loop.
									if (usernames.contains(String.valueOf(item
											.getUserID())))
										userlist.put(
												String.valueOf(item.getUserID()),
												user);
									allconversionlist
											.put(String.valueOf(item.getUserID()),
													user);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// The fresh maps replace the application's contact and conversation lists
						// and are persisted through the DAOs. Stored invite messages are cleared
						// before the unread-count refresh is broadcast.
						EMChatManager.getInstance().loadAllConversations();
						BWApplication.getInstance().setContactList(userlist);
						BWApplication.getInstance().setConversionList(
								allconversionlist);
						ChatUserDao dao = new ChatUserDao(vThis);
						List<ChatUserModel> users = new ArrayList<ChatUserModel>(
								userlist.values());
						dao.saveContactList(users);

						InviteMessgeDao invitedao = new InviteMessgeDao(vThis);
						invitedao.deleteallMessage();

						ConversionUserDao conversiondao = new ConversionUserDao(
								vThis);
						conversiondao
								.saveContactList(new ArrayList<ChatUserModel>(
										allconversionlist.values()));

						Intent intent = new Intent(ChatMainActivity.UNSET);
						sendBroadcast(intent);

					}

					@Override
					public void onProgress(int progress, String status) {
					}

					@Override
					public void onError(int code, String message) {
					}
				});
	}

	/**
	 * Each tab indicator is inflated from one layout. The chat tab's "new" badge view is kept in
	 * mTvChatNew for the unread-count updates.
	 */
	private void addTab(String tag, int tabImageSelector, String tabText,
			Class<?> fClass) {
		Intent intent = new Intent().setClass(this, fClass);
		View view = View.inflate(this, R.layout.tab_main_indicator, null);
		ImageView imageView = (ImageView) view.findViewById(R.id.tab_icon);
		imageView.setImageResource(tabImageSelector);
		TextView tView = (TextView) view.findViewById(R.id.tab_title);
		tView.setText(tabText);
		TextView tvNew = (TextView) view.findViewById(R.id.tab_new);
		if (TAG_CHAT.equals(tag)) {
			mTvChatNew = tvNew;
		}
		mtabHost.addTab(mtabHost.newTabSpec(tag).setIndicator(view)
				.setContent(intent));
	}

	@Override
	public void onTabChanged(String tabId) {
		// Indexes follow addTab order in initView: 1 is the shop tab, which is told to reload; 2
		// is the chat tab, which is told it was selected.
		int curItem = mtabHost.getCurrentTab();
		switch (curItem) {
		case 1:
			Intent serviceIntent = new Intent();
			serviceIntent
					.setAction(MyItemsActivity.MyItemsActivityReloadBroadcaseName);
			sendBroadcast(serviceIntent);
			break;
		case 2:
			Intent selectedIntent = new Intent();
			selectedIntent.setAction(ChatMainActivity.ChatMainActivitySelected);
			sendBroadcast(selectedIntent);
			break;
		default:
			break;
		}
	}

	/**
	 * Switches tabs on request from other screens. It skips setCurrentTabByTag when that tab is
	 * already current, so onTabChanged's reload broadcasts are not fired again.
	 */
	public class MyBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String actionStr = intent.getAction();
			if (actionStr.equals(SELECT_MY_ITEM)) {
				if (!mtabHost.getCurrentTabTag().equals(TAG_MYITEMS)) {
					mtabHost.setCurrentTabByTag(TAG_MYITEMS);
				}
			} else if (actionStr.equals(SELECT_ALL_ITEM)) {
				if (!mtabHost.getCurrentTabTag().equals(TAG_ALLITEMS)) {
					mtabHost.setCurrentTabByTag(TAG_ALLITEMS);
				}
			}

		}

	}
}
