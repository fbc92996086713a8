/*
 * Builds the account screen as a list of menu items. Each item opens another screen, checks for an
 * app update or starts logout. A long press on the exit item uploads the newest error log.
 * Background Task runs, one per Step, fetch the pending-apply and pending-order counts for the two
 * circle badges and refresh the cached payment balance. Any failure inside a Task is passed back
 * as a string starting with "error:" and shown as a toast.
 */
package com.mirevo.wp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mobstat.StatService;
import com.mirevo.library.controls.CircleTextView;
import com.mirevo.library.controls.LightPopDialog;
import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.library.helper.FunctionHelper;
import com.mirevo.service.autoupdate.AppUpdate;
import com.mirevo.service.autoupdate.AppUpdateService;
import com.mirevo.wp.api.AccountAPI;
import com.mirevo.wp.api.AgentAPI;
import com.mirevo.wp.api.OrderAPI;
import com.mirevo.wp.api.PaymentAPI;
import com.mirevo.wp.common.Const;
import com.mirevo.wp.common.FileUtils;
import com.mirevo.wp.common.SpManager;
import com.mirevo.wp.model.json.JPayUser;
import com.mirevo.wp.provider.UserInfoProvider;
import com.mirevo.wp.service.UploadItemService2;
import com.mirevo.wp.task.CheckUpdateTask;
import com.mirevo.wp.wxapi.WXEntryActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class MeActivity extends BaseActivity implements View.OnClickListener {
	private LoadingDialog loadingDialog;
	private MeActivity vThis = this;
	public CircleTextView mApplyCountView;
	public CircleTextView mOrderCountView;
	/**
	 * Parsed from the order-count JSON and summed into the order badge. If a later parse fails,
	 * they keep their previous values, starting at zero.
	 */
	private int buyOrderCount;
	private int sellOrderCount;
	private int agentOrderCount;
	private int shipOrderCount;
	private AppUpdate mAppUpdate;
	private static final String TAG = "MeActivity";
	/**
	 * Guards the long-press upload so only one runs at a time. Any Task's onPostExecute clears it.
	 */
	private boolean mUploadingErrorLog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_me);
		initView();
		initData();
		loadNewApplyCount();
		loadOrderCount();
	}

	@Override
	public void onBackPressed() {
		// Back is forwarded to the parent activity when this screen is embedded in one.
		if (getParent() != null) getParent().onBackPressed(); else finish();
	}

	private void loadNewApplyCount() {
		(new Task(Step.LOAD_APPLY_COUNT)).execute();
	}
	private void loadOrderCount() {
		(new Task(Step.LOAD_ORDER_COUNT)).execute();
	}

	/**
	 * Expects the item layout behind viewId to contain a tv_right_text child. Otherwise tv is null
	 * and setText throws.
	 */
	private void setItemRightText(int viewId, String text) {
		View v = findViewById(viewId);
		TextView tv = (TextView) v.findViewById(R.id.tv_right_text);
		tv.setText(text);
	}

	/**
	 * Registers this activity as click listener for the item, so onClick must have a case for
	 * viewId for a tap to do anything.
	 */
	private void initItem(int viewId, int imgResId, String text) {
		View v = findViewById(viewId);
		v.setOnClickListener(this);
		TextView tv = (TextView) v.findViewById(R.id.tv_left_text);
		ImageView ivLeftIcon = (ImageView) v.findViewById(R.id.iv_left_icon);
		tv.setText(text);
		ivLeftIcon.setImageResource(imgResId);
	}

	private void initView() {
		loadingDialog = new LoadingDialog(vThis);
		this.mApplyCountView = (CircleTextView) findViewById(R.id.circle_text);
		this.mOrderCountView = (CircleTextView) findViewById(R.id.circle_order_text);
		initItem(R.id.item_exit, R.drawable.me_exit, "退出登录");
		initItem(R.id.item_agent, R.drawable.me_agent, "代理商");
		initItem(R.id.item_supply, R.drawable.me_supply, "供货商");
		initItem(R.id.item_fans, R.drawable.me_fans, "粉丝");
		initItem(R.id.item_orders, R.drawable.me_orders, "订单管理");
		initItem(R.id.item_yft, R.drawable.me_yft, "我的收入");
		initItem(R.id.item_login_psw, R.drawable.me_pwd, "登录密码");
		setItemRightText(R.id.item_login_psw, "修改");

		initItem(R.id.item_app_update, R.drawable.me_update, "版本更新");
		setItemRightText(R.id.item_app_update, "当前版本："+FunctionHelper.GetAppVersion(vThis));
		// Long press on the exit item uploads the latest error log
		findViewById(R.id.item_exit).setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if(!mUploadingErrorLog){
					mUploadingErrorLog = true;
					(new Task(Step.UPLOAD_ERROR_LOG)).execute();
				}
				return true;
			}
		});
	}

	/**
	 * mAppUpdate is assigned here in onCreate, before onResume and onPause dereference it.
	 */
	private void initData() {
		(new Task(Step.LOAD_BALANCE)).execute();
		mAppUpdate = AppUpdateService.getAppUpdate(this);
	}

	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.item_yft:
			toOtherActivity(MyIncomeActivity.class);
			break;
		case R.id.item_orders:
			Intent itemIntent = new Intent(vThis,ItemPreviewActivity.class);
			// The order list opens as a web page whose host is built from the stored shop id and
			// whose query carries the stored user id.
			itemIntent.putExtra("url", "http://"+SpManager.getShopId(vThis)+".shop.example/order/list?from=wpapp&userID=" +SpManager.getUserId(vThis));
			itemIntent.putExtra("name", "订单管理");
			startActivity(itemIntent);
			break;
		case R.id.item_agent:
			toOtherActivity(AgentManageActivity.class);
			break;
		case R.id.item_supply:
			toOtherActivity(VendorListActivity.class);
			break;
		case R.id.item_fans:
			intent = new Intent(vThis, AgentManageActivity.class);
			intent.putExtra(AgentManageActivity.EXTRA_SHOW_FANS, true);
			startActivity(intent);
			break;
		case R.id.item_exit:
			exit();
			break;
		case R.id.item_login_psw:
			Intent pswIntent = new Intent(vThis,ChangePswActivity.class);
			pswIntent.putExtra("EXTRA_PSW_TYPE",Const.PasswordType.LOGIN);
			startActivity(pswIntent);
			break;
		case R.id.item_app_update:
			new CheckUpdateTask(this, mAppUpdate, true, true).execute();
			break;
		}
	}

	private void toOtherActivity(Class<?> cls) {
		Intent intent = new Intent(vThis, cls);
		startActivity(intent);
	}

	/**
	 * Logout only happens after the user confirms in the dialog.
	 */
	private void exit() {
		ViewHub.showLightPopDialog(this, getString(R.string.dialog_title), getString(R.string.shopset_exit_confirm),
				"取消", "退出登录", new LightPopDialog.PopDialogListener() {
					@Override
					public void onPopDialogButtonClick(int which) {
						Log.i(TAG, "开始注销登录");
						// Push failures are caught so that logout still stops uploads, clears the
						// user data and returns to the login screen.
						try {
							JPushInterface.setAlias(vThis, "", null);
							JPushInterface.stopPush(vThis);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						UploadItemService2.stop(vThis);
						UserInfoProvider.clearAllUserInfo(vThis);
						Intent intent = new Intent(vThis, WXEntryActivity.class);
						intent.putExtra(WXEntryActivity.EXTRA_TYPE, WXEntryActivity.Type.LOGIN);
						startActivity(intent);
						finish();
					}
				});
	}

	/**
	 * One instance handles one Step. Each stage switches on mStep, and the work for all four steps
	 * lives in this class.
	 */
	private class Task extends AsyncTask<Object, Void, Object> {
		private Step mStep;

		public Task(Step step) {
			super();
			mStep = step;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			switch (mStep) {
			case LOAD_APPLY_COUNT:
				// The badge is hidden before loading, so it reappears only when a positive count
				// arrives.
				mApplyCountView.setVisibility(View.GONE);
				break;
			case LOAD_ORDER_COUNT:
				mOrderCountView.setVisibility(View.GONE);
				break;
			case UPLOAD_ERROR_LOG:
				ViewHub.showShortToast(vThis, "up...");
				break;
			default:
				break;
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Exceptions are turned into an "error:"-prefixed string, which onPostExecute tells
			// apart from normal results. LOAD_BALANCE and UPLOAD_ERROR_LOG return null on success.
			try {
				switch (mStep) {
				case LOAD_APPLY_COUNT:
					return AgentAPI.getApplyUserCount(vThis);
				case LOAD_ORDER_COUNT:
				    return OrderAPI.getPendingOrderCount(vThis);
				case LOAD_BALANCE:
					JPayUser user = PaymentAPI.getUserInfo(vThis);
					// The fetched user is stored in the cache rather than returned. onPostExecute
					// and onResume both read the balance back from that cache.
					UserInfoProvider.cachePayUserInfo(vThis, user);
					break;
				case UPLOAD_ERROR_LOG:
					uploadErrorLog();
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "error:" + e.getMessage();
			}
			return null;
		}

		protected void onPostExecute(Object result) {
			// The loading dialog is stopped here if it is showing, whichever step finished.
			if (loadingDialog.isShowing()) {
				loadingDialog.stop();
			}
			mUploadingErrorLog = false;
			// The prefix is stripped before showing. For example, "error:timeout" shows the toast
			// "timeout".
			if (result instanceof String && ((String) result).startsWith("error:")) {
				ViewHub.showLongToast(vThis, ((String) result).replace("error:", ""));
			} else {
				switch (mStep) {
				case LOAD_APPLY_COUNT:
					int count = (Integer) result;
					if (count > 0) {
						String str = "";
						// Badge text is capped. A count of 150 shows "99+", 7 shows "7", and 0
						// leaves the badge hidden.
						if (count > 99) {
							str = "99+";
						} else {
							str = count + "";
						}
						mApplyCountView.setText(str);
						mApplyCountView.setVisibility(View.VISIBLE);
					}
					break;
				case LOAD_ORDER_COUNT:
					try {
					     // The result is a JSON object string with four integer counts, which are
					     // summed into a single badge.
					     JSONObject jo = new JSONObject((String) result);
                         buyOrderCount = jo.getInt("BuyCount");
                         sellOrderCount = jo.getInt("SellCount");
                         agentOrderCount = jo.getInt("AgentCount");
                         shipOrderCount = jo.getInt("ShipCount");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
					// Example: BuyCount 3, SellCount 0, AgentCount 2, ShipCount 1 gives 6, shown
					// as "6".
					int allCount = buyOrderCount + sellOrderCount + agentOrderCount + shipOrderCount;
					if (allCount > 0) {
                        String nToString="";
                        if(allCount>99)
                            nToString="99+";
                        else
                            nToString=allCount+"";
                        mOrderCountView.setText(nToString);
                        mOrderCountView.setVisibility(View.VISIBLE);
                    }
					
					break;
				case LOAD_BALANCE:
					// Shows the balance that doInBackground just cached for the current user id.
					setItemRightText(R.id.item_yft, "￥"+UserInfoProvider.getUserBalance(vThis,SpManager.getUserId(vThis)));
					break;
				}
			}
		}

	}

	private enum Step {
		LOAD_APPLY_COUNT, LOAD_ORDER_COUNT, LOAD_BALANCE, UPLOAD_ERROR_LOG,
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
		// Forwards lifecycle events to the update helper, matching callOnResume in onResume.
		mAppUpdate.callOnPause();
	}

	/**
	 * Runs on the Task's background thread and does network I/O through AccountAPI. It returns
	 * whether a log file was found, not whether the upload succeeded.
	 */
	public boolean uploadErrorLog() throws Exception{
		mUploadingErrorLog = true;
		long curTimeMills = System.currentTimeMillis();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// File names are dated in GMT+08:00, so "today" is computed in that zone whatever the
		// device zone is.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
		boolean hasError = false;
		File file = null;
		// Find the most recent daily log file within the last 7 days
		for (int i = 0; i < 7; i++) {
			// Goes back one day per step. At i = 6 the offset is 6*86400000 = 518400000 ms, which
			// still fits in int arithmetic.
			String date = sdf.format(new Date(curTimeMills - i*24*60*60*1000));
			String filePath = FileUtils.ERROR_LOG_PATH + "/" + date + "-log.txt";
			file = new File(filePath);
			// Stops at the newest existing file. If none of the seven days has one, file points at
			// a missing file and hasError stays false.
			if(file.exists()){
				hasError = true;
				break;
			}
		}
		if(hasError){
			String error = FileUtils.readFile(file);
			// An empty log file is not uploaded, but true is still returned.
			if(!TextUtils.isEmpty(error)){
				AccountAPI.uploadErrorLog(vThis, error);
			}
		}
		return hasError;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		mAppUpdate.callOnResume();
		// Shows the cached balance right away on every resume, before the LOAD_BALANCE task
		// started in onCreate has refreshed it.
		setItemRightText(R.id.item_yft, "￥"+UserInfoProvider.getUserBalance(this,SpManager.getUserId(vThis))); 
	}
}
