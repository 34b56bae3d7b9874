package co.calvitro.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import co.calvitro.database.PrefManager;
import co.calvitro.extras.Utils;
import co.calvitro.objects.ChatMessage;

import java.util.ArrayList;

public class NotificationHelper {

    private Context context;
    private static NotificationHelper nHelper;
    private static NotificationManager nMgr;
    private static PendingIntent intent;
    private static final int notif_id = 11;
    private static String notif_msg;
    private static String notif_title;
    private static int notif_icon;
    private static final Object syncObject = new Object();
    private static ArrayList<ChatMessage> unreadMsgs = new ArrayList<ChatMessage>();
    private boolean useSound;
    private boolean useVibration;
    Handler handler = new Handler();
    Runnable notifyRunnable = new Runnable() {
        @Override
        public void run() {

            int unreadMessages = unreadMsgs.size();
            String title = String.format(notif_title, unreadMessages);
            String msg = String.format(notif_msg, unreadMessages);
            Notification notif = new NotificationCompat.Builder(context).setTicker(msg).setContentIntent(intent)
                    .setContentTitle(title).setContentText(msg).setDefaults(Notification.DEFAULT_LIGHTS)
                    .setSmallIcon(notif_icon).build();

            if (useSound) {
                notif.defaults |= Notification.DEFAULT_SOUND;
            }

            if (useVibration) {
                notif.defaults |= Notification.DEFAULT_VIBRATE;
            }

            nMgr.notify(notif_id, notif);

        }
    };

    private NotificationHelper(Context context) {

        synchronized (syncObject) {
            this.context = context;

            Intent i = new Intent("com.example.vault.launch");
            if (Utils.launcher_icon_enabled(context)) {
                String CHAT_LAUNCHSTRING = "co.calvitro.im.launch";
                i = new Intent(CHAT_LAUNCHSTRING);
            } else {
                try {
                    ComponentName cmp = i.resolveActivity(context.getPackageManager());
                    if (cmp == null) {
                        String CHAT_LAUNCHSTRING = "co.calvitro.im.launch";
                        i = new Intent(CHAT_LAUNCHSTRING);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            i.putExtra("fromNotification", true);
            i.putExtra("fromSwap", true);
            intent = PendingIntent.getActivity(context, 10, i, PendingIntent.FLAG_CANCEL_CURRENT);

            nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            updateNotificationSpecs();
        }
    }

    public static NotificationHelper getInstance(Context context) {

        if (nHelper == null) {
            nHelper = new NotificationHelper(context);
        }
        return nHelper;
    }

    public void notify(ChatMessage message, boolean isMuted) {
        unreadMsgs.add(message);
        if (!isMuted)
            waitAndNotify();
    }


    public void waitAndNotify() {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(notifyRunnable, 1000);
    }

    public void clearNotifications() {

        handler.removeCallbacksAndMessages(null);
        unreadMsgs.clear();
        nMgr.cancel(notif_id);
    }

    public void updateNotificationSpecs() {

        PrefManager preferenceManager = PrefManager.getInstance(context);
        notif_msg = preferenceManager.getNotificationText();
        notif_title = preferenceManager.getNotificationTitle();
        notif_icon = preferenceManager.getNotificationIcon();
        useSound = preferenceManager.useSoundInNotifcation();
        useVibration = preferenceManager.useVibrationInNotification();

    }

    public ArrayList<ChatMessage> getUnreadMsgs() {
        Utils.log("ChatLog", "unread message size:" + unreadMsgs.size());
        return unreadMsgs;
    }

    public void releaseMemory() {
        handler.removeCallbacksAndMessages(null);
        nHelper = null;
        context = null;
        nMgr = null;
    }
}
