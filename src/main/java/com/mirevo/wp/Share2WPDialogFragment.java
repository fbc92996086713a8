/*
 * Shows a dialog in which a user forwards a supplied item to their own shop, setting their own
 * agent price, retail price, visible groups and, when allowed, who ships. onCreate reads the item
 * from the arguments and the saved group selection, then runs a Task in LOAD_DATA mode that
 * fetches ImportItemInfo. Its onPostExecute calls afterDataLoaded, which fills the markup rate,
 * locks the retail price when it is unified and shows or hides the shipper row. The submit button
 * checks that supply ≤ agent ≤ retail, then runs a SUBMIT_DATA Task that builds a new
 * Share2WPItem, sends it and hands it to the OnShareListener. Group ids and names are shared
 * fields that onActivityResult replaces.
 */
package com.mirevo.wp;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.library.controls.OkDialog;
import com.mirevo.wp.api.BuyOnlineAPI;
import com.mirevo.wp.common.BaiduStats;
import com.mirevo.wp.common.SpManager;
import com.mirevo.wp.common.StringUtils;
import com.mirevo.wp.event.PriceToRateTextWatcher;
import com.mirevo.wp.event.RateToPriceTextWatcher;
import com.mirevo.wp.model.ImportItemInfo;
import com.mirevo.wp.model.Share2WPItem;

import java.text.DecimalFormat;

