package com.dalvirel.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvirel.model.ChatMessage;
import com.dalvirel.model.User;
import com.dalvirel.util.MyLog;
import com.quamedor.flightchat.R;
import com.torrovo.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton created on first getInstance. It keeps the listener list and one shared toast.
 */
@SuppressLint("InflateParams")
public class NotiManager {
    private static NotiManager notiManager;
    private static Toast myToast = null;
    private Handler mHandler = new Handler();
    /**
     * Until ready() is called, updateNotification does nothing.
     */
    private boolean isReady = false;
    public static final int PINGBUZZ_MESSAGE_RECEIVE = 9;
    public static final String PINGBUZZ_SOCKET_ACTION = "com.dalvirel.ping2buzz.data";
    public static final String PINGBUZZ_BACKEND_ACTION = "com.dalvirel.ping2buzz.backend";

    private NotiManager() {

    }

    public static NotiManager getInstance() {
        if (notiManager == null) {
            notiManager = new NotiManager();
        }

        return notiManager;
    }

    public interface NotiListener {
        public void onUpdateNotification(int totalNoti);

        public void onMessageRecieve(Context mContext, NotiManager notiManager,
                                     int messageType, ChatMessage message);
    }

    public void ready() {
        isReady = true;
    }

    /**
     * Posted to the Handler made with the manager, so listeners run on that looper's thread.
     */
    public void updateNotification() {
        if (!isReady) {
            return;
        }

        // Trigger Update UI for all subscribers!!
        mHandler.post(mRunnable);
    }

    /**
     * Counts contacts flagged unread, not messages: two unread messages from one contact count as
     * 1.
     */
    public int getTotalNoti() {
        int result = 0;
        List<User> connections = UserListManager
                .getInstance().getContactsList();
        for (User conn : connections) {
            // Count contacts with unread messages
            if (conn.isUnread()) {
                result++;
            }
        }
        return result;
    }

    /*
     * Add list to hold all listeners callbacks
     */
    List<NotiListener> notiListeners = new ArrayList<NotiManager.NotiListener>();

    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            MyLog.d("NotiManager", "Update New Notification");
            int result = getTotalNoti();
            for (NotiListener listener : notiListeners) {
                listener.onUpdateNotification(result);
            }
        }
    };

    /**
     * A sender not in the contact list is still passed to listeners; only the contact update is
     * skipped.
     */
    public void notifyNewMessage(Context context, ChatMessage msg) {
        MyLog.d("notifyNewMessage", "notifyNewMessage");
        User user = UserListManager.getInstance().findUser(msg.getSender().getUserID());
        if (user != null) {
            user.setUnread(true);
            user.setLastMessage(msg.getMessage());
            user.setLastUpdateTime(DateTimeUtils.getTime());
        }
        // Pass the message on to all listeners
        for (NotiListener listener : notiListeners) {
            listener.onMessageRecieve(context, notiManager,
                    PINGBUZZ_MESSAGE_RECEIVE, msg);
        }
    }

    /**
     * Removing a listener that was never added does nothing.
     */
    public void removeListener(NotiListener listener) {
        MyLog.d("notifyNewMessage", "removeListener");
        if (notiListeners.contains(listener)) {
            notiListeners.remove(listener);
        }
    }

    /**
     * A listener is stored at most once, so it is never called twice per event.
     */
    public void addNotiListener(NotiListener listener) {
        if (!notiListeners.contains(listener)) {
            notiListeners.add(listener);
        }
    }

    public void showNotification(String message, Context context) {
        View layout = LayoutInflater.from(context).inflate(
                R.layout.notification_layout, null, false);

        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(Html.fromHtml(message));

        // One static toast is reused. Each call swaps its view, so a newer notification replaces
        // the one on screen. Gravity and duration are set only when the toast is first created.
        if (myToast == null) {
            myToast = new Toast(context);
            myToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 10);
            myToast.setDuration(Toast.LENGTH_LONG);
        }
        myToast.setView(layout);
        myToast.show();
    }

    public void showNotification(String message, Context context,
                                 View.OnClickListener onClickListener) {
        View layout = LayoutInflater.from(context).inflate(
                R.layout.notification_layout, null, false);

        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(Html.fromHtml(message));

        if (myToast == null) {
            myToast = new Toast(context);
            myToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 10);
            myToast.setDuration(Toast.LENGTH_LONG);
        }
        // Taps are handled on the whole inflated layout.
        layout.setOnClickListener(onClickListener);
        myToast.setView(layout);
        myToast.show();
    }
}
