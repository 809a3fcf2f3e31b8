/*
 * Handles WAP push delivery broadcasts for incoming MMS: it logs the MIME type, hands the raw PDU
 * from the "data" extra to a method that logs only its length, and then notifies the currently set
 * listener.
 */
package evmedor.ume;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.util.Log;

public class MmsReceiver extends BroadcastReceiver {
    private static final String TAG = "UmeMmsReceiver";

    public interface OnMmsReceivedListener {
        void onMmsReceived();
    }

    /**
     * Static, so all receiver instances share one listener; HomeActivity sets it in onResume and
     * clears it in onPause, and while it is null nobody is notified.
     */
    private static OnMmsReceivedListener mListener;

    public static void setOnMmsReceivedListener(OnMmsReceivedListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION.equals(action)) {
            String type = intent.getType();
            byte[] pdu = intent.getByteArrayExtra("data");
            Log.d(TAG, "MMS Data Received. MIME: " + type);

            if (pdu != null) {
                processIncomingMms(context, pdu);
            }
            
            // The listener is called even when the PDU extra is missing.
            if (mListener != null) {
                mListener.onMmsReceived();
            }
        }
    }

    private void processIncomingMms(Context context, byte[] pdu) {
        // Only logs the PDU size for now
        Log.d(TAG, "MMS PDU Length: " + pdu.length);
    }
}
