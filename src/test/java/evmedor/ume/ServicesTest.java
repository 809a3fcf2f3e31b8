/*
 * Starts each service through the intent the manifest resolves and checks what the quick-reply
 * service sends through the shadowed SmsManager. Every start must return START_NOT_STICKY, and
 * after each test the service must have stopped itself.
 */
package evmedor.ume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

/** The quick-reply service and the MMS service, started as the manifest routes them. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Records the last single and multipart sends; setUp clears both so that a send from an
     * earlier test cannot satisfy a later null check.
     */
    private final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
    private Service service;

    @Before
    public void setUp() {
        Phone.install();
        sms.clearLastSentTextMessageParams();
        sms.clearLastSentMultipartTextMessageParams();
    }

    private void start(Intent intent) throws Exception {
        // Resolving through the package manager tests the manifest's routing; an intent that no
        // service matches makes this line throw.
        String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
        service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(intent, 0, 1));
    }

    @After
    public void stoppedItself() {
        // Only the service from the test's last start is checked, since each start replaces the
        // field.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private void quickReply(String uri, String text) throws Exception {
        start(new Intent("android.intent.action.RESPOND_VIA_MESSAGE", Uri.parse(uri)).putExtra(Intent.EXTRA_TEXT, text));
    }

    @Test
    public void quickReplySendsTheTextToTheSmstoNumber() throws Exception {
        quickReply("smsto:+15550100", "On my way");
        assertEquals("+15550100", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("On my way", sms.getLastSentTextMessageParams().getText());
    }

    @Test
    public void quickReplySplitsOver160CharactersAndDropsTheQuery() throws Exception {
        // Exactly 160 characters go as a single text, and the query part of the smsto URI is left
        // out of the destination address.
        quickReply("smsto:5550100?body=ignored", "x".repeat(160));
        assertEquals("5550100", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertNull(sms.getLastSentMultipartTextMessageParams());

        // One more character forces a multipart send, and its parts joined together give back the
        // whole text.
        quickReply("smsto:5550100", "y".repeat(161));
        ShadowSmsManager.TextMultipartParams parts = sms.getLastSentMultipartTextMessageParams();
        assertEquals("5550100", parts.getDestinationAddress());
        assertTrue(parts.getParts().size() > 1);
        assertEquals("y".repeat(161), String.join("", parts.getParts()));
    }

    @Test
    public void quickReplyWithoutTextSendsNothing() throws Exception {
        // Empty text sends nothing, yet the service must still stop itself, as the after-check
        // requires.
        quickReply("smsto:5550100", "");
        assertNull(sms.getLastSentTextMessageParams());
    }

    @Test
    public void mmsServiceStopsItselfOnStart() throws Exception {
        start(new Intent(app, MmsService.class));
    }
}
