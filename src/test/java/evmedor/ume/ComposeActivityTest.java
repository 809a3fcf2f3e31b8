/*
 * Drives ComposeActivity under Robolectric against the providers and SMS service from
 * Phone.install, with one contact and two active subscriptions. Each test opens a fresh activity
 * and fills the recipient and body fields. It then reads back what the shadow SmsManager recorded,
 * the latest toast or dialog, the sent folder and the next started activity. send fires the last
 * part's sent intent with a chosen result code and advances the main looper seven seconds, so the
 * carrier answer and any timed follow-up have run before the asserts.
 */
package evmedor.ume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.time.Duration;

/** Compose and send, with the carrier's answer and the 7-second check. */
@RunWith(RobolectricTestRunner.class)
public class ComposeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ComposeActivity compose;

    @Before
    public void setUp() {
        // Registers the SMS and contacts providers and the isms service whose preferred
        // subscription is 1; the contact insert below needs the contacts provider in place first.
        evmedor.ume.Phone.install();
        ContentValues ann = new ContentValues();
        ann.put(Phone.DISPLAY_NAME, "Ann");
        ann.put(Phone.NUMBER, "+1 555-0100");
        app.getContentResolver().insert(Phone.CONTENT_URI, ann);
        // Granted so the activity can read the active subscriptions; one test denies it later to
        // reach the error path.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Subscription ids 1 and 2 sit in slots 0 and 1, which the tests expect to show as SIM 1
        // and SIM 2.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setDisplayName("Red Mobile").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setDisplayName("Blue Tel").buildSubscriptionInfo());
    }

    private void open() {
        // setup runs create, start, resume and visible, so click listeners and the SIM card are
        // ready before any test taps them.
        compose = Robolectric.buildActivity(ComposeActivity.class).setup().get();
    }

    private void type(String recipient, String message) {
        ((AutoCompleteTextView) compose.findViewById(R.id.et_recipient)).setText(recipient);
        ((EditText) compose.findViewById(R.id.et_message_body)).setText(message);
    }

    /** Taps Send, answers for the carrier with the given result code and lets the check run out. */
    private ShadowSmsManager.TextMultipartParams send(int subscription, int carrierResult) throws Exception {
        compose.findViewById(R.id.btn_send_sms).performClick();
        // Reads what was sent through the SmsManager of that subscription id, so a send through
        // the other subscription would not be found here.
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getSmsManagerForSubscriptionId(subscription)).getLastSentMultipartTextMessageParams();
        // Only the last part's sent intent is fired, with the given result code, answering for the
        // carrier on the whole message.
        sent.getSentIntents().get(sent.getParts().size() - 1).send(app, carrierResult, null);
        // Advancing seven seconds of looper time runs every delayed post that falls due within
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        return sent;
    }

    private int sentFolderCount() {
        // Type 2 is the provider's SENT type, so this counts the messages the activity saved as
        // sent.
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://sms/"), null, "type = 2", null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void sendsToAPickedSuggestionSavesItAndReturnsHome() throws Exception {
        open();
        AutoCompleteTextView recipient = compose.findViewById(R.id.et_recipient);
        // The suggestion is built from the contact inserted in setUp, as name followed by the
        // number in angle brackets.
        assertEquals("Ann <+1 555-0100>", recipient.getAdapter().getItem(0));
        // Thirty copies of "hello " are 180 characters, 179 after trim, which is over the 160 of
        // one 7-bit SMS, so the asserts below expect 2 parts.
        String text = "hello ".repeat(30).trim(); // too long for one SMS
        type("Ann <+1 555-0100>", text);

        ShadowSmsManager.TextMultipartParams sent = send(1, Activity.RESULT_OK);
        // The number inside the angle brackets loses its spaces and dash: "+1 555-0100" is sent as
        // "+15550100".
        assertEquals("+15550100", sent.getDestinationAddress());
        assertEquals(2, sent.getParts().size());
        assertEquals(text, String.join("", sent.getParts()));
        assertEquals("Message Sent Successfully!", ShadowToast.getTextOfLatestToast());
        // A further 300 ms of looper time passes before HomeActivity is expected to have been
        // started and compose to be finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(HomeActivity.class.getName(), shadowOf(compose).getNextStartedActivity().getComponent().getClassName());
        assertTrue(compose.isFinishing());
        // The saved row carries the cleaned address, the full unsplit text and type 2.
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://sms/"), new String[]{"address", "body", "type"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("+15550100", c.getString(0));
            assertEquals(text, c.getString(1));
            assertEquals(2, c.getInt(2));
        }
    }

    @Test
    public void failedOrImpossibleSendsAndEmptyFieldsGiveTheirMessages() throws Exception {
        open();
        // With both fields empty, the click only shows a toast and nothing is sent.
        compose.findViewById(R.id.btn_send_sms).performClick();
        assertEquals("Enter recipient and message", ShadowToast.getTextOfLatestToast());

        type("555 0100", "hi");
        // A bare number is only stripped of spaces, so "555 0100" is sent as "5550100".
        ShadowSmsManager.TextMultipartParams sent = send(1, SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertEquals("5550100", sent.getDestinationAddress());
        assertEquals("Failed to send. Check balance.", ShadowToast.getTextOfLatestToast());
        // After a carrier failure the button is enabled again and the sent folder stays empty.
        assertTrue(compose.findViewById(R.id.btn_send_sms).isEnabled());
        assertEquals(0, sentFolderCount());

        // With READ_PHONE_STATE denied before opening, the send is expected to fail at once, with
        // an "Error: " toast and the button left enabled.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        open();
        type("5550100", "hi");
        compose.findViewById(R.id.btn_send_sms).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
        assertTrue(compose.findViewById(R.id.btn_send_sms).isEnabled());
    }

    @Test
    public void picksAContactAndSwitchesSim() {
        open();
        compose.findViewById(R.id.btn_pick_contact).performClick();
        // The pick is started for a result against the phone-number table, so the reply's data URI
        // names a row there.
        Intent pick = shadowOf(compose).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(Phone.CONTENT_URI, pick.getData());
        // Row 1 is the only contact inserted in setUp; its number fills the field as stored, with
        // spaces and dash kept.
        shadowOf(compose).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "1")));
        assertEquals("+1 555-0100", ((TextView) compose.findViewById(R.id.et_recipient)).getText().toString());

        TextView simName = compose.findViewById(R.id.tv_active_sim_name), operator = compose.findViewById(R.id.tv_active_sim_operator);
        assertEquals("SIM 1", simName.getText().toString());
        // Each tap on the SIM card moves to the other active subscription, from slot 0 to slot 1
        // and back, and the operator line shows that subscription's display name.
        compose.findViewById(R.id.card_selected_sim).performClick();
        assertEquals("SIM 2", simName.getText().toString());
        assertEquals("Blue Tel", operator.getText().toString());
        compose.findViewById(R.id.card_selected_sim).performClick();
        assertEquals("Red Mobile", operator.getText().toString());
    }

    @Test
    public void switchingWithOneSimOnlySaysSo() {
        // Replacing the list with a single subscription leaves nothing to switch to.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setDisplayName("Red Mobile").buildSubscriptionInfo());
        open();
        compose.findViewById(R.id.card_selected_sim).performClick();
        assertEquals("No other active SIM found", ShadowToast.getTextOfLatestToast());
        assertEquals("SIM 1", ((TextView) compose.findViewById(R.id.tv_active_sim_name)).getText().toString());
    }

    @Test
    public void backWithADraftAsksToDiscard() throws Exception {
        open();
        // A body of a single space still counts as a draft, so back asks before leaving.
        type("", " ");
        compose.getOnBackPressedDispatcher().onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_keep_writing).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(compose.isFinishing());

        // The on-screen back button leads to the same discard dialog as system back.
        compose.findViewById(R.id.btn_back).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btn_discard).performClick();
        assertTrue(compose.isFinishing());

        open();
        type("5550100", "hi");
        // While a send is pending, back only shows a toast and the activity stays open.
        compose.findViewById(R.id.btn_send_sms).performClick();
        compose.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("Sending in progress...", ShadowToast.getTextOfLatestToast());
        assertFalse(compose.isFinishing());

        open();
        // With both fields empty, back finishes at once and shows no dialog.
        compose.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(compose.isFinishing());
    }
}
