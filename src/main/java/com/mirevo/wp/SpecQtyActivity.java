/*
 * Edits an item's colour/size/quantity rows. The rows live in mList, which the adapter is given
 * through setData and also reads directly with mList.get, so changes show after
 * notifyDataSetChanged. One onClick handles add, per-row delete (the view tag holds the row
 * position) and save. Incoming rows are read under UploadItemActivity.COLOR_SIZE_LIST, and the
 * result is written under this class's COLOR_SIZE_LIST.
 */
package com.mirevo.wp;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mirevo.wp.adapter.MyBaseAdapter;
import com.mirevo.wp.model.ColorModel;
import com.mirevo.wp.model.ColorSizeModel;
import com.mirevo.wp.model.SizeModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits the colour/size/quantity rows of an item. Adding a colour and size that is already listed
 * sets that row's quantity. Save returns RESULT_SAVED with the rows.
 */
public class SpecQtyActivity extends BaseActivity2 implements View.OnClickListener {
	public static final String COLOR_SIZE_LIST = "com.mirevo.bw.b.SpecQtyActivity.colorSizeList";
	public static final int RESULT_SAVED = 101;
	/**
	 * A list owned by this screen; the ColorSizeModel objects in it are the ones read from the
	 * intent, and add and delete change only this list.
	 */
	private ArrayList<ColorSizeModel> mList = new ArrayList<ColorSizeModel>();
	private EditText mEtColor, mEtSize, mEtQty;
	private SpecAdapter mAdapter;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_spec_qty);
		setTitle("规格/数量");

		List<ColorSizeModel> given = (List<ColorSizeModel>) getIntent().getSerializableExtra(
				UploadItemActivity.COLOR_SIZE_LIST);
		if (given != null) {
			mList.addAll(given);
		}
		mEtColor = (EditText) findViewById(R.id.specqty_colorView);
		mEtSize = (EditText) findViewById(R.id.specqty_sizeView);
		mEtQty = (EditText) findViewById(R.id.specqty_pw_edtNew);
		findViewById(R.id.specqty_pw_btnAdd).setOnClickListener(this);
		findViewById(R.id.specqty_btnSave).setOnClickListener(this);
		mAdapter = new SpecAdapter();
		((ListView) findViewById(R.id.specqty_lvSpecQty)).setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.specqty_pw_btnAdd:
			addSpec();
			break;
		case R.id.specqty_items_lkbDelete:
			// intValue() selects remove(int index), not remove(Object); the tag is the position
			// set at the last bind.
			mList.remove(((Integer) v.getTag()).intValue());
			mAdapter.notifyDataSetChanged();
			break;
		case R.id.specqty_btnSave:
			Intent data = new Intent();
			data.putExtra(COLOR_SIZE_LIST, mList);
			// The result code is RESULT_SAVED, not RESULT_OK, so the caller must check for that
			// code.
			setResult(RESULT_SAVED, data);
			finish();
			break;
		default:
			break;
		}
	}

	private void addSpec() {
		String color = mEtColor.getText().toString().trim();
		String size = mEtSize.getText().toString().trim();
		String qty = mEtQty.getText().toString().trim();
		// Checks run in order color, size, quantity; the first empty one shows an error and
		// nothing is added.
		if (TextUtils.isEmpty(color)) {
			ViewHub.setEditError(mEtColor, "请填写颜色");
		} else if (TextUtils.isEmpty(size)) {
			ViewHub.setEditError(mEtSize, "请填写尺码");
		} else if (TextUtils.isEmpty(qty)) {
			ViewHub.setEditError(mEtQty, "请填写数量");
		} else {
			ColorSizeModel spec = null;
			// A match needs exactly the same trimmed color and size names; if several rows match,
			// the loop keeps the last.
			for (ColorSizeModel cs : mList) {
				if (color.equals(cs.getColor().getName()) && size.equals(cs.getSize().getName())) {
					spec = cs;
				}
			}
			if (spec == null) {
				spec = new ColorSizeModel();
				ColorModel colorModel = new ColorModel();
				colorModel.setName(color);
				spec.setColor(colorModel);
				SizeModel sizeModel = new SizeModel();
				sizeModel.setName(size);
				spec.setSize(sizeModel);
				mList.add(spec);
			}
			// An existing row's quantity is replaced, not added to: red/M with 3, then add red/M
			// 5, gives 5. parseInt throws for text that is not a whole number.
			spec.setQty(Integer.parseInt(qty));
			// Only the quantity is cleared; color and size stay for entering the next row.
			mEtQty.setText("");
			mAdapter.notifyDataSetChanged();
		}
	}

	private class SpecAdapter extends MyBaseAdapter<ColorSizeModel> {
		SpecAdapter() {
			super(SpecQtyActivity.this);
			setData(mList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.lvitem_spec_qty, parent, false);
			}
			ColorSizeModel cs = mList.get(position);
			((TextView) convertView.findViewById(R.id.specqty_items_tvColor)).setText(cs.getColor().getName());
			((TextView) convertView.findViewById(R.id.specqty_items_tvSize)).setText(cs.getSize().getName());
			((TextView) convertView.findViewById(R.id.specqty_items_edtQty)).setText(String.valueOf(cs.getQty()));
			View delete = convertView.findViewById(R.id.specqty_items_lkbDelete);
			// The tag is refreshed on every bind because a recycled view may now show a different
			// row.
			delete.setTag(position);
			delete.setOnClickListener(SpecQtyActivity.this);
			return convertView;
		}
	}
}
