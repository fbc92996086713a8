package com.mirevo.wp.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.exceptions.EaseMobException;
import com.mirevo.library.helper.ImageUrlExtends;
import com.mirevo.wp.BaseActivity2;
import com.mirevo.wp.R;
import com.mirevo.wp.adapter.MyBaseAdapter;
import com.mirevo.wp.api.BuyOnlineAPI;
import com.mirevo.wp.model.PublicData;
import com.mirevo.wp.model.ShopItemModel;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A chat with one user (extras "userId" = chat user name, "nick" = title, "item" = the item asked
 * about, shown above the messages): shows the messages, sends typed text and marks the
 * conversation read while open.
 */
public class ChatActivity extends BaseActivity2 implements View.OnClickListener {
	private String mUserId;
	private EMConversation mConversation;
	private final List<EMMessage> mMessages = new ArrayList<EMMessage>();
	private MessageAdapter mAdapter;
	private ListView mList;
	private EditText mEtMessage;

	private final BroadcastReceiver mNewMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mUserId.equals(intent.getStringExtra("from"))) {
				abortBroadcast();
				markReadAndShow();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		mUserId = getIntent().getStringExtra("userId");
		if (!EMChatManager.getInstance().isConnected()) {
			Toast.makeText(this, R.string.chat_not_connected, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		mConversation = EMChatManager.getInstance().getConversation(mUserId);
		setTitle(getIntent().getStringExtra("nick"));
		ShopItemModel item = (ShopItemModel) getIntent().getSerializableExtra("item");
		if (item != null) {
			findViewById(R.id.tv_chat_item_view).setVisibility(View.VISIBLE);
			if (TextUtils.isEmpty(item.getCover()) && item.getItemID() > 0) {
				// 咨询 hands over the item's id alone: its picture and intro are loaded by that id
				new LoadItemTask().execute(item);
			} else {
				showItem(item);
			}
		}
		findViewById(R.id.btn_send).setOnClickListener(this);
		mEtMessage = (EditText) findViewById(R.id.et_sendmessage);
		mList = (ListView) findViewById(R.id.chat_list);
		mAdapter = new MessageAdapter();
		mList.setAdapter(mAdapter);
		IntentFilter filter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
		filter.setPriority(5);
		registerReceiver(mNewMessageReceiver, filter);
		markReadAndShow();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mConversation != null) {
			unregisterReceiver(mNewMessageReceiver);
		}
	}

	@Override
	public void onClick(View v) {
		String text = mEtMessage.getText().toString().trim();
		if (TextUtils.isEmpty(text)) {
			return;
		}
		try {
			EMChatManager.getInstance().sendMessage(EMMessage.createTxtSendMessage(text, mUserId));
			mEtMessage.setText("");
			markReadAndShow();
		} catch (EaseMobException e) {
			Toast.makeText(this, getString(R.string.send_fail) + e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	private void showItem(ShopItemModel item) {
		String cover = item.getCover();
		Picasso.with(this).load(TextUtils.isEmpty(cover) ? null : ImageUrlExtends.getImageUrl(cover, 3))
				.placeholder(R.drawable.empty_photo).into((ImageView) findViewById(R.id.tv_chat_item_img));
		((TextView) findViewById(R.id.tv_chat_item_intro)).setText(item.getIntroOrName());
	}

	private class LoadItemTask extends AsyncTask<ShopItemModel, Void, ShopItemModel> {
		private ShopItemModel mHanded;

		@Override
		protected ShopItemModel doInBackground(ShopItemModel... params) {
			mHanded = params[0];
			try {
				return BuyOnlineAPI.getInstance().getItemDetail(mHanded.getItemID(),
						PublicData.getCookie(ChatActivity.this));
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(ShopItemModel result) {
			if (!isFinishing()) {
				showItem(result != null ? result : mHanded);
			}
		}
	}

	private void markReadAndShow() {
		mConversation.resetUnreadMsgCount();
		sendBroadcast(new Intent(ChatMainActivity.UNSET));
		mMessages.clear();
		mMessages.addAll(mConversation.getAllMessages());
		mAdapter.notifyDataSetChanged();
		mList.setSelection(mMessages.size() - 1);
	}

	private class MessageAdapter extends MyBaseAdapter<EMMessage> {
		private final SimpleDateFormat mFormat = new SimpleDateFormat("MM-dd HH:mm");

		MessageAdapter() {
			super(ChatActivity.this);
			setData(mMessages);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.item_chat_message, parent, false);
			}
			EMMessage m = mMessages.get(position);
			int gravity = mUserId.equals(m.getFrom()) ? Gravity.LEFT : Gravity.RIGHT;
			TextView time = (TextView) view.findViewById(R.id.timestamp);
			time.setText(mFormat.format(new Date(m.getMsgTime())));
			time.setGravity(gravity);
			TextView content = (TextView) view.findViewById(R.id.tv_chatcontent);
			content.setText(m.getText());
			content.setGravity(gravity);
			return view;
		}
	}
}
