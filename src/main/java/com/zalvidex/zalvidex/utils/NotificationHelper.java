/*
 * Posts and clears status bar notifications and toasts for chats, missed calls, sync activity and
 * a pending in-app message. The chat and missed call builders resolve the sender through
 * ContactHelper and build a PendingIntent to the right screen. They then hand everything to one
 * shared notify method, which sets auto-cancel and the default sound, vibration and lights. Chat
 * and missed call notifications share id 1, so each one replaces whichever of them is showing. The
 * sync indicator uses its own constant id, and the pending message uses id 2.
 */
package com.zalvidex.zalvidex.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.Gravity;
import android.widget.Toast;

import com.zalvidex.zalvidex.R;
import com.zalvidex.zalvidex.activities.ChatMainActivity;
import com.zalvidex.zalvidex.activities.MainActivity;
import com.zalvidex.zalvidex.activities.ZalvidexMsgActivity;
import com.zalvidex.zalvidex.model.ChatMessage;
import com.zalvidex.zalvidex.model.ContactInfo;

import java.util.List;

/**
 * NotificationHelper.java
 * Purpose: Helper class for notification handling
 */
public class NotificationHelper {
    //define network activity process
    private static final int NETWORK_ACTIVITY_ID = 0x7d9;


    public static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @SuppressWarnings("deprecation")
    public static void notify(Context context, int icon, CharSequence ticker, CharSequence title, CharSequence text, PendingIntent pi, int id) {
        // Uses the legacy Notification constructor and setLatestEventInfo, which is why
        // deprecation warnings are suppressed. FLAG_AUTO_CANCEL removes the notification when it
        // is tapped.
        Notification n = new Notification(icon, ticker, System.currentTimeMillis());
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        n.defaults = Notification.DEFAULT_ALL;

        n.setLatestEventInfo(context, title, text , pi);
        NotificationManager nm = getNotificationManager(context);
        // Posting with an id that is already showing replaces that notification instead of adding
        // a second one.
        nm.notify(id, n);
    }

    public static void clear(Context context) {
        NotificationManager nm = getNotificationManager(context);
        nm.cancelAll();
    }

    public static void clear(Context context, int id) {
        NotificationManager nm = getNotificationManager(context);
        nm.cancel(id);
    }

    public static void notifyChat(Context context, CharSequence ticker, CharSequence text, PendingIntent pi, int id) {
        Resources res = context.getResources();
        notify(context, R.drawable.ic_notification_chat, ticker, res.getString(R.string.notification_chat), text, pi, id);
    }

    public static void notifyMissedCall(Context context, CharSequence ticker, CharSequence text, PendingIntent pi, int id) {
        Resources res = context.getResources();
        notify(context, android.R.drawable.sym_call_missed, ticker, res.getString(R.string.notification_missed_call), text, pi, id);
    }

    public static void notifyChat(Context context, List<ChatMessage> msgs) {
        // A single message gets a notification naming its sender. Any other count gets one
        // summary, the count followed by the infoUnreadMsgs string, that opens the chat log tab.
        // An empty list falls into the summary branch with a count of 0.
        if(msgs.size() == 1) {
            ChatMessage msg = msgs.get(0);
            notifyChat(context, msg);
            return;
        }
        else {
            Intent i = new Intent(context, MainActivity.class);
            i.putExtra("tab", "chatlog");
            String msgstr = msgs.size() + " " + context.getString(R.string.infoUnreadMsgs);

            // Request code 1 with FLAG_ONE_SHOT lets this PendingIntent be sent only once.
            PendingIntent c = PendingIntent.getActivity(context, 1, i, PendingIntent.FLAG_ONE_SHOT);
            notifyChat(context, msgstr, msgstr, c, 1);
        }
    }

