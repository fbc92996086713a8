/*
 * Saves a locally edited upload item to the local database off the UI thread while a loading
 * dialog is shown. onPreExecute starts the dialog. doInBackground runs addItemToDB, which turns
 * the UploadItem's pictures, colour-size rows, price and group ids into a ShopItemModel and passes
 * it to UploadItemDBHelper. onPostExecute then stops the dialog. The string "OK" means success,
 * and any other result is an error message shown as a toast.
 */
package com.mirevo.wp.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.wp.R;
import com.mirevo.wp.ViewHub;
import com.mirevo.wp.common.StringUtils;
import com.mirevo.wp.db.UploadItemDBHelper;
import com.mirevo.wp.model.ProductModel;
import com.mirevo.wp.model.ShopItemModel;
import com.mirevo.wp.model.UploadItem;

import java.util.ArrayList;
import java.util.List;

public class AddItemTask extends AsyncTask<Void, Void, String> {
    private static final String TAG = AddItemTask.class.getSimpleName();
    private Context mContext;

    private LoadingDialog loadingDialog;
    private UploadItem mItem;
    private String mCoverUrl;

    public AddItemTask(Context context, UploadItem item) {
        mContext = context;
        loadingDialog = new LoadingDialog(context);
        mItem = item;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        loadingDialog.start(mContext.getString(R.string.uploaditem_submit_loading));
    }

    @Override
    protected String doInBackground(Void... params) {

        return addItemToDB();
    }

    public String addItemToDB() {
        UploadItemDBHelper dbHelper = UploadItemDBHelper.getInstance(mContext);
        String result = "OK";
        try {
            List<String> imageList = new ArrayList<String>();
            List<UploadItem.Pic> pics = mItem.getPics();
            for (UploadItem.Pic pic : pics) {
                imageList.add(pic.mUrl);
                // If several pictures are flagged as cover, the last one wins, because each match
                // overwrites mCoverUrl.
                if (pic.mIsCover)
                    mCoverUrl = pic.mUrl;
            }
            String[] images = imageList.toArray(new String[imageList.size()]);
            // With no flagged cover, the first picture is used. With no pictures at all, mCoverUrl
            // stays null.
            if (TextUtils.isEmpty(mCoverUrl) && images.length > 0)
                mCoverUrl = images[0];
            // A non-numeric price throws NumberFormatException here, and the catch turns it into
            // the returned error message.
            double price = Double.valueOf(mItem.getPrice());

            List<ProductModel> products = new ArrayList<ProductModel>();
            List<UploadItem.ColorSize> colorSizes = mItem.getColorSizes();
            // Each colour-size row becomes one product that shares the item-level cover and price
            // and carries its own quantity as stock.
            for (UploadItem.ColorSize cs : colorSizes) {
                String color = cs.mColor;
                String size = cs.mSize;
                int stock = cs.mQty;
                ProductModel productModel = new ProductModel();
                productModel.setColor(color);
                productModel.setSize(size);
                productModel.setCover(mCoverUrl);
                productModel.setPrice(price);
                productModel.setStock(stock);
                products.add(productModel);
            }
            String groupIds = StringUtils.deleteEndStr(mItem.getGroupIds(),",");
            // "-1" is stored as an empty group string rather than as a group id.
            if(groupIds.equals("-1"))
                groupIds = "";
            // An empty string still splits into one empty element, so ids has length 1 and that
            // slot stays 0. Empty segments are skipped, and a non-numeric one throws
            // NumberFormatException, which is caught below.
            String[] groupArray = groupIds.split(",");
            long[] ids = new long[groupArray.length];
            int i = 0;
            for (String g : groupArray) {
                if (!TextUtils.isEmpty(g)) {
                    ids[i] = Long.valueOf(g);
                    i++;
                    continue;
                }
            }
            String desc = mItem.getDesc();
            ShopItemModel item = new ShopItemModel();
            item.setName(desc);
            item.setPrice(price);
            item.setImages(images);
            item.setCover(mCoverUrl);
            item.setProducts(products);
            item.setGroupIds(groupIds);
            item.setIsAdd(true);
            dbHelper.AddUploadItem(item);
        } catch (Exception ex) {
            Log.e(TAG,"保存商品资料发生异常");
            ex.printStackTrace();
            // An exception with no message maps to a fixed fallback text. This way onPostExecute
            // never gets null and never mistakes a failure for "OK".
            result = ex.getMessage() == null ? "未知异常" : ex.getMessage();
        }
        return result;
    }
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        loadingDialog.stop();
        if (!"OK".equals(result))
            ViewHub.showShortToast(mContext, result);
    }
}
