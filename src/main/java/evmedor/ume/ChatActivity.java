/*
 * Shows one SMS thread as a list of bubbles. onCreate reads the thread id and address from the
 * starting intent. loadThread then fills the shared messages list from the SMS content provider in
 * date order on the main thread. Only after that is the list handed to ChatAdapter, which reads it
 * by reference. The empty-state view is therefore decided once, from whatever the query produced.
 */
package evmedor.ume;

import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One conversation: the messages of the thread that SmsAdapter passes as "thread_id", oldest first.
 */
public class ChatActivity extends AppCompatActivity {
    /**
     * Filled only by loadThread before the adapter is built; ChatAdapter keeps this same list
     * object, so the two always see the same rows.
     */
    private final List<SmsModel> messages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // Used as the single selection argument of the provider query in loadThread.
        String threadId = getIntent().getStringExtra("thread_id");
        TextView contactName = findViewById(R.id.chat_contact_name);
        contactName.setText(getIntent().getStringExtra("address"));

        // Loading finishes before the adapter exists, so the adapter starts with the full list and
        // no change notice is ever needed.
        loadThread(threadId);

        RecyclerView recyclerView = findViewById(R.id.chat_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new ChatAdapter(messages));
        // Visible when the query found no rows or failed before adding any, since loadThread
        // catches errors and leaves the list as far as it got.
        findViewById(R.id.chat_empty_state).setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void loadThread(String threadId) {
        Uri uri = Uri.parse("content://sms/");
        // A null projection returns every column, and sorting by date ascending puts the oldest
        // message at position 0; try-with-resources skips close when the query returns null.
        try (Cursor cursor = getContentResolver().query(uri, null, "thread_id = ?", new String[]{threadId}, "date ASC")) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long dateInMillis = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
                    // time is a 12-hour clock with an AM/PM marker and date is the short month
                    // name and two-digit day, both in the device's default locale and time zone.
                    String time = new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(new Date(dateInMillis));
                    String date = new SimpleDateFormat("MMM dd", Locale.getDefault()).format(new Date(dateInMillis));
                    int type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                    // Sent is true for type SENT and for every type from OUTBOX upward (outbox,
                    // failed, queued), so inbox and draft rows show as received.
                    messages.add(new SmsModel(
                            cursor.getString(cursor.getColumnIndexOrThrow("_id")),
                            cursor.getString(cursor.getColumnIndexOrThrow("address")),
                            cursor.getString(cursor.getColumnIndexOrThrow("body")),
                            time, date,
                            cursor.getInt(cursor.getColumnIndexOrThrow("read")) == 1,
                            type == Telephony.Sms.MESSAGE_TYPE_SENT || type >= Telephony.Sms.MESSAGE_TYPE_OUTBOX));
                }
            }
        } catch (Exception e) {
            // Any failure, such as getColumnIndexOrThrow missing a column, ends the loop; rows
            // added before it stay in the list and are still shown.
            Log.e("ChatActivity", "Query Error: " + e.getMessage());
        }
    }

    /**
     * Sent messages sit on the right in orange, received ones on the left in grey.
     */
    static class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ChatViewHolder> {
        /**
         * The activity's list by reference; getItemCount and binding read it directly.
         */
        private final List<SmsModel> messages;

        ChatAdapter(List<SmsModel> messages) {
            this.messages = messages;
        }

        @Override
        public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_message, parent, false);
            return new ChatViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ChatViewHolder holder, int position) {
            SmsModel sms = messages.get(position);
            holder.text.setText(sms.getBody());
            // The label is the MMM dd value, a comma, then the hh:mm a value. The next line
            // requires the item layout's root to be a LinearLayout, whose END gravity right-aligns
            // sent bubbles.
            holder.time.setText(sms.getDate() + ", " + sms.getTime());
            ((LinearLayout) holder.itemView).setGravity(sms.isSent() ? Gravity.END : Gravity.START);
            // Sent bubbles get the orange tint and received ones the grey, set on the text view
            // itself rather than the row.
            holder.text.setBackgroundColor(sms.isSent() ? Color.parseColor("#FAD3C9") : Color.parseColor("#EEEEEE"));
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }

        static class ChatViewHolder extends RecyclerView.ViewHolder {
            TextView text, time;

            ChatViewHolder(View itemView) {
                super(itemView);
                text = itemView.findViewById(R.id.chat_msg_text);
                time = itemView.findViewById(R.id.chat_msg_time);
            }
        }
    }
}