    /**
     * Passing true means getContactInfoByZalvidexNum never returns null here. An unknown sender is
     * shown by number.
     */
    public static void notifyChat(Context context, ChatMessage msg) {
        String text = msg.message;
        
        ContactInfo contactInfo = ContactHelper.getContactInfoByZalvidexNum(context.getContentResolver(), msg.withnumber,true);

        Intent i = new Intent(context, ChatMainActivity.class);
        // The chat screen receives the full number, not the shortened lookup form, through the
        // remotevoypi extra.
        i.putExtra("remotevoypi",contactInfo.number);
        PendingIntent c = PendingIntent.getActivity(context, 1, i, PendingIntent.FLAG_ONE_SHOT);

        notifyChat(context, "incoming chat from: " + contactInfo.name, "" + contactInfo.name + ": " + text, c, 1);
    }

    public static void notifyMissedCall(Context context, String number) {
        // Passing true makes an unknown caller show up by number instead of producing null.
        ContactInfo contactInfo = ContactHelper.getContactInfoByZalvidexNum(context.getContentResolver(), number,true);
        Intent i = new Intent(context, MainActivity.class);
        i.putExtra("tab", "callog");
        PendingIntent c = PendingIntent.getActivity(context, 1, i, PendingIntent.FLAG_ONE_SHOT);
        notifyMissedCall(context, "missed call from: " + contactInfo.name, contactInfo.name, c, 1);
    }

    public static void showNetworkNotAvailable(Context context) {
        Toast t = Toast.makeText(context,
          R.string.nowificonnection,
          Toast.LENGTH_LONG);
        t.setGravity(Gravity.CENTER, 0, 0);
        t.show();
    }

    /**
     * When state is true, shows an ongoing notification that the user cannot clear. When state is
     * false, cancels it. Both paths use NETWORK_ACTIVITY_ID, so repeated true calls replace the
     * one notification instead of stacking.
     */
    public static void setSyncIndicator(Context context, boolean state) {
        Resources res = context.getResources();
        NotificationManager nm = getNotificationManager(context);
        if(!state) {
            nm.cancel(NETWORK_ACTIVITY_ID);
        } else {
            // The tap target wraps an empty Intent that names no component.
            PendingIntent c = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
            Notification n =
                    new Notification(android.R.drawable.stat_notify_sync, null, System.currentTimeMillis());
            n.setLatestEventInfo(context, res.getString(R.string.zalvidex), res.getString(R.string.syncronize), c);
            n.flags |= Notification.FLAG_ONGOING_EVENT;
            n.flags |= Notification.FLAG_NO_CLEAR;
            nm.notify(NETWORK_ACTIVITY_ID, n);
        }
    }

    /**
     * Shows a pending Zalvidex message once. Nothing happens unless KEY_VOYPIMSG_NEW is set. The
     * message is posted under id 2, and then the flag is cleared so the next call skips it.
     */
    public static void checkZalvidexMsg(Activity activity) {
        
        SharedPreferences prefs = Prefs.get(activity);
        if(prefs.getBoolean(Prefs.KEY_VOYPIMSG_NEW, false) == false) {
            return;
        }
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) activity.getSystemService(ns);

        int icon = R.drawable.ic_notification_chat;
        // If the title or detail key is missing from preferences, that text is null.
        CharSequence tickerText = prefs.getString(Prefs.KEY_VOYPIMSG_TITLE, null);
        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, tickerText, when);
        
        Context context = activity.getApplicationContext();
        CharSequence contentTitle = prefs.getString(Prefs.KEY_VOYPIMSG_TITLE,null);
        CharSequence contentText = prefs.getString(Prefs.KEY_VOYPIMSG_MORE,null);
        Intent notificationIntent = new Intent(activity, ZalvidexMsgActivity.class);        
        PendingIntent contentIntent = PendingIntent.getActivity(activity, 0, notificationIntent, 0);

        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

        mNotificationManager.notify(2,notification);

        // commit writes synchronously, so the flag is already cleared when this method returns.
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean(Prefs.KEY_VOYPIMSG_NEW, false);
        ed.commit();

    }
}
