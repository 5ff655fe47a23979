/*
 * Shows the recent conversations from the local database as a list and keeps that list current.
 * Full refreshes go through reloadMessages, which refills the shared messages list in place. They
 * are triggered by the chat connection's text, image, emoticon and delivery callbacks, by a local
 * broadcast, by resuming, by returning from another activity, and by the three menu actions. The
 * listeners and the receiver are registered at the end of onCreate and removed in onDestroy.
 */
package com.valmetra.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.adapter.MessageListAdapter;
import com.valmetra.dialog.MessageDialog;
import com.valmetra.model.MessageEnvelope;
import com.valmetra.model.User;
import com.valmetra.xmpp.MessageDeliveryListener;
import com.valmetra.xmpp.MessageListener;

import java.util.ArrayList;

public class MessageListActivity extends BaseActivity implements MessageDeliveryListener, MessageListener {
    private MyApplication app;
    /**
     * The adapter is given this same list instance, so the list must be changed in place with
     * clear and addAll and never reassigned. If it were reassigned, the adapter would keep showing
     * the old list.
     */
    private ArrayList<MessageEnvelope> messages = new ArrayList<>();
    private RecyclerView recyclerView;
    private MessageListAdapter adapter;
    /**
     * The adapter calls this when a row is tapped. app is read at tap time, so it only has to be
     * set before any tap can happen.
     */
    private MessageListAdapter.MessageClickListener itemClickListener = new MessageListAdapter.MessageClickListener() {
        @Override
        public void onConversationClick(MessageEnvelope conversation) {
            app.databaseHelper.markMessagesRead(conversation.message.user); // as read
            // Zeroing the in-memory unread count updates the row at once, without reloading from
            // the database.
            conversation.unreadCount = 0;
            adapter.notifyDataSetChanged();

            Intent intent = new Intent(MessageListActivity.this, MessageItemActivity.class);
            // The conversation's user is passed to the chat screen under the key "user_info".
            intent.putExtra("user_info", conversation.message.user);
            startActivity(intent);
        }
    };
    /**
     * Any local broadcast with the action registered in registerMessageReceiver triggers a full
     * reload. The intent's contents are ignored.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadMessages();
        }
    };

    private void initRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.list);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        adapter = new MessageListAdapter(messages, itemClickListener);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Replaces the list contents with the database's recent chats (loadRecentChats called with
     * true) and redraws. It uses adapter, so it must not run before initRecyclerView.
     */
    private void reloadMessages() {
        messages.clear();
        messages.addAll(app.databaseHelper.loadRecentChats(true));
        adapter.notifyDataSetChanged();
    }

    private void registerMessageReceiver() {
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(messageReceiver, new IntentFilter("com.valmetra.baidu.message"));
    }

    private void unregisterMessageReceiver() {
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(messageReceiver);
    }

    public void registerListeners() {
        // The casts name the interface that each call registers; this class implements both.
        app.xmppConnection.addMessageListener(this);
        app.xmppConnection.addDeleteListener(this);
    }

    public void unregisterListeners() {
        app.xmppConnection.removeMessageListener(this);
        app.xmppConnection.removeDeleteListener(this);
    }

    /**
     * Each connection callback ignores its arguments and reloads the whole list from the database
     * instead of patching one row.
     */
    @Override
    public void onTextMessage(User user, String message) {
        reloadMessages();
    }

    @Override
    public void onMessageDelivered(User user, String id) {
        reloadMessages();
    }

    @Override
    public void onImageMessage(User user, String message) {
        reloadMessages();
    }

    @Override
    public void onEmoticonMessage(User user, String message) {
        reloadMessages();
    }

    /**
     * Runs for every request code and result, including cancellations, so any return from a
     * started activity refreshes the list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // refresh message list for new status
        reloadMessages();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // create view
        setContentView(R.layout.activity_message_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // enable back
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // app must be assigned before registerListeners and before any tap or callback, because
        // they all reach the database and the connection through it.
        app = (MyApplication) getApplicationContext();

        initBase();
        // The adapter must exist before the listeners and the receiver are registered. Their
        // callbacks call reloadMessages, which uses adapter.
        initRecyclerView();
        registerListeners();
        registerMessageReceiver();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_message_list, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Removing the listeners and the receiver first stops callbacks from reloading into an
        // activity that is being destroyed.
        unregisterListeners();
        unregisterMessageReceiver();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_read_all) {
            // Each menu action changes the database only in the Yes handler of its confirmation
            // dialog, then reloads so the list reflects the change.
            MessageDialog.showWithResources(this, R.string.message_list_read_all_title, R.string.message_list_read_all_desc, R.string.common_confirm_yes, R.string.common_confirm_no, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.databaseHelper.markAllMessagesRead();
                    reloadMessages();
                }
            });
            return true;
        } else if (id == R.id.action_delete_all) {
            MessageDialog.showWithResources(this, R.string.message_list_delete_all_title, R.string.message_list_delete_all_desc, R.string.common_confirm_yes, R.string.common_confirm_no, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.databaseHelper.deleteAllMessages();
                    reloadMessages();
                }
            });
            return true;
        } else if (id == R.id.action_unfriend_all) {
            MessageDialog.showWithResources(this, R.string.message_list_unfriend_all_title, R.string.message_list_unfriend_all_desc, R.string.common_confirm_yes, R.string.common_confirm_no, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.databaseHelper.deleteAllFriends();
                    reloadMessages();
                }
            });
            return true;
        }

        // Other items, such as Home, fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // Reloading on resume picks up database changes made while another screen was in front.
        super.onResume();
        // reload messages
        reloadMessages();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // onBackPressed closes the screen, and the default result is still returned.
        onBackPressed();
        return super.onSupportNavigateUp();
    }
}
