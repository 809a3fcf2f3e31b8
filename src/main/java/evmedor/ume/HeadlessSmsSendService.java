/*
 * A started service that sends a reply SMS with no UI when it receives the respond-via-message
 * action. It takes the recipient from the intent's data URI and the text from EXTRA_TEXT, sends
 * through the default SmsManager, and stops itself after every start.
 */
package evmedor.ume;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

public class HeadlessSmsSendService extends Service {
    private static final String TAG = "UmeHeadlessService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && TelephonyManager.ACTION_RESPOND_VIA_MESSAGE.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String messageBody = extras.getString(Intent.EXTRA_TEXT);
                Uri uri = intent.getData();
                
                if (uri != null) {
                    // Nothing is sent unless both the number and the body are non-empty, but the
                    // service still stops below.
                    String number = getNumberFromUri(uri);
                    if (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(messageBody)) {
                        sendSmsInBackground(number, messageBody);
                    }
                }
            }
        }
        
        // Stops on every start, whether or not a message was sent; START_NOT_STICKY means the
        // system does not recreate it after it is killed.
        stopSelf();
        return START_NOT_STICKY;
    }

    private String getNumberFromUri(Uri uri) {
        String schemeSpecificPart = uri.getSchemeSpecificPart();
        if (!TextUtils.isEmpty(schemeSpecificPart)) {
            // Drops any query: for "smsto:5550100?body=hi" the scheme-specific part is
            // "5550100?body=hi" and the result is "5550100".
            return schemeSpecificPart.split("\\?")[0];
        }
        return null;
    }

    private void sendSmsInBackground(String number, String message) {
        try {
            Log.d(TAG, "Attempting to send Headless SMS to: " + number);
            SmsManager smsManager = SmsManager.getDefault();
            
            // No sent or delivery intents are passed, so the success log only means that the call
            // returned without throwing.
            if (message.length() > 160) {
                ArrayList<String> parts = smsManager.divideMessage(message);
                smsManager.sendMultipartTextMessage(number, null, parts, null, null);
            } else {
                smsManager.sendTextMessage(number, null, message, null, null);
            }
            Log.d(TAG, "Headless SMS sent successfully.");
        } catch (Exception e) {
            Log.e(TAG, "Failed to send Headless SMS: " + e.getMessage());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
