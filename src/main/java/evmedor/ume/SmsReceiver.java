/*
 * Handles the broadcast that delivers a new SMS to the default SMS app: it joins the message parts
 * into one text, writes it to the system inbox as unread, posts a high-priority notification that
 * opens HomeActivity, and then calls a listener registered through a static setter. Other actions
 * are logged and ignored. The write comes before the listener call, so a screen refreshing in
 * response can already read the new row.
 */
package evmedor.ume;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * SMS Receiver
 * Responsible for capturing incoming SMS, saving them to the inbox,
 * and providing instant notifications.
 */
public class SmsReceiver extends BroadcastReceiver {

    private static final String TAG = "UmeSmsReceiver";
    private static final String CHANNEL_ID = "ume_messages";

    /**
     * Static, so one listener is shared across receiver instances; registering another replaces
     * the first, and setting null stops callbacks.
     */
    private static OnSmsReceivedListener mListener;

    public interface OnSmsReceivedListener {
        void onSmsReceived();
    }

    public static void setOnSmsReceivedListener(OnSmsReceivedListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "Action received: " + action);

        // Handling real SMS deliver
        if (Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(action)) {
            handleIncomingSms(context, intent);
        }
    }

    private void handleIncomingSms(Context context, Intent intent) {
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        
        if (messages != null && messages.length > 0) {
            // A long text arrives split into parts from one sender, so the address comes from the
            // first part and the bodies are appended in order; parts "Hel", "lo ", "there" give
            // "Hello there".
            String sender = messages[0].getDisplayOriginatingAddress();
            StringBuilder bodyBuilder = new StringBuilder();
            
            for (SmsMessage sms : messages) {
                bodyBuilder.append(sms.getMessageBody());
            }
            String body = bodyBuilder.toString();

            // 1. Save to the SMS inbox
            saveSmsToInbox(context, sender, body);

            // 2. Show Premium Notification
            showNotification(context, sender, body);

            // 3. Notify UI if app is open
            if (mListener != null) {
                mListener.onSmsReceived();
            }
        }
    }

    private void saveSmsToInbox(Context context, String sender, String body) {
        try {
            ContentValues values = new ContentValues();
            values.put(Telephony.Sms.ADDRESS, sender);
            values.put(Telephony.Sms.BODY, body);
            // The arrival time in milliseconds becomes the message date, and READ 0 makes lists
            // show it as unread.
            values.put(Telephony.Sms.DATE, System.currentTimeMillis());
            values.put(Telephony.Sms.READ, 0); // 0 = unread
            values.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX);

            context.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
            Log.d(TAG, "Message saved to Ume database.");
        } catch (Exception e) {
            // Failures are only logged, so the notification still shows even if the inbox write
            // failed.
            Log.e(TAG, "Acmeware Database Error: " + e.getMessage());
        }
    }

    private void showNotification(Context context, String sender, String message) {
        // Intent to open the App when notification is tapped
        Intent intent = new Intent(context, HomeActivity.class);
        // SINGLE_TOP with CLEAR_TOP reuses an open HomeActivity and drops screens above it instead
        // of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        // The request code is the current time cut to an int, so separate notifications get
        // separate PendingIntents; Android 12 and later require a mutability flag such as
        // FLAG_IMMUTABLE.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 
                (int) System.currentTimeMillis(), 
                intent, 
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ume_logo) // Ensure this icon exists in res/drawable
                .setContentTitle(sender != null ? sender : "Ume User")
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setColor(Color.parseColor("#EE6C4D")) // Orange
                .setContentIntent(pendingIntent)
                .setDefaults(NotificationCompat.DEFAULT_ALL);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        try {
            // Using the time as the id gives each message its own notification; two posted within
            // the same millisecond share an id and the later replaces the earlier.
            notificationManager.notify((int) System.currentTimeMillis(), builder.build());
        } catch (SecurityException e) {
            Log.e(TAG, "Security error: " + e.getMessage());
        }
    }
}
