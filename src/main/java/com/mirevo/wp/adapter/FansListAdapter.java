/*
 * Renders a list of fans, one row each, through cached row views, and opens the fan's user profile
 * when a row is tapped. getLastFan returns the last loaded item, or null when the list is empty.
 */
package com.mirevo.wp.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirevo.library.helper.ImageUrlExtends;
import com.mirevo.wp.R;
import com.mirevo.wp.UserInfoActivity;
import com.mirevo.wp.common.Const;
import com.mirevo.wp.model.Fan;
import com.squareup.picasso.Picasso;

public class FansListAdapter extends MyBaseAdapter<Fan> {

	public FansListAdapter(Context context) {
		super(context);
	}

	public Fan getLastFan() {
		int size = getCount();
		if (size == 0) {
			return null;
		}
		return getItem(size - 1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated and its child views are stored in the tag once, so recycled rows
		// skip the lookups.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.lvitem_fans_list, parent,
					false);
			holder.mTvShopName = (TextView) convertView
					.findViewById(R.id.tv_shop_name);
			holder.mTvUserName = (TextView) convertView
					.findViewById(R.id.tv_user_name);
			holder.mIvIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Fan fan = mdata.get(position);
		Fan.User user = fan.getUser();
		Fan.Shop shop = fan.getShop();
		String iconUrl = ImageUrlExtends.getImageUrl(Const.getShopLogo(fan.getUserId()), 3);
		// Rows for fans flagged as my agent get this prefix before the user name, and other rows
		// get none.
		String agentFlag = "";
		if (fan.isMyAgent()){
			agentFlag = "(已代理我)";
		}
		
		holder.mTvUserName.setText(agentFlag + user.userName);
		// When the URL is empty no load starts, so the image view keeps whatever it showed before.
		if(!TextUtils.isEmpty(iconUrl)){
		Picasso.with(mContext).load(iconUrl)
				.placeholder(R.drawable.empty_photo).into(holder.mIvIcon);
		}
		if (fan.hasShop()) {
			holder.mTvShopName.setText(shop.shopName);
		} else {
			holder.mTvShopName.setText("");
		}
		// The listener is set on each bind, so it holds this row's fan and not one from an earlier
		// use of the view.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, UserInfoActivity.class);
				intent.putExtra("EXTRA_USER_ID", fan.getUserId());
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}

	private static class ViewHolder {
		private TextView mTvShopName;
		private TextView mTvUserName;
		private ImageView mIvIcon;
	}
}
