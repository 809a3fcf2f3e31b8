/*
 * Feeds one SMS and two MMS pushes through Phone.deliver and checks what the receivers leave
 * behind: the stored inbox row, the posted notification, the log line and the listener calls. Each
 * listener bumps the told counter, so its value after each delivery shows how many times a
 * receiver reported.
 */
package evmedor.ume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** An incoming SMS and an incoming MMS push, handed in as the manifest routes them. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts listener calls; JUnit makes a new test instance for each test method, so it starts at
     * zero.
     */
    private int told;

    @Before
    public void setUp() {
        Phone.install();
    }

    @Test
    public void incomingSmsIsSavedNotifiedAndReported() throws Exception {
        SmsReceiver.setOnSmsReceivedListener(() -> told++);
        // The two parts must be stored and shown as one body, joined in order.
        Phone.deliver(Phone.smsDeliver("+15550100", "Hello from ", "afar"));

        try (Cursor c = app.getContentResolver().query(Uri.parse("content://sms/"), new String[]{"address", "body", "type", "read"}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("+15550100", c.getString(0));
            assertEquals("Hello from afar", c.getString(1));
            // 1 is the inbox message type, and read 0 marks the message unread.
            assertEquals(1, c.getInt(2));
            assertEquals(0, c.getInt(3));
        }
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("+15550100", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello from afar", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification must open HomeActivity.
        Intent opens = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(1, told);
    }

    @Test
    public void mmsPushIsLoggedAndReportedEvenWithoutData() throws Exception {
        MmsReceiver.setOnMmsReceivedListener(() -> told++);
        Intent push = new Intent("android.provider.Telephony.WAP_PUSH_DELIVER").setType("application/vnd.wap.mms-message");
        // Only the copy carries the data extra, so push itself stays without data for the second
        // delivery.
        Phone.deliver(new Intent(push).putExtra("data", new byte[]{1, 2, 3}));
        // The logged length is that of the three-byte data extra.
        assertTrue(ShadowLog.getLogsForTag("UmeMmsReceiver").stream().anyMatch(log -> log.msg.equals("MMS PDU Length: 3")));
        assertEquals(1, told);

        Phone.deliver(push);
        assertEquals(2, told);
        // Handed in directly with an action other than WAP_PUSH_DELIVER, the intent must not reach
        // the listener, so the count stays at 2.
        new MmsReceiver().onReceive(app, new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED"));
        assertEquals(2, told);
    }
}
