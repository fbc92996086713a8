package com.mirevo.wp.im;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.mirevo.wp.BWApplication;
import com.mirevo.wp.R;
import com.mirevo.wp.adapter.MyBaseAdapter;
import com.mirevo.wp.common.ChatHelper;
import com.mirevo.wp.model.ChatUserModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/** The chat tab: conversations, newest first, each with its unread count; a row opens the chat. */
public class ChatMainActivity extends Activity {
	/** Sent when unread counts may have changed. */
	public static final String UNSET = "com.mirevo.wp.im.ChatMainActivity.UNSET";
	/** Sent when the chat tab is selected. */
	public static final String ChatMainActivitySelected = "com.mirevo.wp.im.ChatMainActivity.Selected";

	private final List<EMConversation> mConversations = new ArrayList<EMConversation>();
	private ConversationAdapter mAdapter;
	private TextView mTvEmpty;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_chat_main);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_titlebar_default);
		((TextView) findViewById(R.id.titlebar_tvTitle)).setText(R.string.chat_title);
		mTvEmpty = (TextView) findViewById(R.id.tv_empty_view);
		ListView list = (ListView) findViewById(R.id.chat_list);
		mAdapter = new ConversationAdapter();
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String user = mConversations.get(position).getUserName();
				Intent intent = new Intent(ChatMainActivity.this, ChatActivity.class);
				intent.putExtra("userId", user);
				intent.putExtra("nick", nickOf(user));
				intent.putExtra("chatType", ChatHelper.CHAT_TYPE_SINGLE);
				startActivity(intent);
			}
		});
		IntentFilter filter = new IntentFilter(UNSET);
		filter.addAction(ChatMainActivitySelected);
		registerReceiver(mReceiver, filter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	@Override
	public void onBackPressed() {
		if (getParent() != null) {
			getParent().onBackPressed();
		} else {
			super.onBackPressed();
		}
	}

	/** The nick the app knows for a chat user name, else the name. */
	static String nickOf(String user) {
		ChatUserModel model = BWApplication.getInstance().getConversionList().get(user);
		return model == null || model.getNick() == null ? user : model.getNick();
	}

	private void refresh() {
		mConversations.clear();
		for (EMConversation c : EMChatManager.getInstance().getAllConversations().values()) {
			if (c.getLastMessage() != null) {
				mConversations.add(c);
			}
		}
		Collections.sort(mConversations, new Comparator<EMConversation>() {
			@Override
			public int compare(EMConversation a, EMConversation b) {
				return Long.compare(b.getLastMessage().getMsgTime(), a.getLastMessage().getMsgTime());
			}
		});
		mAdapter.notifyDataSetChanged();
		mTvEmpty.setVisibility(mConversations.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private class ConversationAdapter extends MyBaseAdapter<EMConversation> {
		private final SimpleDateFormat mFormat = new SimpleDateFormat("MM-dd HH:mm");

		ConversationAdapter() {
			super(ChatMainActivity.this);
			setData(mConversations);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.item_chat_conversation, parent, false);
			}
			EMConversation c = mConversations.get(position);
			((TextView) view.findViewById(R.id.name)).setText(nickOf(c.getUserName()));
			((TextView) view.findViewById(R.id.message)).setText(c.getLastMessage().getText());
			((TextView) view.findViewById(R.id.timestamp)).setText(mFormat.format(new Date(c.getLastMessage().getMsgTime())));
			TextView count = (TextView) view.findViewById(R.id.tv_count);
			int unread = c.getUnreadMsgCount();
			count.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
			count.setText(String.valueOf(unread));
			return view;
		}
	}
}
