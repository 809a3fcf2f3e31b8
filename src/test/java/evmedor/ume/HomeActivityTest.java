/*
 * Checks HomeActivity's conversation list under Robolectric, with the providers from Phone.install
 * and READ_SMS granted. The list loads on worker threads that post back to the main looper. open
 * therefore polls through Phone.waitFor until the row count matches and the splash loader is gone.
 * Rows become real views only after the RecyclerView is measured and laid out at a fixed size. The
 * tests follow the list into ChatActivity, the delete dialog, the stats and about screens, and
 * reloads from the provider, a pull and the receivers.
 */
package evmedor.ume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The conversation list and what it opens. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;
    private RecyclerView list;

    @Before
    public void setUp() {
        Phone.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
    }

    private void open(int rows) throws InterruptedException {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        list = home.findViewById(R.id.messages_recycler_view);
        // The count is joined with the loader being gone, so a count that already matches before
        // loading ends, such as 0, does not pass early.
        Phone.waitFor(() -> list.getAdapter().getItemCount() == rows && home.findViewById(R.id.splash_loader).getVisibility() == View.GONE);
        // A short real pause and another idle let work posted just after the condition held finish
        // as well.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Thread +15550100: received, then answered; thread +15550199: one newer unread message. */
    private void openTwoThreads() throws InterruptedException {
        // Dates 1000, 2000 and 3000 make +15550199's message the newest, so it is row 0 and the
        // two-message thread is row 1.
        Phone.message("inbox", "+15550100", "hi there", 1000);
        Phone.message("sent", "+15550100", "hello back", 2000);
        Phone.message("inbox", "+15550199", "newest", 3000);
        open(2);
    }

    private void confirmDelete(int position) {
        row(position).performLongClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the list update that the confirmed delete posts to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        return row(list, position);
    }

    private static View row(RecyclerView list, int position) {
        // Without measure and layout the RecyclerView has no child views, so
        // findViewHolderForAdapterPosition would find nothing; 1080 by 1920 leaves room for every
        // row these tests create.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void advance(long millis) {
        // idleFor moves the looper clock forward and runs delayed posts that fall due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void listsOneRowPerThreadNewestFirstTellingSentAndUnreadApart() throws Exception {
        openTwoThreads();

        View newest = row(0), replied = row(1);
        assertEquals("+15550199", text(newest, R.id.sender_name));
        assertEquals("newest", text(newest, R.id.last_message));
        // The unread newest row has a bold last message and a visible unread badge, and its type
        // icon is hidden; the replied row, whose last message was sent, shows the icon instead.
        assertEquals(Typeface.BOLD, ((TextView) newest.findViewById(R.id.last_message)).getTypeface().getStyle());
        assertEquals(View.VISIBLE, newest.findViewById(R.id.unread_indicator_container).getVisibility());
        assertEquals(View.GONE, newest.findViewById(R.id.msg_type_icon).getVisibility());
        assertEquals("hello back", text(replied, R.id.last_message));
        assertEquals(View.GONE, replied.findViewById(R.id.unread_indicator_container).getVisibility());
        assertEquals(View.VISIBLE, replied.findViewById(R.id.msg_type_icon).getVisibility());
        // Opening the home screen is expected to have created this notification channel.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("ume_messages"));
    }

    @Test
    public void withoutAThreadIdRowsGroupByAddressAndWithoutAnAddressShowHiUser() throws Exception {
        // Each entry is thread_id, address and body; the dates run 0, 1000, 2000 and 3000 by
        // index. Four rows are expected to give two list rows: a "Hi User" row whose latest text
        // is "anonymous", and a +15550100 row showing "new" rather than the older "old".
        Object[][] rows = {{"0", "+15550100", "old"}, {"0", "+15550100", "new"}, {"0", null, "lost"}, {"9", null, "anonymous"}};
        for (int i = 0; i < rows.length; i++) {
            ContentValues values = new ContentValues();
            values.put("thread_id", (String) rows[i][0]);
            values.put("address", (String) rows[i][1]);
            values.put("body", (String) rows[i][2]);
            values.put("date", 1000 * i);
            app.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
        }
        open(2);
        assertEquals("Hi User", text(row(0), R.id.sender_name));
        assertEquals("anonymous", text(row(0), R.id.last_message));
        assertEquals("+15550100", text(row(1), R.id.sender_name));
        assertEquals("new", text(row(1), R.id.last_message));
    }

    @Test
    public void showsTheEmptyStateWithoutReadSmsOrMessages() throws Exception {
        // With no messages the load ends at zero rows and the empty state reads "No Data".
        open(0);
        Phone.waitFor(() -> home.findViewById(R.id.empty_state_layout).getVisibility() == View.VISIBLE);
        assertEquals("No Data", ((TextView) home.findViewById(R.id.no_data_text)).getText().toString());

        // With READ_SMS denied even an existing message stays hidden; the empty state is already
        // visible and the list gone right after setup, with no waiting.
        shadowOf(app).denyPermissions(Manifest.permission.READ_SMS);
        Phone.message("inbox", "+15550100", "hidden", 1000);
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.empty_state_layout).getVisibility());
        assertEquals(View.GONE, controller.get().findViewById(R.id.messages_recycler_view).getVisibility());
    }

    @Test
    public void reloadsWhenTheProviderChanges() throws Exception {
        open(0);
        Phone.message("inbox", "+15550100", "hello", 1000);
        // 700 ms of looper time lets the reload that follows the provider's change notice run,
        // after which the new row appears through waitFor.
        advance(700);
        Phone.waitFor(() -> list.getAdapter().getItemCount() == 1);
    }

    @Test
    public void reloadsWhenPulledOrWhenTheReceiversReport() throws Exception {
        open(0);
        ContentResolver resolver = app.getContentResolver();
        for (ContentObserver observer : shadowOf(resolver).getContentObservers(Uri.parse("content://sms/"))) {
            resolver.unregisterContentObserver(observer);
        }

        Phone.message("inbox", "+15550100", "pulled", 1000);
        // A pull ends by setting the spinner and calling the layout's refresh listener.
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipe_refresh_layout);
        // The private mListener field holds the refresh listener HomeActivity registered on the
        // layout.
        java.lang.reflect.Field pulled = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pulled.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) pulled.get(swipe)).onRefresh();
        // The pull counts as done once the new row is listed and the spinner has been cleared.
        Phone.waitFor(() -> list.getAdapter().getItemCount() == 1 && !swipe.isRefreshing());

        // The SMS_DELIVER intent goes to the receiver the manifest names for it; 1200 ms of looper
        // time lets its report reach the home screen.
        Phone.deliver(Phone.smsDeliver("+15550199", "delivered"));
        advance(1200);
        Phone.waitFor(() -> list.getAdapter().getItemCount() == 2);

        Phone.message("inbox", "+15550142", "with a picture", 2000);
        // The row is inserted beforehand, so the MMS push only has to make the list reload to show
        // a third row.
        Phone.deliver(new Intent("android.provider.Telephony.WAP_PUSH_DELIVER").setType("application/vnd.wap.mms-message").putExtra("data", new byte[]{1}));
        advance(1200);
        Phone.waitFor(() -> list.getAdapter().getItemCount() == 3);
    }

    @Test
    public void tappingARowOpensThatThreadOldestFirst() throws Exception {
        openTwoThreads();

        // Row 1 is the +15550100 thread, and the intent it starts is then fed to a real
        // ChatActivity.
        row(1).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("+15550100", intent.getStringExtra("address"));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        assertEquals("+15550100", ((TextView) chat.findViewById(R.id.chat_contact_name)).getText().toString());
        RecyclerView messages = chat.findViewById(R.id.chat_recycler_view);
        assertEquals(2, messages.getAdapter().getItemCount());
        // ChatActivity sorts by date ascending, so the received message at 1000 comes before the
        // reply at 2000.
        assertEquals("hi there", text(row(messages, 0), R.id.chat_msg_text));
        assertEquals("hello back", text(row(messages, 1), R.id.chat_msg_text));
        assertEquals(View.GONE, chat.findViewById(R.id.chat_empty_state).getVisibility());
    }

    @Test
    public void longPressDeletesTheConversationAndTheLastOneLeavesTheEmptyState() throws Exception {
        openTwoThreads();

        // Deleting row 1 removes both messages of +15550100 from the provider, leaving one of the
        // three.
        confirmDelete(1);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("+15550199", text(row(0), R.id.sender_name));
        try (Cursor left = app.getContentResolver().query(Uri.parse("content://sms/"), null, null, null, null)) {
            assertEquals(1, left.getCount());
        }

        // Deleting the last conversation switches the screen to the empty state.
        confirmDelete(0);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.empty_state_layout).getVisibility());
    }

    @Test
    public void statsAndAboutButtonsOpenTheirScreens() throws Exception {
        openTwoThreads();

        home.findViewById(R.id.btn_stats).performClick();
        Intent stats = shadowOf(home).getNextStartedActivity();
        TextView details = Robolectric.buildActivity(StatsActivity.class, stats).setup().get().findViewById(R.id.tv_stats_details);
        // Of the three rows two are inbox and one is sent, which gives 3, 2 and 1.
        assertEquals("Total messages: 3\nReceived: 2\nSent: 1", details.getText().toString());

        home.findViewById(R.id.btn_settings).performClick();
        Intent about = shadowOf(home).getNextStartedActivity();
        TextView version = Robolectric.buildActivity(AboutActivity.class, about).setup().get().findViewById(R.id.tv_app_version);
        assertEquals("Version 1.0", version.getText().toString());

        // The floating button is expected to start ComposeActivity.
        home.findViewById(R.id.fab_compose).performClick();
        assertEquals(ComposeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
