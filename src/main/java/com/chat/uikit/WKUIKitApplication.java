package com.chat.uikit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.chat.base.config.WKSharedPreferencesUtil;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.endpoint.entity.ChooseChatMenu;
import com.chat.base.utils.ActManagerUtils;
import com.chat.base.webview.RongYanShortDramaLinks;
import com.chat.uikit.utils.PushNotificationHelper;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.WKIMApplication;
import com.lorvevan.wukongim.entity.WKChannel;

import java.util.ArrayList;
import java.util.List;

/** The UI kit's process-wide state: the app-wide unread message count. */
public class WKUIKitApplication {

    private WKUIKitApplication() {
    }

    private static class UIKitApplicationBinder {
        private static final WKUIKitApplication APP = new WKUIKitApplication();
    }

    public static WKUIKitApplication getInstance() {
        return UIKitApplicationBinder.APP;
    }

    private volatile int unreadCount;
    private volatile Runnable onUnreadChanged;
    private Context context;

    /**
     * Registers the UI kit's endpoints: the notifications' small icon, cancelling a call's
     * notification, and opening a shared short-drama link, which stores its canonical form for
     * the short-drama tab and brings the main screen up on that tab (a link that is not a
     * short-drama episode gives false), and the chat chooser; each message from another user
     * raises the unread count and posts the message notification.
     */
    public void init(Context context) {
        Context app = context.getApplicationContext();
        this.context = app;
        EndpointManager.getInstance().setMethod("get_logo_resource_int", object -> R.drawable.ic_app_logo);
        EndpointManager.getInstance().setMethod("cancel_rtc_notification", object -> {
            PushNotificationHelper.cancelCall(app, object instanceof String ? (String) object : null);
            return null;
        });
        EndpointManager.getInstance().setMethod(RongYanShortDramaLinks.OPEN_ENDPOINT, object -> {
            String link = RongYanShortDramaLinks.canonical(
                    RongYanShortDramaLinks.destination(object instanceof String ? (String) object : null));
            if (link == null) return false;
            WKSharedPreferencesUtil.getInstance().putSP(RongYanShortDramaLinks.PENDING_KEY, link);
            app.startActivity(new Intent(app, TabActivity.class).putExtra(TabActivity.OPEN_SHORT_DRAMA, true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            return true;
        });
        EndpointManager.getInstance().setMethod("chat_show_choose_chat", object -> {
            Activity activity = ActManagerUtils.getInstance().getCurrentActivity();
            if (!(object instanceof ChooseChatMenu) || activity == null) return null;
            showChooseChat(activity, (ChooseChatMenu) object);
            return null;
        });
        WKIM.getInstance().getMsgManager().addOnNewMsgListener("uikit_notification", msg -> {
            if (TextUtils.isEmpty(msg.fromUID) || msg.fromUID.equals(WKIMApplication.getInstance().uid)) return;
            setUnreadCount(unreadCount + 1);
            WKChannel sender = WKIM.getInstance().getChannelManager().getChannel(msg.fromUID, (byte) 1);
            String text = msg.baseContentMsgModel == null ? "" : msg.baseContentMsgModel.getDisplayContent();
            PushNotificationHelper.INSTANCE.notifyMessage(app, 1, sender == null ? msg.fromUID : sender.channelName, text, true, true);
        });
    }

    /** The conversations the IM SDK knows, to check; 确定 hands the checked ones to the menu. */
    private static void showChooseChat(Activity activity, ChooseChatMenu menu) {
        List<WKChannel> channels = WKIM.getInstance().getChannelManager().getChannels();
        String[] names = new String[channels.size()];
        for (int i = 0; i < names.length; i++) {
            WKChannel channel = channels.get(i);
            names[i] = TextUtils.isEmpty(channel.channelName) ? channel.channelID : channel.channelName;
        }
        boolean[] checked = new boolean[names.length];
        new AlertDialog.Builder(activity).setTitle(R.string.choose_chat)
                .setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.sure, (dialog, which) -> {
                    List<WKChannel> chosen = new ArrayList<>();
                    for (int i = 0; i < checked.length; i++) if (checked[i]) chosen.add(channels.get(i));
                    menu.mChatChooseContacts.iChoose.onResult(chosen);
                }).show();
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = Math.max(0, unreadCount);
        // The message notification's badge follows the count.
        if (context != null) PushNotificationHelper.updateMessageBadge(context, this.unreadCount);
        Runnable listener = onUnreadChanged;
        if (listener != null) listener.run();
    }

    /** The shown screen that follows the count (the launcher's badge), or null. */
    public void setOnUnreadChanged(Runnable listener) {
        onUnreadChanged = listener;
    }
}