public class Share2WPDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Serves three roles: the request code for the group picker, the extra KEY_RESULT_CODE sent to
     * it, and the result code onActivityResult accepts.
     */
    public static final int RESULT_CODE_ITEM_GROUP = 1;
    /**
     * These are the spinner's two labels; getItemCloneable compares the selected label with
     * SP_I_SHIP, so renaming either one changes which choice counts as cloneable.
     */
    private static final String SP_SUPPLIER_SHIP = "供货商发货";
    private static final String SP_I_SHIP = "我来发货";

    /**
     * 创建一个新的 Dialog Fragment
     */
    public static Share2WPDialogFragment newInstance(Share2WPItem item) {
        // The item travels in the argument bundle under "dialog_item", which initItem reads back,
        // so Share2WPItem has to stay Serializable.
        Share2WPDialogFragment f = new Share2WPDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("dialog_item", item);
        f.setArguments(args);
        return f;
    }

    /**
     * Selects what each phase of a Task does: fetch item info, or send the share.
     */
    private enum Step {
        LOAD_DATA, SUBMIT_DATA
    }

    private Context mContext;
    private LoadingDialog mLoading;
    private OkDialog mOklading;
    private View mContentView;
    private View mProgressView;
    /**
     * 代理价
     */
    private EditText mETAgentPrice;
    private EditText mEtAgentAddRate;
    private TextView mTVSupplyPrice;// 供货价
    private TextView mTvRetailPriceKey;
    private EditText mEtRetailPrice;
    private Spinner mSpWhoShip;
    private EditText mVisibleRange;// 可见分组
    /**
     * The item passed through newInstance; it supplies the id, name, supply price, intro and
     * initial retail price, and is never modified.
     */
    private Share2WPItem mItem;
    /**
     * Both start from SpManager values, are replaced by the group picker's result, and are copied
     * into the submitted item.
     */
    private String mItemGroupIds;
    private String mItemGroupNames;
    private View mLayoutWhoShip;

    private OnShareListener mListener;
    /**
     * Set only by the LOAD_DATA task; afterDataLoaded, the retail-price click and SUBMIT_DATA all
     * read it.
     */
    private ImportItemInfo mImportItemInfo;  //货品信息

    /**
     * 复写OnCreate生命周期函数
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.theme_dialog_fragment);
        // mContext must be set before initItem and the two dialogs, because all of them use it.
        mContext = getActivity();
        initItem();
        mLoading = new LoadingDialog(mContext);
        mOklading = new OkDialog(mContext);
        // The fetch starts here, but its result is applied in onPostExecute on the main thread,
        // where it touches views that onCreateView creates.
        new Task(Step.LOAD_DATA).execute();
    }

    private void initItem() {
        mItemGroupNames = SpManager.getUploadNewItemVisibleRangeNames(mContext);
        mItemGroupIds = SpManager.getUploadNewItemVisibleRanageIds(mContext);
        mItem = (Share2WPItem) getArguments().getSerializable("dialog_item");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the group picker's result is handled. Both strings pass through
        // StringUtils.deleteEndStr with ",", the same treatment initView gives the stored names,
        // and then the names are shown.
        if (resultCode == RESULT_CODE_ITEM_GROUP) {
            mItemGroupIds = data.getStringExtra("GROUP_IDS");
            mItemGroupNames = data.getStringExtra("GROUP_NAMES");
            mItemGroupIds = StringUtils.deleteEndStr(mItemGroupIds, ",");
            mItemGroupNames = StringUtils.deleteEndStr(mItemGroupNames, ",");
            mVisibleRange.setText(mItemGroupNames);
        }
    }

    /**
     * 复写onCreateView生命周期函数
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // layout_content and layout_processbar are swapped by afterDataLoaded once the data
        // arrives.
        View view = inflater.inflate(R.layout.dlg_share2wp, container, false);
        mContentView = view.findViewById(R.id.layout_content);
        mProgressView = view.findViewById(R.id.layout_processbar);
        initView();
        return view;
    }

    /**
     * 初始化View
     */
    private void initView() {
        mETAgentPrice = (EditText) mContentView.findViewById(R.id.layout_AddPrice_Edit);// 代理价
        mEtAgentAddRate = (EditText) mContentView.findViewById(R.id.layout_Addrate_Edit);// 加价比
        mTVSupplyPrice = (TextView) mContentView.findViewById(R.id.layout_Price_Edit);// 供货价
        // The supply price text serves three purposes: it is displayed, onSubmitClick parses it,
        // and it is passed as a string to both price watchers.
        mTVSupplyPrice.setText(mItem.supplyPrice + "");
        mEtRetailPrice = (EditText) mContentView.findViewById(R.id.et_retail_price);// 零售价
        mEtRetailPrice.setText(mItem.retailPrice + "");
        mTvRetailPriceKey = (TextView) mContentView.findViewById(R.id.tv_retail_price_key);
        mVisibleRange = ((EditText) mContentView.findViewById(R.id.visible_range));
        mVisibleRange.setOnClickListener(this);
        mItemGroupNames = StringUtils.deleteEndStr(mItemGroupNames, ",");
        mVisibleRange.setText(mItemGroupNames);
        // 设置加价映射关系
        mETAgentPrice.addTextChangedListener(new PriceToRateTextWatcher(
                mTVSupplyPrice.getText().toString(), mETAgentPrice, mEtAgentAddRate)); // 设置代理价改变时，代理加价比相应变化
        mEtAgentAddRate.addTextChangedListener(new RateToPriceTextWatcher(
                mTVSupplyPrice.getText().toString(), mETAgentPrice)); // 设置代理加价比改变时，代理价相应变化
        Button giveupBtn = (Button) mContentView.findViewById(R.id.showwp_giveup_btn);
        Button submitBtn = (Button) mContentView.findViewById(R.id.showwp_submit_btn);
        giveupBtn.setOnClickListener(this);
        submitBtn.setOnClickListener(this);
        mLayoutWhoShip = mContentView.findViewById(R.id.layout_who_ship);
        mSpWhoShip = (Spinner) mContentView.findViewById(R.id.sp_who_ship);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item,
                new String[] { SP_SUPPLIER_SHIP, SP_I_SHIP });
        adapter.setDropDownViewResource(R.layout.drop_down_item);
        mSpWhoShip.setAdapter(adapter);
    }

    /**
     * 数据加载之后
     */
    private void afterDataLoaded() {
        mProgressView.setVisibility(View.INVISIBLE);
        mContentView.setVisibility(View.VISIBLE);
        // 加价比
        DecimalFormat df = new DecimalFormat("0");
        // The factor 100 turns the rate into a percentage, and the "0" pattern drops the decimals;
        // for example, 0.3 gives 30.000000000000004, which is shown as "30".
        double rate = mImportItemInfo.getMyPriceAddRate() * 100;
        mEtAgentAddRate.setText(df.format(rate));
        // 零售价是否统一定制
        if (mImportItemInfo.isRetailPriceUnified()) {
            mTvRetailPriceKey.setText("统一零售价");
            mEtRetailPrice.setKeyListener(null);
            mEtRetailPrice.setTextColor(getResources().getColor(R.color.hint));
            mEtRetailPrice.setOnClickListener(this);
        }
        // The shipper row is shown only for cloneable items. SUBMIT_DATA checks isItemCloneable
        // again, so a hidden spinner's value is ignored.
        mLayoutWhoShip.setVisibility(mImportItemInfo.isItemCloneable() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.et_retail_price:
                // The listener is attached only in the unified case, so this check repeats that
                // condition.
                if (mImportItemInfo.isRetailPriceUnified()) {
                    ViewHub.showShortToast(mContext, "供货商不允许修改");
                }
                break;
            case R.id.visible_range:
                BaiduStats.log(mContext, "转发到微铺点击分组");
                // 进入到 分组选择 界面
                Intent intent = new Intent(mContext, SelectItemGroupActivity.class);
                intent.putExtra("KEY_RESULT_CODE", RESULT_CODE_ITEM_GROUP);
                intent.putExtra("KEY_SELECTED_ITEMS", mItemGroupIds);
                startActivityForResult(intent, RESULT_CODE_ITEM_GROUP);
                break;
            case R.id.showwp_giveup_btn:
                dismiss();
                break;
            case R.id.showwp_submit_btn:
                onSubmitClick();
                break;
            default:
                showToast("on click missed");
                break;
        }
    }

    /**
     * Checks run in order and stop at the first failure: empty agent price, empty retail price,
     * then the ordering of the three prices.
     */
    private void onSubmitClick() {
        // 代理价
        if (TextUtils.isEmpty(mETAgentPrice.getText().toString())) {
            showToast("价格不能为空");
            return;
        }
        // 零售价
        if (TextUtils.isEmpty(mEtRetailPrice.getText().toString())) {
            showToast("零售价不能为空");
            return;
        }
        // 供货价 <= 代理价 <= 零售价
        Double ordvalue = Double.valueOf(mTVSupplyPrice.getText().toString());
        Double agentPrice = Double.valueOf(mETAgentPrice.getText().toString());
        double retailPrice = Double.valueOf(mEtRetailPrice.getText().toString());

        // 给下家的价格不能小于供货价，零售价不能小于给下家的价格
        if (ordvalue > agentPrice) {
            showToast("给下家的价格不能小于供货价");
        } else if (retailPrice < agentPrice) {
            showToast("零售价不能小于给下家的价格");
        } else {
            new Task(Step.SUBMIT_DATA).execute();
        }
    }

    public void setOnShareListener(OnShareListener listener) {
        this.mListener = listener;
    }

    public interface OnShareListener {
        void onShareSuccess(Share2WPItem item);
    }

    /**
     * Each step runs in a new Task, since an AsyncTask instance executes only once. Exceptions
     * become the string "error:" plus the message, so onPostExecute can tell a failure apart from
     * a result.
     */
    private class Task extends AsyncTask<Void, Void, Object> {
        private Step mStep;

        public Task(Step step) {
            mStep = step;
        }

        @Override
        protected void onPreExecute() {
            switch (mStep) {
                case LOAD_DATA:
                    break;
                case SUBMIT_DATA:
                    // Only submission shows the loading dialog; LOAD_DATA relies on the progress
                    // view in the layout.
                    mLoading.start("提交数据中...");
                    break;
                default:
                    break;
            }
        }

        @Override
        protected Object doInBackground(Void... params) {
            try {
                switch (mStep) {
                    case LOAD_DATA:
                        // mItem.id is parsed with Long.valueOf; if it is not numeric, the
                        // exception is caught below and reported as an error string.
                        mImportItemInfo = BuyOnlineAPI.getImportItemInfo(mContext, Long.valueOf(mItem.id));
                        break;
                    case SUBMIT_DATA:
                        // A fresh item is built instead of changing mItem. The id, name, supply
                        // price and intro come from mItem, while the prices and groups come from
                        // the current fields.
                        Share2WPItem item = new Share2WPItem();
                        item.id = mItem.id;
                        item.name = mItem.name;
                        item.agentPrice = mETAgentPrice.getText().toString(); // 给下家的价格
                        item.mGroupIds = mItemGroupIds;
                        item.mGroupNames = mItemGroupNames;
                        item.supplyPrice = mItem.supplyPrice; // 供货价格
                        item.retailPrice = mEtRetailPrice.getText().toString(); // 零售价格
                        // The item is cloneable only if the supplier allows it and the user picked
                        // SP_I_SHIP.
                        item.setCloneable(mImportItemInfo.isItemCloneable() ? getItemCloneable() : false);
                        item.setIntro(mItem.getIntro());
                        // The id returned by the server call is stored on the item before it
                        // reaches the listener.
                        item.myItemId = BuyOnlineAPI.shareToWP(mContext, item);
                        return item;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "error:" + e.getMessage();
            }
            // LOAD_DATA falls through to here and returns null when it succeeds.
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The loading dialog is stopped before the error check, so it closes on both success
            // and failure.
            if (mLoading.isShowing()) {
                mLoading.stop();
            }
            if (result instanceof String && ((String) result).startsWith("error:")) {
                ViewHub.showLongToast(mContext, ((String)result).replace("error:", ""));
                return;
            }
            switch (mStep) {
                case LOAD_DATA:
                    afterDataLoaded();
                    break;
                case SUBMIT_DATA:
                    // The listener receives the submitted item, including myItemId. The
                    // confirmation dialog is scheduled to close after 2500 ms, and then this
                    // dialog closes.
                    mOklading.start("已转微铺");
                    if (mListener != null) {
                        mListener.onShareSuccess((Share2WPItem) result);
                    }
                    mOklading.stop(2500);
                    dismiss();
                    break;
                default:
                    break;
            }
        }
    }

    private void showToast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Page statistics are reported in pairs: pause here, resume in onResume.
        StatService.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    private boolean getItemCloneable() {
        // The check relies on the label text of the adapter built in initView.
        return mSpWhoShip.getSelectedItem().toString().equals(SP_I_SHIP) ? true : false;
    }
}
