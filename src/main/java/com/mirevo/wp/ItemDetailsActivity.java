/*
 * Shows the detail screen for one shop item. onCreate reads the item id and an optional UpdateItem
 * from the intent, builds the views, then starts two background Task runs: one loads the item and
 * one loads the owner's shop info. Each Task step shows the shared loading dialog and runs its
 * network call off the main thread. When it finishes, it either toasts an "error:"-prefixed
 * message or updates the views for that step. Several click paths read mShopInfo and first check
 * mLoadingShopInfo, which only onShopInfoLoaded clears, while results from the upload, share and
 * update screens return through onActivityResult to refresh the text, prices and copy-type button.
 */
package com.mirevo.wp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirevo.library.controls.BottomMenu;
import com.mirevo.library.controls.CircleTextView;
import com.mirevo.library.controls.FlowIndicator;
import com.mirevo.library.controls.FlowLayout;
import com.mirevo.library.controls.LightPopDialog;
import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.library.controls.VerticalPopMenu;
import com.mirevo.library.helper.FunctionHelper;
import com.mirevo.library.helper.ImageUrlExtends;
import com.mirevo.wp.adapter.SlidePicPagerAdapter;
import com.mirevo.wp.api.AgentAPI;
import com.mirevo.wp.api.BuyOnlineAPI;
import com.mirevo.wp.common.BaiduStats;
import com.mirevo.wp.common.ChatHelper;
import com.mirevo.wp.common.Const;
import com.mirevo.wp.common.MirevoShare;
import com.mirevo.wp.common.SpManager;
import com.mirevo.wp.controls.SelectSizeColorMenu;
import com.mirevo.wp.eventbus.BusEvent;
import com.mirevo.wp.model.GoodBaseInfo;
import com.mirevo.wp.model.ItemDetailShopInfo;
import com.mirevo.wp.model.ItemShopCategory;
import com.mirevo.wp.model.ProductModel;
import com.mirevo.wp.model.PublicData;
import com.mirevo.wp.model.Share2WPItem;
import com.mirevo.wp.model.ShopItemListModel;
import com.mirevo.wp.model.ShopItemModel;
import com.mirevo.wp.model.ShoppingCartItem;
import com.mirevo.wp.model.UpdateItem;
import com.mirevo.wp.task.AgentShopTask;
import com.mirevo.wp.upyun.api.utils.TimeCounter;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * onClick dispatches on the clicked view's id; initTitleBar registers this activity as the
 * listener for the three title bar buttons.
 */
