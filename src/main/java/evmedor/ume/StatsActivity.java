/*
 * Counts every row in the SMS content provider and splits them by the type column into received
 * and sent totals. Only INBOX counts as received and only SENT as sent, so draft, outbox, failed
 * and queued rows raise the total alone.
 */
package evmedor.ume;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Counts the messages in the SMS provider: all of them, the received ones and the sent ones.
 */
public class StatsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stats);

        int total = 0, received = 0, sent = 0;
        // Projecting just "type" lets getInt(0) read it. A null cursor leaves all three counts at
        // zero, and an error keeps whatever was counted before it.
        try (Cursor cursor = getContentResolver().query(Uri.parse("content://sms/"), new String[]{"type"}, null, null, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    total++;
                    int type = cursor.getInt(0);
                    if (type == Telephony.Sms.MESSAGE_TYPE_INBOX) received++;
                    else if (type == Telephony.Sms.MESSAGE_TYPE_SENT) sent++;
                }
            }
        } catch (Exception e) {
            Log.e("StatsActivity", "Query Error: " + e.getMessage());
        }

        TextView details = findViewById(R.id.tv_stats_details);
        details.setText("Total messages: " + total + "\nReceived: " + received + "\nSent: " + sent);
    }
}
