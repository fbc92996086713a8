/*
 * Lists the shop's item categories from the server and lets the user add, rename, reorder and
 * delete them. Every call goes through mRequestHelper with this activity as listener:
 * onRequestStart shows the loading dialog, a successful load caches the list and fills the
 * adapter, and any other successful call triggers a fresh load. The right title button toggles
 * mIsEdit, which decides whether a row tap opens the category's items or an action menu.
 */
package com.mirevo.wp;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.mirevo.library.controls.LightAlertDialog;
import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.wp.adapter.CategoryManagementAdapter;
import com.mirevo.wp.api.ApiHelper;
import com.mirevo.wp.api.HttpRequestHelper;
import com.mirevo.wp.common.ShopCategoryCacheManager;
import com.mirevo.wp.model.ItemShopCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * The shop's item categories with their item counts. A tap opens a category's items; in edit mode
 * a tap renames, moves or deletes it (not the first, the shop's default category). Every change
 * reloads the list and its cache.
 */
public class CategoryManagementActivity extends BaseActivity2 implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * The method names also serve as request keys: the callbacks compare against METHOD_GET to
	 * tell a load from a change.
	 */
	private static final String METHOD_GET = "shop/agent/itemcat/getitemcats";
	private static final String METHOD_ADD = "shop/agent/itemcat/add";
	private static final String METHOD_UPDATE = "shop/agent/itemcat/update";
	private static final String METHOD_DELETE = "shop/agent/itemcat/delete";
	private static final String METHOD_SORT = "shop/agent/itemcat/sort";
	private CategoryManagementAdapter mAdapter;
	private boolean mIsEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category_management);
		setTitle("分类管理");
		setRightText("编辑");
		showRight(true);
		findViewById(R.id.tv_create_category).setOnClickListener(this);

		mLoadingDialog = new LoadingDialog(this);
		mAdapter = new CategoryManagementAdapter(this);
		// Starts with an empty list so the adapter has data before the first load replies.
		mAdapter.setData(new ArrayList<ItemShopCategory>());
		ListView lv = (ListView) findViewById(R.id.lv_category);
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(this);
		loadCategories();
	}

	private void loadCategories() {
		HttpRequestHelper.HttpRequest r = mRequestHelper.getRequest(getApplicationContext(), METHOD_GET, this);
		// The token makes the reply arrive in onRequestSuccess as a List of ItemShopCategory,
		// which the cast there relies on.
		r.setConvert2Token(new TypeToken<List<ItemShopCategory>>() {
		});
		r.doPost();
	}

	/**
	 * keyValues are name and value pairs in turn; a trailing name without a value is skipped
	 * because the loop needs i + 1 inside the array. Example: ("id", "7", "name", "x") adds id=7
	 * and name=x.
	 */
	private void post(String method, String... keyValues) {
		HttpRequestHelper.HttpRequest r = mRequestHelper.getRequest(getApplicationContext(), method, this);
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			r.addParam(keyValues[i], keyValues[i + 1]);
		}
		r.doPost();
	}

	/** Asks for a name; ok adds a category with it, or renames cat when one is given. */
	private void showNameDialog(String title, final ItemShopCategory cat) {
		final EditText et = new EditText(this);
		et.setSingleLine(true);
		if (cat != null) {
			et.setText(cat.getName());
		}
		LightAlertDialog.Builder.create(this).setTitle(title).setView(et).setNegativeButton("取消", null)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = et.getText().toString().trim();
						// The name is trimmed first, so input made only of whitespace counts as
						// empty.
						if (TextUtils.isEmpty(name)) {
							ViewHub.showShortToast(CategoryManagementActivity.this, "分类名称不能为空");
						} else if (cat == null) {
							post(METHOD_ADD, "name", name);
						} else {
							post(METHOD_UPDATE, "id", String.valueOf(cat.getId()), "name", name);
						}
					}
				}).show();
	}

	/** Sends the order with the category at from moved to to. */
	private void move(int from, int to) {
		List<ItemShopCategory> cats = new ArrayList<ItemShopCategory>(mAdapter.getData());
		// Removing and then inserting shifts the others. Example: ids 5,7,9,11 with move(2, 1)
		// give 5,9,7,11, sent as "5,9,7,11"; the local list is not changed, and the reload after
		// success shows the new order.
		cats.add(to, cats.remove(from));
		StringBuilder ids = new StringBuilder();
		for (ItemShopCategory cat : cats) {
			ids.append(ids.length() > 0 ? "," : "").append(cat.getId());
		}
		post(METHOD_SORT, "ids", ids.toString());
	}

	@Override
	public void onClick(View v) {
		showNameDialog("新建分类", null);
	}

	@Override
	public void onRightClick(View v) {
		mIsEdit = !mIsEdit;
		setRightText(mIsEdit ? "完成" : "编辑");
		mAdapter.setEdit(mIsEdit);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		final ItemShopCategory cat = mAdapter.getItem(position);
		if (!mIsEdit) {
			Intent intent = new Intent(this, ItemCategoryDetailActivity.class);
			intent.putExtra(ItemCategoryDetailActivity.EXTRA_CATEGORY, cat);
			startActivity(intent);
		} else if (position != 0) {
			final List<String> actions = new ArrayList<String>();
			actions.add("重命名");
			// Up needs position > 1 so nothing moves into slot 0; down is offered on every row but
			// the last.
			if (position > 1) {
				actions.add("上移");
			}
			if (position < mAdapter.getCount() - 1) {
				actions.add("下移");
			}
			actions.add("删除");
			LightAlertDialog.Builder.create(this).setTitle(cat.getName())
					.setItems(actions.toArray(new String[actions.size()]), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Actions are matched by label, because which is an index into a list
							// whose length varies with the row.
							String action = actions.get(which);
							if ("重命名".equals(action)) {
								showNameDialog("重命名", cat);
							} else if ("上移".equals(action)) {
								move(position, position - 1);
							} else if ("下移".equals(action)) {
								move(position, position + 1);
							} else {
								ViewHub.showOkDialog(CategoryManagementActivity.this, "提示",
										"删除后该分类的商品将移到默认分类，确定删除吗？", "确定", "取消",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface d, int w) {
												post(METHOD_DELETE, "id", String.valueOf(cat.getId()));
											}
										});
							}
						}
					}).show();
		}
	}

	@Override
	public void onRequestStart(String method) {
		// One dialog serves all calls; only its text tells a load from a change.
		mLoadingDialog.start(METHOD_GET.equals(method) ? "努力加载分类中..." : "提交中...");
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onRequestSuccess(String method, Object object) {
		hideDialog();
		if (METHOD_GET.equals(method)) {
			List<ItemShopCategory> cats = (List<ItemShopCategory>) object;
			ShopCategoryCacheManager.cacheItemShopCategory(getApplicationContext(), cats);
			mAdapter.setData(cats);
			mAdapter.notifyDataSetChanged();
		} else {
			// Add, rename, move and delete all end in a reload, which also refreshes the cache.
			loadCategories();
		}
	}

	@Override
	public void onRequestFail(String method, int statusCode, String msg) {
		hideDialog();
		super.onRequestFail(method, statusCode, msg);
		// Runs after the base class has shown the message as a toast.
		ApiHelper.checkResult(msg, this);
	}

	@Override
	public void onRequestExp(String method, String msg) {
		hideDialog();
		super.onRequestExp(method, msg);
	}
}