public class ItemDetailsActivity extends FragmentActivity implements
		View.OnClickListener {
	/**
	 * Key of the result extra that carries mId back to the caller after the item has been shared
	 * to the user's own shop.
	 */
	public static final String EXTRA_SHARED_ITEM_ID = "EXTRA_SHARED_ITEM_ID";
	public static final String EXTRA_ID = "EXTRA_ID";
	/**
	 * Used both to read an UpdateItem from the launching intent and to pass mUpdateItem on to
	 * UpdateSharedItemActivity.
	 */
	public static final String EXTRA_UPDATE_ITEM = "EXTRA_UPDATE_ITEM";

	/**
	 * Request codes matched in onActivityResult; the third code handled there belongs to
	 * UpdateSharedItemActivity.
	 */
	private static final int REQUEST_SHARE_TO_WP = 1;
	private static final int REQUEST_UPDATE_MY_ITEM = 2;

	/**
	 * Item id from EXTRA_ID, or -1 when the caller gave none; every item API call, the cart entry
	 * and the share item use it.
	 */
	private int mId;
	private Context mContext = this;
	private ImageView mIvShopLogo;
	private View mBtnApplyAgent;
	private TextView mTvShopName, mTvFavorite, mTvShare2Wp, mTvViewOrgItem,
			mTvEnterWp, mTvDesc, mTvTitle, mTvRetailPrice, mTvAgentPrice,
			mTvSignature;
	private WebView mWebView;
	private ViewPager mPager;
	private SlidePicPagerAdapter mPagerAdapter;
	/**
	 * Always two decimals and at least one integer digit: 5 becomes 5.00 and 0.5 becomes 0.50.
	 */
	private DecimalFormat df = new DecimalFormat("#0.00");
	private FlowLayout mLayoutCreditBages;
	private FlowIndicator mLayoutIndicator;
	/**
	 * Written by the LOAD_SHOP_ITEM background step and also returned as its result, so after a
	 * successful load it is the same object as mShopItemModel.
	 */
	private ShopItemModel mShopItem;
	private View mRootView;
	private TextView mTvWeixun, mTvShare;
	/**
	 * mLoadingShopInfo is cleared only in onShopInfoLoaded; the handlers that guard on it would
	 * otherwise read mShopInfo before it is set.
	 */
	private boolean mLoadingShopInfo = true, mLoadingUserInfo = true;
	/**
	 * Each map goes from one attribute to a comma-terminated list of the other, built in
	 * initColorSizeMap; products red/M and red/L give red -> "M,L," and M -> "red,".
	 */
	private Map<String, String> mColorSizeMap = new HashMap<String, String>();
	private Map<String, String> mSizeColorMap = new HashMap<String, String>();
	/**
	 * Insertion-ordered sets, so the buy popup lists each color and size once, in the order the
	 * products came.
	 */
	private Set<String> mColors = new LinkedHashSet<String>();
	private Set<String> mSizes = new LinkedHashSet<String>();
	/**
	 * Filled by the buy popup callback just before ADD_TO_CART starts; addToShoppingCart reads
	 * them on the worker thread.
	 */
	protected String mSelectedColor, mSelectedSize;
	protected int mSelectedBuyCount;
	private LoadingDialog mDialog;
	private ItemDetailShopInfo mShopInfo;
	private ShopItemModel mShopItemModel;
	private List<ItemShopCategory> mItemShopCategories;
	/**
	 * Raw image paths, the same ones the pager shows in scaled form, passed unscaled to the
	 * full-screen gallery.
	 */
	private ArrayList<String> mBasePicUrls = new ArrayList<String>();
	private CircleTextView mTvCartCount;
	/**
	 * Details of the user's shared copy, taken from the launching intent or rebuilt by
	 * newUpdateItem after a share returns.
	 */
	private UpdateItem mUpdateItem;
	/**
	 * Created in onCreate before any HTML text is set; it treats each img source as a drawable
	 * resource id.
	 */
	private Html.ImageGetter imageGetter;
	/**
	 * True when the loaded item's user id equals the signed-in user id; only onShopItemLoaded sets
	 * it.
	 */
	private boolean mIsSelf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature has to be requested before setContentView; the title layout is
		// then applied to the same window.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_item_detail);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.layout_titlebar_default);
		imageGetter = new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {
				// Integer.parseInt throws NumberFormatException for a source that is not a decimal
				// integer; each image is bounded to a square one face-width wide.
				int rId = Integer.parseInt(source);
				Drawable drawable = mContext.getResources().getDrawable(rId);
				drawable.setBounds(0, 0, Const.getQQFaceWidth(mContext),
						Const.getQQFaceWidth(mContext));
				return drawable;
			}
		};

		// Extras are read first so mId is set before loadData hands it to the tasks.
		initExtras();
		initView();

		loadData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each branch acts only when a data intent came back with the result.
		switch (requestCode) {
		case REQUEST_SHARE_TO_WP:
			if (data != null) {
				Share2WPItem wpItem = (Share2WPItem) data
						.getSerializableExtra("EXTRA_SHARED_ITEM");
				// Copy type 2 is a plain shared copy and 3 a cloneable one; updateShare2WP then
				// shows the edit label, and shareToWp sends type 2 to UpdateSharedItemActivity and
				// type 3 to UploadItemActivity.
				int itemCopyType = 2;
				if (wpItem.isCloneable()) {
					itemCopyType = 3;
				}
				mShopItem.setItemCopyType(itemCopyType);
				updateShare2WP(itemCopyType);
				// Kept so later edits through shareToWp target the newly created copy.
				mUpdateItem = newUpdateItem(wpItem);

				// Reports mId to the caller under EXTRA_SHARED_ITEM_ID so it can tell which item
				// was shared.
				Intent intent = new Intent();
				intent.putExtra(EXTRA_SHARED_ITEM_ID, mId);
				setResult(RESULT_OK, intent);
			}
			break;
		case REQUEST_UPDATE_MY_ITEM:
			if (data != null) {
				ShopItemModel item = (ShopItemModel) data
						.getSerializableExtra("EXTRA_UPLOADED_ITEM");
				// The views show the text rendered as HTML, while their tags keep the raw text
				// that OnLongClickCopyListener copies.
				mTvDesc.setText(ShopItemListModel.getTextHtml(
						item.getIntroOrName(), mContext, imageGetter));
				mTvDesc.setTag(item.getIntroOrName());
				mTvTitle.setText(ShopItemListModel.getTextHtml(item.getName(),
						mContext, imageGetter));
				mTvTitle.setTag(item.getName());
				formatAgentPrice(item.getPrice());
				formatRetailPrice(item.getRetailPrice());
			}
			break;
		case UpdateSharedItemActivity.REQUEST_CODE_UPDATE_WP_ITEM:
			if (data != null) {
				UpdateItem updateItem = (UpdateItem) data
						.getSerializableExtra("EXTRA_UPDATED_ITEM");
				updateContent(updateItem);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Same refresh as the REQUEST_UPDATE_MY_ITEM branch, but fed from an UpdateItem, whose title
	 * and prices are read as fields.
	 */
	private void updateContent(UpdateItem updateItem) {
		mTvDesc.setText(ShopItemListModel.getTextHtml(updateItem.getIntro(),
				mContext, imageGetter));
		mTvDesc.setTag(updateItem.getIntro());
		mTvTitle.setText(ShopItemListModel.getTextHtml(updateItem.title,
				mContext, imageGetter));
		mTvTitle.setTag(updateItem.title);
		formatAgentPrice(Double.valueOf(updateItem.agentPrice));
		formatRetailPrice(Double.valueOf(updateItem.retailPrice));
	}

	/**
	 * Each Task instance runs once; handleSelfWidgets, called when shop info arrives, reads
	 * mIsSelf, which only the item step sets.
	 */
	private void loadData() {
		new Task(Step.LOAD_SHOP_ITEM).execute(); // 加载商品信息
		new Task(Step.LOAD_SHOP_INFO).execute(); // 加载店主信息
	}

	private void initExtras() {
		Intent intent = getIntent();
		// Falls back to -1 if the extra is missing.
		mId = intent.getIntExtra(EXTRA_ID, -1);
		mUpdateItem = (UpdateItem) intent
				.getSerializableExtra(EXTRA_UPDATE_ITEM);
	}

	private void initView() {
		initTitleBar();
		mRootView = findViewById(R.id.rootView);
		mLayoutCreditBages = (FlowLayout) findViewById(R.id.layout_credit_bage);
		mTvEnterWp = (TextView) findViewById(R.id.tv_enter_wp);
		mIvShopLogo = (ImageView) findViewById(R.id.iv_shop_logo);
		mTvDesc = (TextView) findViewById(R.id.tv_item_desc);
		// Both text views copy their tag on long press, so every place that sets their text also
		// sets the tag.
		mTvDesc.setOnLongClickListener(new OnLongClickCopyListener());
		mTvTitle = (TextView) findViewById(R.id.tv_item_title);
		mTvTitle.setOnLongClickListener(new OnLongClickCopyListener());
		mTvRetailPrice = (TextView) findViewById(R.id.tv_retail_price);
		mTvAgentPrice = (TextView) findViewById(R.id.tv_agent_price);
		// Hidden until shop info shows the viewer is an approved agent or the owner.
		mTvAgentPrice.setVisibility(View.INVISIBLE);
		mTvShopName = (TextView) findViewById(R.id.tv_shop_name);
		mTvShare2Wp = (TextView) findViewById(R.id.tv_share_to_wp);
		mTvFavorite = (TextView) findViewById(R.id.tv_favorite);
		mTvViewOrgItem = (TextView) findViewById(R.id.tv_view_org_item);
		mWebView = (WebView) findViewById(R.id.wv_item_detail);
		mBtnApplyAgent = findViewById(R.id.btn_apply_agent);
		mTvSignature = (TextView) findViewById(R.id.tv_signature);
		mPager = (ViewPager) findViewById(R.id.pager);
		mLayoutIndicator = (FlowIndicator) findViewById(R.id.layout_indicator);

		// Keeps the indicator dot in step with the page swiped to.
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				mLayoutIndicator.setSelectedPos(position);
			}
		});

		mPagerAdapter = new SlidePicPagerAdapter(getSupportFragmentManager());
		// Pager pages do not zoom; tapping one opens PicGalleryActivity at the current position
		// with the unscaled URLs in mBasePicUrls.
		mPagerAdapter.setPicZoomable(false);
		mPager.setAdapter(mPagerAdapter);
		mPagerAdapter.setOnItemClickLitener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, PicGalleryActivity.class);
				intent.putExtra("EXTRA_CUR_POS",
						mPager.getCurrentItem());
				intent.putStringArrayListExtra("EXTRA_URLS",
						mBasePicUrls);
				startActivity(intent);
			}
		});

		mTvWeixun = (TextView) findViewById(R.id.tv_weixun);
		mTvShare = (TextView) findViewById(R.id.tv_share);
		mDialog = new LoadingDialog(this);
		mTvCartCount = (CircleTextView) findViewById(R.id.tv_cart_count);
	}

	/**
	 * handles widgets if the item is mine
	 */
	private void handleSelfWidgets() {
		if (mIsSelf) {
			mBtnApplyAgent.setVisibility(View.GONE);
			mTvWeixun.setVisibility(View.GONE);
			mTvShare.setVisibility(View.VISIBLE);
			// Copy type 1 gives the owner the edit label on the share button.
			updateShare2WP(1);
		} else {
			mTvWeixun.setVisibility(View.VISIBLE);
			mTvShare.setVisibility(View.GONE);
		}
	}

	/**
	 * Selects which action a Task performs in each of its three phases.
	 */
	private enum Step {
		LOAD_SHOP_ITEM, APPLY_AGENT, LOAD_SHOP_INFO, ADD_TO_CART, BUY, FAVORITE_ITEM, REMOVE_FAVORITE_ITEM
	}

	/**
	 * Each run needs a new instance because an AsyncTask executes only once; the result is the
	 * loaded ShopItemModel, null, or an "error:" string carrying the exception message.
	 */
	private class Task extends AsyncTask<Object, Void, Object> {
		private Step mStep;
		/**
		 * Created only for LOAD_SHOP_ITEM, the only step whose onPostExecute reads it.
		 */
		private TimeCounter mLoadItemTc;

		public Task(Step step) {
			this.mStep = step;
		}

		@Override
		protected void onPreExecute() {
			// LOAD_SHOP_INFO has no case here, so it runs without starting the dialog.
			switch (mStep) {
			case LOAD_SHOP_ITEM:
				mDialog.start("加载数据中");
				mLoadItemTc = new TimeCounter();
				break;
			case APPLY_AGENT:
				mDialog.start("申请代理中...");
				break;
			case ADD_TO_CART:
				mDialog.start("加入购物车中...");
				break;
			case BUY:
				mDialog.start("加载数据中...");
				break;
			case FAVORITE_ITEM:
				mDialog.start("收藏中...");
				break;
			case REMOVE_FAVORITE_ITEM:
				mDialog.start("取消收藏中...");
				break;
			default:
				break;
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				// Runs on a worker thread; mShopItem and mShopInfo are written here and read later
				// on the main thread.
				switch (mStep) {
				case LOAD_SHOP_ITEM:
					mShopItem = BuyOnlineAPI.getInstance().getItemDetail(mId,
							PublicData.getCookie(mContext));
					// Only this step returns a value; the others reach the final return null.
					return mShopItem;
				case LOAD_SHOP_INFO:
					mShopInfo = BuyOnlineAPI.getShopInfoForItemDetail(mContext,
							mId);
					break;
				case APPLY_AGENT:
					AgentAPI.applyAgent(mContext, mShopInfo.getUserId(), "");
					break;
				case ADD_TO_CART:
					addToShoppingCart();
					break;
				case BUY:
					gotoShoppingCart();
					break;
				case FAVORITE_ITEM:
					BuyOnlineAPI.addFavorite(mContext, mId);
					break;
				case REMOVE_FAVORITE_ITEM:
					BuyOnlineAPI.removeFavorite(mContext, mId);
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "error:" + e.getMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Stopped only if showing, since LOAD_SHOP_INFO never starts it.
			if (mDialog.isShowing()) {
				mDialog.stop();
			}
			if (result instanceof String
					&& ((String) result).startsWith("error:")) {
				ViewHub.showLongToast(mContext,
						((String)result).replace("error:", ""));
			} else {
				switch (mStep) {
				case LOAD_SHOP_ITEM:
					// On success, the result here is the ShopItemModel returned by doInBackground.
					onShopItemLoaded((ShopItemModel) result);
					// Time since onPreExecute, logged with a label and value scaled by ten: 350 ms
					// is sent with label "350-10倍" and value 3500.
					long costs = mLoadItemTc.end();
					BaiduStats.log(mContext, "进入商品详情耗时", new StringBuilder(
							String.valueOf(costs)).append("-10倍").toString(),
							costs * 10);
					break;
				case LOAD_SHOP_INFO:
					onShopInfoLoaded();
					break;
				case APPLY_AGENT:
					ViewHub.showOkDialog(mContext, "提示", "申请代理发送成功", "OK");
					break;
				case ADD_TO_CART:
					ViewHub.showLightPopDialog(ItemDetailsActivity.this,
							"提示", "添加到购物车成功，是否去结算？", "继续逛逛", "马上结算",
							new LightPopDialog.PopDialogListener() {

								// The button index (which) is not inspected, so either button starts the
								// BUY step.
								@Override
								public void onPopDialogButtonClick(int which) {
									new Task(Step.BUY).execute();
								}
							});
					break;
				case FAVORITE_ITEM:
					// The favorite label switches between its add and remove texts to match the
					// call that just succeeded.
					mTvFavorite.setText("取消收藏");
					break;
				case REMOVE_FAVORITE_ITEM:
					mTvFavorite.setText("收藏");
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The owner opens their own shop in ItemPreviewActivity, and anyone else opens
	 * ShopItemsActivity; both screens get the user id as a string.
	 */
	private void enterWp() {
		if (mLoadingShopInfo) {
			ViewHub.showShortToast(mContext, "信息加载中，请稍后再试");
		} else if (mShopInfo.getUserId() == SpManager.getUserId(mContext)) {
			Intent detail = new Intent(mContext, ItemPreviewActivity.class);
			detail.putExtra("user_id", mShopInfo.getUserId() + "");
			detail.putExtra("name", mShopInfo.getShopName());
			mContext.startActivity(detail);
		} else {
			Intent intent = new Intent(mContext, ShopItemsActivity.class);
			intent.putExtra("Userid", mShopInfo.getUserId() + "");
			intent.putExtra("Username", mShopInfo.getShopName());
			mContext.startActivity(intent);
		}
	}

	private void onShopInfoLoaded() {
		mLoadingShopInfo = false;
		handleSelfWidgets();
		// The guaranteed-trade badge is always drawn; the seven-day return badge and its layout
		// appear only when the shop has joined that program.
		ViewHub.drawItemDetailCreditBage(mContext, mLayoutCreditBages, "担保交易");
		if (mShopInfo.getShopCreditItem().isJoinSevenDaysDelivery()) {
			findViewById(R.id.layout_7days_credit).setVisibility(
					View.VISIBLE);
			ViewHub.drawItemDetailCreditBage(mContext, mLayoutCreditBages,
					"7天包退");
		}
		LinearLayout layoutCredit = (LinearLayout) findViewById(R.id.layout_credit);
		// Saved for the category menu built in onClick.
		mItemShopCategories = mShopInfo.getShopCats();
		ViewHub.drawSellerCreditLevel(mContext, layoutCredit, mShopInfo
				.getShopCredit().getId());
		mTvSignature.setText(mShopInfo.getSignature());
		mTvShopName.setText(mShopInfo.getShopName());
		mTvEnterWp.setText("进入微铺");
		String logoUrl = Const.getShopLogo(mShopInfo.getUserId());
		Picasso.with(mContext).load(logoUrl)
				.placeholder(R.drawable.shop_logo_normal1).into(mIvShopLogo);
		// Any non-zero apply status hides the apply button. Status 3 is also the one that lets
		// shareToWp open ShareToWPActivity.
		if (mShopInfo.getCurrentUserApplyStatuID() != 0) {
			mBtnApplyAgent.setVisibility(View.GONE);
		} else {
			// With status 0, the apply button appears only on shops other than the user's own.
			if (mShopInfo.getUserId() != SpManager.getUserId(mContext)) {
				mBtnApplyAgent.setVisibility(View.VISIBLE);
			}
		}
		// The agent price is shown to an approved agent (status 3) or to the item's owner, and
		// mIsSelf comes from the item step.
		mTvAgentPrice.setVisibility(View.INVISIBLE);
		if (mShopInfo.getCurrentUserApplyStatuID() == 3 || mIsSelf) {
			mTvAgentPrice.setVisibility(View.VISIBLE);
		}
		// The badge is hidden at zero or below, and counts above 99 read "99+": 120 shows "99+"
		// and 7 shows "7".
		mTvCartCount.setVisibility(mShopInfo.getCartItemCount() <= 0 ? View.GONE
				: View.VISIBLE);
		mTvCartCount
				.setText(mShopInfo.getCartItemCount() > 99 ? "99+"
						: (mShopInfo.getCartItemCount() + ""));
	}

	private void onShopItemLoaded(ShopItemModel item) {
		this.mShopItemModel = item;
		// Ownership is decided from the item's user id, not from the shop info.
		mIsSelf = item.getUserId() == SpManager.getUserId(mContext);
		int itemCopyType = item.getItemCopyType();
		handleViewOrgItem(item);
		updateShare2WP(itemCopyType);
		initColorSizeMap(item.getProducts());
		mTvDesc.setText(ShopItemListModel.getTextHtml(item.getIntroOrName(),
				mContext, imageGetter));
		mTvDesc.setTag(item.getIntroOrName());
		mTvTitle.setText(ShopItemListModel.getTextHtml(item.getName(),
				mContext, imageGetter));
		mTvTitle.setTag(item.getName());
		formatRetailPrice(item.getRetailPrice());
		formatAgentPrice(item.getPrice());
		populateWebView(item.getDescriptionFull());
		ArrayList<String> urls = new ArrayList<String>();
		int url_index = 0;
		// At most five images: url_index reaches 5 after the fifth URL and the loop breaks, so an
		// item with eight images gets pages 0 to 4, and mBasePicUrls gets the same five raw paths.
		for (String url : item.getImages()) {
			String fullUrl = ImageUrlExtends.getImageUrl(
					url, 15);
			urls.add(fullUrl);
			mBasePicUrls.add(url);
			url_index++;
			if (url_index > 4)
				break;
		}
		mPagerAdapter.setData(urls);
		mPagerAdapter.notifyDataSetChanged();
		// The indicator dot count follows the number of pages actually set.
		mLayoutIndicator.setMaxNum(urls.size());
	}

	private void handleViewOrgItem(ShopItemModel item) {
		int itemCopyType = item.getItemCopyType();
		// Type 2 links to the parent item and type 3 to the source item; other types leave the
		// view as laid out, and onClick reads this tag back as an Integer.
		if (itemCopyType == 2) {
			mTvViewOrgItem.setTag(item.getParentID());
			mTvViewOrgItem.setVisibility(View.VISIBLE);
		} else if (itemCopyType == 3) {
			mTvViewOrgItem.setVisibility(View.VISIBLE);
			mTvViewOrgItem.setTag(item.getSourceID());
		}
	}

	private void populateWebView(String description) {
		mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
		// The inline style keeps images and tables within the screen width and removes default
		// spacing; the description is placed as raw HTML inside the wrapper div, and with a null
		// base URL its relative links have nothing to resolve against.
		mWebView.loadDataWithBaseURL(null, "<html><head><style type=\"text/css\">.wp-item-detail-format img,.wp-item-detail-format table{ max-width:100%;width:auto!important;height:auto!important; }*{margin:0px; padding:0px;}</style></head><body><div class=wp-item-detail-format>" +
				description + "</div></body></html>", "text/html", "UTF-8",
				null);
		mWebView.setVerticalScrollBarEnabled(false);
	}

	/**
	 * A price of 59.9 is shown after the agent prefix as ￥59.90.
	 */
	private void formatAgentPrice(double agentPrice) {
		mTvAgentPrice.setText("代理  ￥" + df.format(agentPrice));
	}

	/**
	 * The prefix "零售 ￥" is four characters, so index 4 is the first digit and index 3 is the ￥
	 * sign. Example: 128.5 gives "零售 ￥128.50" with dotPos 7, so "128" is drawn at twice the size
	 * and "￥128.50" is orange. The '.' is the locale's decimal separator, which df always writes.
	 */
	private void formatRetailPrice(double retailPrice) {
		String retailPriceStr = "零售 ￥" + df.format(retailPrice);
		int dotPos = retailPriceStr.indexOf(df.getDecimalFormatSymbols().getDecimalSeparator());
		SpannableString spRetailPrice = new SpannableString(retailPriceStr);
		spRetailPrice.setSpan(new RelativeSizeSpan(2.0f), 4, dotPos,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spRetailPrice.setSpan(new ForegroundColorSpan(getResources().getColor(
				R.color.orange1)), 3, retailPriceStr.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mTvRetailPrice.setText(spRetailPrice);
	}

	private void initTitleBar() {
		((TextView) findViewById(R.id.titlebar_tvTitle)).setText("商品详情");
		Button btnLeft = ((Button) findViewById(R.id.titlebar_btnLeft));
		btnLeft.setText(R.string.titlebar_btnBack);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(this);
		// Both right-hand buttons are 30 dp squares with a 10 dp right margin, converted to pixels
		// for the screen density.
		int width30 =FunctionHelper.dip2px(mContext.getResources(), 30);
		Button btnRightShare = ((Button) findViewById(R.id.titlebar_btnRight));
		btnRightShare.setBackgroundResource(R.drawable.share);
		btnRightShare.setText("");
		int marginRight=FunctionHelper.dip2px(mContext.getResources(), 10);
		LinearLayout.LayoutParams lp =new LinearLayout.LayoutParams(width30, width30);
		lp.setMargins(0, 0, marginRight, 0);
		btnRightShare.setLayoutParams(lp);
		btnRightShare.setVisibility(View.VISIBLE);
		btnRightShare.setOnClickListener(this);

		Button btnRightMore = ((Button) findViewById(R.id.titlebar_btnRightmore));
		btnRightMore.setBackgroundResource(R.drawable.open_list);
		btnRightMore.setText("");
		LinearLayout.LayoutParams lp1 =new LinearLayout.LayoutParams(width30, width30);
		lp1.setMargins(0, 0, marginRight, 0);
		btnRightMore.setLayoutParams(lp1);
		btnRightMore.setVisibility(View.VISIBLE);
		btnRightMore.setOnClickListener(this);
	}

	/**
	 * sets the share2wp text, including to be edited.
	 * 
	 * @param itemCopyType
	 */
	private void updateShare2WP(int itemCopyType) {
		// Going by the labels, types 1 to 3 show the edit text, 4 and 6 the share text and 5 the
		// already-shared text; any other value leaves the text and icon unchanged.
		switch (itemCopyType) {
		case 1:
		case 2:
		case 3:
			mTvShare2Wp.setText("修改商品");
			mTvShare2Wp.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.edit_item, 0, 0);
			break;
		case 4:
		case 6:
			mTvShare2Wp.setText("转发到微铺");
			mTvShare2Wp.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.share_to_wp, 0, 0);
			break;
		case 5:
			mTvShare2Wp.setText("已转发");
			mTvShare2Wp.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.share_to_wp, 0, 0);
		default:
			break;
		}
	}

	@Override
	public void onClick(final View v) {
		// The category, cart and buy paths check mLoadingShopInfo before using shop data.
		switch (v.getId()) {
		case R.id.iv_collect:
		case R.id.tv_favorite:
			favoriteItem();
			break;
		case R.id.tv_view_org_item:
			Intent intent = new Intent(this, ItemDetailsActivity.class);
			// The tag was set in handleViewOrgItem; a new ItemDetailsActivity opens for the parent
			// or source item.
			int orgItemId = (Integer) v.getTag();
			intent.putExtra(ItemDetailsActivity.EXTRA_ID, orgItemId);
			startActivity(intent);
			break;
		case R.id.tv_share_to_wp:
			shareToWp();
			break;
		case R.id.layout_7days_credit:
			Intent credit7Intent = new Intent(this,
					ServiceCommitmentActivity.class);
			credit7Intent.putExtra("EXTRA_READ_ONLY",
					true);
			startActivity(credit7Intent);
			break;
		case R.id.iv_shop_logo:
		case R.id.tv_shop_name:
		case R.id.tv_enter_wp:
			enterWp();
			break;
		case R.id.layout_credit:
			Intent creditIntent = new Intent(this,
					ShopCreditActivity.class);
			creditIntent.putExtra("EXTRA_USER_ID", mShopInfo.getUserId());
			startActivity(creditIntent);
			break;
		case R.id.btn_apply_agent:
			applyAgent();
			break;
		case R.id.tv_category:
			// bottom popup menu for categories
			if (mLoadingShopInfo) {
				ViewHub.showShortToast(mContext, "信息加载中，请稍后再试");
				break;
			}
			// Labels follow the order of mItemShopCategories, so the clicked position indexes the
			// same category.
			String[] items = new String[mItemShopCategories.size()];
			for (int i = 0; i < items.length; i++) {
				items[i] = mItemShopCategories.get(i).getName();
			}
			BottomMenu bottomMenu = new BottomMenu(this);
			bottomMenu.setItems(items).setOnMenuItemClickListener(
					new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// open the items of the chosen category
							int userId = mShopInfo.getUserId();
							ItemShopCategory cat = mItemShopCategories
									.get(position);
							// Another user's shop opens its item list filtered by category id,
							// while the user's own shop opens ItemCategoryDetailActivity with the
							// whole category object.
							if (userId != SpManager.getUserId(mContext)) {
								int catId = cat.getId();
								Intent intent = new Intent(mContext,
										ShopItemsActivity.class);
								intent.putExtra("Userid",
										userId + "");
								intent.putExtra("Username",
										mShopInfo.getShopName());
								intent.putExtra("EXTRA_SHOP_CAT_ID",
										catId);
								startActivity(intent);
							} else {
								Intent intent = new Intent(mContext,
										ItemCategoryDetailActivity.class);
								intent.putExtra(
										"EXTRA_CATEGORY",
										cat);
								startActivity(intent);
							}
						}
					});
			// The menu is anchored on the parent of the clicked view.
			bottomMenu.show((View) v.getParent());
			break;
		case R.id.tv_shopping_cart:
			if (mLoadingShopInfo) {
				ViewHub.showShortToast(mContext, "数据加载中，请稍候再试");
				break;
			}
			gotoShoppingCart();
			break;
		case R.id.tv_weixun:
			// The chat helper receives the loaded model with its ID set to this screen's item id.
			mShopItem.ID = mId;
			ChatHelper.chat(mContext, mShopInfo.getUserId(),mShopInfo.getUserName(), mShopItem,
					mShopItem.getApplyStatuID());
			break;
		case R.id.tv_share:
			wxShare(false);
			break;
		case R.id.btn_buynow:
			if (mIsSelf) {
				ViewHub.showShortToast(getApplicationContext(), "不能在自己的店铺下单");
			} else {
				// The owner gets a toast instead; for anyone else the popup is anchored on the
				// button's parent.
				buy(((View) v.getParent()));
			}
			break;
		case R.id.titlebar_btnLeft:
			finish();
			break;
		case R.id.titlebar_btnRight:
			wxShare(false);
			break;
		case R.id.titlebar_btnRightmore:
			VerticalPopMenu menu = new VerticalPopMenu(this);
			menu.setDrawableDivider(R.drawable.line1);
			menu.addMenuItem(
							new VerticalPopMenu.VerticalPopMenuItem(R.drawable.suppliers_white,
									"供货商"))
					.addMenuItem(
							new VerticalPopMenu.VerticalPopMenuItem(R.drawable.weipu_white,
									"微铺"))
					.addMenuItem(
							new VerticalPopMenu.VerticalPopMenuItem(R.drawable.weixun_white,
									"微询"))
					.setMenuItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							String tag = "TAG_ALLITEMS";
							// Position 0 keeps the all-items tag, and positions 1 and 2 choose the
							// my-items and chat tags.
							if (position == 1) {
								tag = "TAG_MYITEMS";
							} else if (position == 2) {
								tag = "TAG_CHAT";
							}
							// A sticky event stays on the bus after posting, so MainActivity can
							// still receive it once it has started.
							EventBus.getDefault().postSticky(
									BusEvent.getEvent(
											7,
											tag));
							Intent intent = new Intent(mContext,
									MainActivity.class);
							startActivity(intent);
						}
					}).show(v);
			break;
		default:
			break;
		}
	}

	private void wxShare(boolean silent) {
		// Builds the share content from mShopItem, which the item step must already have loaded.
		MirevoShare share = new MirevoShare(mContext, new ShareEntity(mShopItem));
		share.show();
	}

	private void favoriteItem() {
		if (mLoadingUserInfo) {

		} else {

		}
	}

	/**
	 * Returns silently while shop info is loading, since the agent branch reads mShopInfo.
	 */
	private void shareToWp() {
		if (mLoadingShopInfo) {
			return;
		}

		// Copy types 1 and 3 read mUpdateItem.itemId when there is one (from EXTRA_UPDATE_ITEM or
		// a completed share result), else this item's own id.
		switch (mShopItem.getItemCopyType()) {
		case 1:
		case 3:
			Intent intent = new Intent(mContext, UploadItemActivity.class);
			intent.putExtra("itemID", mUpdateItem != null ? mUpdateItem.itemId : mId);
			Bundle bundle = new Bundle();
			bundle.putSerializable("itemData",
					mShopItem);
			intent.putExtras(bundle);
			// On return, REQUEST_UPDATE_MY_ITEM refreshes the texts and prices from
			// EXTRA_UPLOADED_ITEM.
			startActivityForResult(intent, REQUEST_UPDATE_MY_ITEM);
			break;
		case 2:
			Intent intent2 = new Intent(mContext,
					UpdateSharedItemActivity.class);
			intent2.putExtra(EXTRA_UPDATE_ITEM, mUpdateItem);
			startActivityForResult(intent2,
					UpdateSharedItemActivity.REQUEST_CODE_UPDATE_WP_ITEM);
			break;
		case 4:
		case 6:
			// check if the user has applied to be the agent of the item
			// owner.
			final int applyId = mShopInfo.getCurrentUserApplyStatuID();
			// Status 1 is a pending application and gets a waiting toast, 0 and 2 both get the
			// offer to apply, and 3 opens the share screen.
			switch (applyId) {
			case 1: 
				ViewHub.showShortToast(mContext, "供货商还未审核通过您的代理申请，请耐心等候");
				break;
			case 0:
			case 2:
				ViewHub.showOkDialog(mContext, "提示",
						"您必须先申请成为该供货商的代理，才能转发商品到我的微铺，是否立即申请？", "申请代理", "放弃",
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialogInterface, int i) {
								AgentShopTask task = new AgentShopTask(mContext,
										mShopInfo.getUserId(), applyId);
								task.setCallback(new AgentShopTask.Callback() {
									@Override
									public void onAgentFinished() {
										// Marks the application as pending locally, so the next
										// tap shows the waiting toast instead of the dialog.
										mShopInfo.setCurrentUserApplyStatuID(1);
									}
								});
								task.execute();
							}
						});
				break;
			case 3:
				Intent shareIntent = new Intent(this, ShareToWPActivity.class);
				// Ids and prices travel as strings; the price passed is the same value
				// formatAgentPrice shows as the agent price.
				Share2WPItem item = new Share2WPItem(mId + "", mShopInfo.getUserId() + "",
						mShopItem.getName(), mShopItem.getPrice() + "",
						mShopItem.getRetailPrice() + "");
				item.setIntro(mShopItem.getIntroOrName());
				shareIntent.putExtra("EXTRA_SHARE_ITEM", item);
				// The result returns as REQUEST_SHARE_TO_WP, which turns this item into copy type
				// 2 or 3.
				startActivityForResult(shareIntent, REQUEST_SHARE_TO_WP);
				break;
			default:
				break;
			}
			break;
		case 5:
		default:
			break;
		}
	}
	
	/**
	 * Copies the new copy's id, pricing and group settings, with the title taken from the loaded
	 * item; retailAddRate is stored as addRate.
	 */
	private UpdateItem newUpdateItem(Share2WPItem sItem) {
		UpdateItem item = new UpdateItem(sItem.myItemId, mShopItem.getName(),
				sItem.agentPrice);
		item.mGroupIds = sItem.mGroupIds;
		item.mGroupNames = sItem.mGroupNames;
		item.supplyPrice = sItem.supplyPrice;
		item.isOnly4Agent = sItem.isOnly4Agent;
		item.addRate = sItem.retailAddRate;
		return item;
	}

	private void buy(View v) {
		if (mLoadingShopInfo) {

		} else {
			showBuyPopup(v);
		}
	}

	/**
	 * pops up the buy_now form.
	 */
	private void showBuyPopup(View v) {
		// Reads mShopItemModel, so it depends on the item step having finished.
		Log.i("ItemDetail","ApplyId:"+mShopItemModel.getApplyStatuID());
		GoodBaseInfo baseInfo = new GoodBaseInfo(mShopItemModel.getItemID(),
				mShopItemModel.getName(), mShopItemModel.getIntro(),
				mShopItemModel.getCover(), mShopItemModel.getRetailPrice(),
				mShopItemModel.getPrice(), mShopItemModel.getApplyStatuID());
		SelectSizeColorMenu menu = new SelectSizeColorMenu(this);
		// Sizes and colors come from initColorSizeMap, each once, in product order.
		for (String size : mSizes) {
			Log.i(getClass().getSimpleName(), "size:" + size);
			baseInfo.addSize(size);
		}
		for (String color : mColors) {
			Log.i(getClass().getSimpleName(), "color:" + color);
			baseInfo.addColor(color);
		}
		menu.setGoodBaseInfo(baseInfo);
		menu.setSelectMenuDismissListener(new SelectSizeColorMenu.SelectMenuDismissListener() {

			@Override
			public void dismissStart(long duration) {
				// When the popup starts to close, the root view grows back from 0.8 to full size
				// around its centre over the same duration.
				ScaleAnimation animation = new ScaleAnimation(0.8f, 1.0f, 0.8f,
						1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				animation.setFillAfter(true);
				animation.setDuration(duration);
				mRootView.startAnimation(animation);
			}

			@Override
			public void dismissEnd() {

			}
		});
		menu.setISelectColorSize(new SelectSizeColorMenu.ISelectColorSize() {

			@Override
			public void selectColorSize(String color, String size, int count) {
				// The choices are stored in fields because the ADD_TO_CART step reads them instead
				// of taking parameters.
				mSelectedColor = color;
				mSelectedSize = size;
				mSelectedBuyCount = count;
				new Task(Step.ADD_TO_CART).execute();
			}
		});
		menu.show(v);
		// Shrinks the root view to 80% around its centre over 300 ms; setFillAfter keeps it shrunk
		// while the popup is open.
		ScaleAnimation animation = new ScaleAnimation(1.0f, 0.8f, 1.0f, 0.8f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		animation.setFillAfter(true);
		animation.setDuration(300);
		mRootView.startAnimation(animation);
	}

	/**
	 * Runs inside the ADD_TO_CART background step; any exception it throws becomes that step's
	 * error string.
	 */
	private void addToShoppingCart() throws Exception {
		ShoppingCartItem item = new ShoppingCartItem(mId, mSelectedColor,
				mSelectedSize, mSelectedBuyCount);
		BuyOnlineAPI.addToShoppingCart(mContext, item);
	}

	private void applyAgent() {
		new Task(Step.APPLY_AGENT).execute();
	}

	private void initColorSizeMap(List<ProductModel> specs) {
		// Duplicate products repeat inside the map lists, so two red/M entries give red -> "M,M,",
		// while the sets still hold each value once.
		for (ProductModel pm : specs) {
			String color = pm.getColor();
			String size = pm.getSize();
			mColors.add(color);
			mSizes.add(size);
			String sizes = mColorSizeMap.get(color);
			sizes = (sizes == null ? "" : sizes) + size + ",";
			mColorSizeMap.put(color, sizes);
			String colors = mSizeColorMap.get(size);
			colors = (colors == null ? "" : colors) + color + ",";
			mSizeColorMap.put(size, colors);
		}
	}

	private void gotoShoppingCart() {
		Intent intent = new Intent(mContext, ItemPreviewActivity.class);
		// The cart page address is built from the shop id and the signed-in user id, then opened
		// in ItemPreviewActivity under the cart title.
		String url = "http://" + mShopInfo.getShopId()
				+ ".storefront.example/shoppingcart?from=wpapp&userID="
				+ SpManager.getUserId(mContext);
		Log.i(getClass().getSimpleName(), "cart url:" + url);
		intent.putExtra("url", url);
		intent.putExtra("name", "购物车");
		startActivity(intent);
	}

	private class OnLongClickCopyListener implements View.OnLongClickListener {

		@Override
		public boolean onLongClick(View v) {
			// Vibrates for 50 ms, highlights the pressed view and shows the copy view for its tag;
			// returning true consumes the press, so no click follows.
			Vibrator vibrator = (Vibrator) mContext
					.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(50);
			v.setBackgroundResource(R.color.lightgray);
			ViewHub.showCopyView(mContext, v, v.getTag().toString(), true);
			return true;
		}

	}

}
