/*
 * Main screen, with one row per conversation, newest first. loadMessages reads the SMS provider on
 * a background thread sorted by date descending. It keeps the first row for each thread id, or for
 * each address when there is no thread id, formats the row's time and date, and swaps the result
 * into the list shared with SmsAdapter on the UI thread. Reloads come from swipe-to-refresh,
 * onResume, a content observer on the SMS provider, and listeners handed to SmsReceiver and
 * MmsReceiver while the screen is resumed. Without READ_SMS the rows are left unchanged and the
 * empty state is shown.
 */
package evmedor.ume;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class HomeActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    private SmsAdapter adapter;
    /**
     * Passed to SmsAdapter and changed only on the UI thread, each change followed by
     * notifyDataSetChanged.
     */
    private final List<SmsModel> smsList = new ArrayList<>();
    private ProgressBar loader;
    private LinearLayout emptyState;
    private ExtendedFloatingActionButton fab;
    private ImageView btnSettings;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ContentObserver smsObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        createNotificationChannel();
        initViews();
        setupSmsObserver();
        loadMessages();
    }

    private void initViews() {
        recyclerView = findViewById(R.id.messages_recycler_view);
        emptyState = findViewById(R.id.empty_state_layout);
        loader = findViewById(R.id.splash_loader);
        fab = findViewById(R.id.fab_compose);
        btnSettings = findViewById(R.id.btn_settings);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        ImageView btnStats = findViewById(R.id.btn_stats);
        btnStats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HomeActivity.this, StatsActivity.class);
                startActivity(intent);
            }
        });

        btnSettings.setOnClickListener(v -> startActivity(new Intent(this, AboutActivity.class)));
        fab.setOnClickListener(v -> {
            startActivity(new Intent(this, ComposeActivity.class));
            overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
        });

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setColorSchemeResources(R.color.orange);
            swipeRefreshLayout.setOnRefreshListener(this::loadMessages);
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_fall_down);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutAnimation(controller);

        adapter = new SmsAdapter(smsList, this);
        recyclerView.setAdapter(adapter);
    }

    private void setupSmsObserver() {
        smsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                new Handler(Looper.getMainLooper()).postDelayed(HomeActivity.this::loadMessages, 700);
            }
        };
        getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, smsObserver);
    }

    /**
     * Only the emptiness of the given list is used; runOnUiThread lets callers on any thread use
     * this method.
     */
    public void updateListFromAdapter(List<SmsModel> updatedList) {
        runOnUiThread(() -> toggleEmptyState(updatedList.isEmpty()));
    }

    public void loadMessages() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
            toggleEmptyState(true);
            return;
        }

        // The spinner appears only on the first load; later reloads keep the old rows visible
        // until the new ones arrive.
        if (smsList.isEmpty()) toggleLoader(true);

        new Thread(() -> {
            List<SmsModel> tempSmsList = new ArrayList<>();
            Set<String> threadIds = new HashSet<>();
            Uri uri = Uri.parse("content://sms/");

            try (Cursor cursor = getContentResolver().query(uri, null, null, null, "date DESC")) {
                if (cursor != null && cursor.moveToFirst()) {
                    int addressIndex = cursor.getColumnIndexOrThrow("address");
                    int bodyIndex = cursor.getColumnIndexOrThrow("body");
                    int dateIndex = cursor.getColumnIndexOrThrow("date");
                    int readIndex = cursor.getColumnIndexOrThrow("read");
                    int typeIndex = cursor.getColumnIndexOrThrow("type");
                    int threadIdIndex = cursor.getColumnIndexOrThrow("thread_id");

                    do {
                        String threadId = cursor.getString(threadIdIndex);
                        String address = cursor.getString(addressIndex);

                        // A null thread id or "0" falls back to the address as the grouping key; a
                        // row with neither is skipped.
                        String uniqueKey = (threadId != null && !threadId.equals("0")) ? threadId : address;

                        // Rows arrive newest first, so the row kept for each key is that
                        // conversation's latest message.
                        if (uniqueKey != null && !threadIds.contains(uniqueKey)) {
                            String body = cursor.getString(bodyIndex);
                            long dateInMillis = cursor.getLong(dateIndex);
                            boolean isRead = cursor.getInt(readIndex) == 1;
                            int type = cursor.getInt(typeIndex);
                            // Sent, outbox, failed and queued rows are outgoing.
                            boolean isSentByMe = (type == Telephony.Sms.MESSAGE_TYPE_SENT || type >= Telephony.Sms.MESSAGE_TYPE_OUTBOX);

                            // In an English locale, a message sent at 14:05 on 3 March shows
                            // "02:05 PM" and "Mar 03".
                            String time = new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(new Date(dateInMillis));
                            String date = new SimpleDateFormat("MMM dd", Locale.getDefault()).format(new Date(dateInMillis));

                            // A null address is shown with the fixed label "Hi User".
                            SmsModel sms = new SmsModel(address != null ? address : "Hi User", body, time, date, isRead, isSentByMe);
                            sms.setThreadId(threadId);
                            tempSmsList.add(sms);
                            threadIds.add(uniqueKey);
                        }
                    } while (cursor.moveToNext());
                }
                // cursor auto-closes here
            } catch (Exception e) {
                // After a query error, whatever rows were collected before it still replace the
                // shown list below.
                Log.e("HomeActivity", "Query Error: " + e.getMessage());
            }

            runOnUiThread(() -> {
                toggleLoader(false);
                if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);

                // Replace the shown list with the freshly loaded conversations
                smsList.clear();
                smsList.addAll(tempSmsList);

                adapter.notifyDataSetChanged();
                toggleEmptyState(smsList.isEmpty());
            });
        }).start();
    }

    /**
     * Swaps the list for the empty-state layout and sets its text and image again each time it is
     * shown.
     */
    private void toggleEmptyState(boolean isEmpty) {
        if (isEmpty) {
            recyclerView.setVisibility(View.GONE);
            emptyState.setVisibility(View.VISIBLE);

            // Find views inside the empty state layout
            TextView noDataText = emptyState.findViewById(R.id.no_data_text);
            ImageView noDataImage = emptyState.findViewById(R.id.no_data_image);

            if (noDataText != null) {
                noDataText.setText("No Data");
                noDataText.setTextSize(22);
            }

            if (noDataImage != null) {
                noDataImage.setImageResource(R.drawable.ume_logo);
            }

        } else {
            emptyState.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void toggleLoader(boolean show) {
        if (loader != null) loader.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reload the list shortly after the receiver reports a new message
        SmsReceiver.setOnSmsReceivedListener(() -> {
            // Each received SMS schedules its own reload 1.2 seconds later.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                loadMessages();
            }, 1200);
        });
        // An MMS push reloads the list the same way
        MmsReceiver.setOnMmsReceivedListener(() -> new Handler(Looper.getMainLooper()).postDelayed(this::loadMessages, 1200));

        // UI refresh karne ke liye turant load call
        loadMessages();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the static listeners stops the receivers from calling into this activity while
        // it is not in the foreground.
        SmsReceiver.setOnSmsReceivedListener(null);
        MmsReceiver.setOnMmsReceivedListener(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The observer lasts from onCreate to onDestroy, unlike the receiver listeners, which
        // follow onResume and onPause.
        if (smsObserver != null) {
            getContentResolver().unregisterContentObserver(smsObserver);
        }
    }
    private void createNotificationChannel() {
        // Notification channels exist from Android 8.0 on, so nothing is created on older
        // versions; creating the channel again with the same id does not reset the user's settings
        // for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            String channelId = "ume_messages";
            if (manager != null) {
                NotificationChannel channel = new NotificationChannel(
                        channelId, 
                        "Ume Messages", 
                        NotificationManager.IMPORTANCE_HIGH
                );
                channel.enableLights(true);
                channel.setLightColor(Color.parseColor("#FF9800"));
                manager.createNotificationChannel(channel);
            }
        }
    }
}
