/*
 * Screen for writing and sending one SMS. The recipient field suggests contacts as "Name
 * <number>", a card cycles through the active SIM subscriptions, and Send hands the text to the
 * chosen subscription's SmsManager. While sending, isProcessing is set, the button and SIM card
 * are locked, and a seven-second countdown runs. A one-shot broadcast receiver sets
 * isSmsSentSuccess and copies the message to the sent folder on RESULT_OK. When the countdown
 * ends, that flag decides between returning to HomeActivity and restoring the form with an error
 * toast. The system back gesture and the back button share one path that blocks during a send and
 * asks before discarding typed text.
 */
package evmedor.ume;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ComposeActivity extends AppCompatActivity {
    private AutoCompleteTextView etRecipient;
    private EditText etMessage;
    private MaterialButton btnSend;
    private MaterialCardView cardSelectedSim;
    private TextView tvActiveSimName, tvActiveSimOp, tvStatusLabel, tvCountdown;
    private LinearLayout timerLayout;

    /**
     * Holds subscriptions in the order the platform returns them. It stays empty when
     * READ_PHONE_STATE is not granted, because loadAvailableSims then never replaces it.
     */
    private List<SubscriptionInfo> availableSims = new ArrayList<>();
    /**
     * Index into availableSims of the SIM used for sending; toggleSim keeps it in range by
     * wrapping around.
     */
    private int currentSimIndex = 0;
    private static final int PICK_CONTACT_REQUEST = 1;

    /**
     * Set only by the sent-status receiver and read when the countdown finishes; startSmsProcess
     * clears it before each send.
     */
    private boolean isSmsSentSuccess = false;
    /**
     * True from the start of a send until the countdown finishes or the send throws; while it is
     * true, handleBackAction refuses to leave the screen.
     */
    private boolean isProcessing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compose);

        // Views must be bound first, because the SIM, suggestion and listener setup below all
        // write to them.
        initViews();
        loadAvailableSims();
        setupContactSuggestions();
        setupBackPressLogic();

        cardSelectedSim.setOnClickListener(v -> toggleSim());
        btnSend.setOnClickListener(v -> startSmsProcess());
        findViewById(R.id.btn_back).setOnClickListener(v -> handleBackAction());
        findViewById(R.id.btn_pick_contact).setOnClickListener(v -> pickContact());
    }

    private void initViews() {
        etRecipient = findViewById(R.id.et_recipient);
        etMessage = findViewById(R.id.et_message_body);
        btnSend = findViewById(R.id.btn_send_sms);
        cardSelectedSim = findViewById(R.id.card_selected_sim);
        tvActiveSimName = findViewById(R.id.tv_active_sim_name);
        tvActiveSimOp = findViewById(R.id.tv_active_sim_operator);
        tvStatusLabel = findViewById(R.id.tv_status_label);
        tvCountdown = findViewById(R.id.tv_countdown);
        timerLayout = findViewById(R.id.timer_layout);
    }

    /**
     * Without READ_PHONE_STATE the SIM labels keep their layout text, and a later send fails at
     * availableSims.get, which the catch in startSmsProcess turns into an error toast.
     */
    private void loadAvailableSims() {
        SubscriptionManager sm = (SubscriptionManager) getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            availableSims = sm.getActiveSubscriptionInfoList();
            updateSimUI();
        }
    }

    private void toggleSim() {
        if (availableSims == null || availableSims.size() <= 1) {
            Toast.makeText(this, "No other active SIM found", Toast.LENGTH_SHORT).show();
            return;
        }
        // Cycles through the list: with two SIMs, index 0 goes to 1 and index 1 wraps back to 0.
        currentSimIndex = (currentSimIndex + 1) % availableSims.size();
        updateSimUI();
    }

    private void updateSimUI() {
        if (availableSims == null || availableSims.isEmpty()) {
            tvActiveSimOp.setText("No SIM Detected");
            return;
        }
        SubscriptionInfo activeSim = availableSims.get(currentSimIndex);
        // getSimSlotIndex is zero-based, so the first slot is shown as "SIM 1".
        tvActiveSimName.setText("SIM " + (activeSim.getSimSlotIndex() + 1));
        tvActiveSimOp.setText(activeSim.getDisplayName());
    }

    private void startSmsProcess() {
        // extractNumber keeps only digits and '+', so a recipient with none of these yields an
        // empty number and is rejected below.
        String number = extractNumber(etRecipient.getText().toString().trim());
        String msg = etMessage.getText().toString().trim();

        if (number.isEmpty() || msg.isEmpty()) {
            Toast.makeText(this, "Enter recipient and message", Toast.LENGTH_SHORT).show();
            return;
        }

        isProcessing = true;
        isSmsSentSuccess = false;

        // Locking the button and SIM card stops a second send or a SIM switch while this one is
        // pending; resetUI unlocks both.
        btnSend.setEnabled(false);
        cardSelectedSim.setEnabled(false);
        timerLayout.setVisibility(View.VISIBLE);
        tvStatusLabel.setVisibility(View.GONE);

        // Declared outside the try so the catch can unregister it when the send throws after
        // registration.
        BroadcastReceiver sentReceiver = null;
        try {
            SmsManager smsManager = SmsManager.getSmsManagerForSubscriptionId(availableSims.get(currentSimIndex).getSubscriptionId());
            // Uses a fixed action and request code, so each send gets the same PendingIntent, and
            // the receiver registered next matches that action.
            PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent("SMS_SENT").setPackage(getPackageName()), PendingIntent.FLAG_IMMUTABLE);

            // The receiver is registered before the send, so the sent-status broadcast always has
            // a listener. It removes itself after the first result, whether that result is success
            // or failure, and the catch below removes it when the send throws. The setPackage call
            // and RECEIVER_NOT_EXPORTED together keep "SMS_SENT" inside this app.
            registerReceiver(sentReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Any result other than RESULT_OK leaves isSmsSentSuccess false, so the
                    // countdown reports failure when it ends.
                    if (getResultCode() == Activity.RESULT_OK) {
                        isSmsSentSuccess = true;
                        // The sent-folder copy is written only after the radio confirms the send,
                        // using the trimmed number and text taken from the form.
                        saveSmsToSentFolder(number, msg);
                    }
                    unregisterReceiver(this);
                }
            }, new IntentFilter("SMS_SENT"), Context.RECEIVER_NOT_EXPORTED);

            // Text longer than one SMS goes in parts. Only the last part carries sentPI, so its
            // result is the one the receiver hears.
            ArrayList<String> parts = smsManager.divideMessage(msg);
            // Fills every slot but the last with null: three parts give [null, null, sentPI].
            ArrayList<PendingIntent> sentIntents = new ArrayList<>(Collections.nCopies(parts.size() - 1, null));
            sentIntents.add(sentPI);
            // No delivery intents are passed, so only the sent result is tracked.
            smsManager.sendMultipartTextMessage(number, null, parts, sentIntents, null);
        } catch (Exception e) {
            if (sentReceiver != null) unregisterReceiver(sentReceiver);
            // No countdown was started on this path, so isProcessing must be cleared here for back
            // navigation to work again.
            isProcessing = false;
            resetUI("Error: " + e.getMessage());
            return;
        }

        // Persistent 7-Second Timer
        new CountDownTimer(7000, 1000) {
            @Override
            public void onTick(long l) {
                // l is the remaining time in milliseconds; integer division floors it, so 6,999 ms
                // shows as "6s".
                tvCountdown.setText("Ume verifying in " + (l / 1000) + "s");
            }
            @Override
            public void onFinish() {
                // The outcome is judged only when the timer ends; a RESULT_OK that arrives after
                // seven seconds still saves the copy but leaves the failure message already shown.
                isProcessing = false;
                if (isSmsSentSuccess) showSentAndGoHome();
                else resetUI("Failed to send. Check balance.");
            }
        }.start();
    }

    /**
     * Restores the form after a failed or aborted send; the recipient and message stay in the
     * fields for a retry.
     */
    private void resetUI(String message) {
        btnSend.setEnabled(true);
        cardSelectedSim.setEnabled(true);
        timerLayout.setVisibility(View.GONE);
        tvStatusLabel.setVisibility(View.VISIBLE);
        tvStatusLabel.setText("Tap to switch SIM");
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void showSentAndGoHome() {
        Toast.makeText(this, "Message Sent Successfully!", Toast.LENGTH_SHORT).show();
        // The 300 ms delay lets the toast appear before this screen finishes; CLEAR_TOP removes
        // any activities that sit above an existing HomeActivity in the task.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }, 300);
    }
    
    private void setupBackPressLogic() {
        // Routing the system back gesture through handleBackAction gives it the same sending guard
        // and discard prompt as the on-screen back button.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBackAction();
            }
        });
    }

    private void handleBackAction() {
        if (isProcessing) {
            Toast.makeText(this, "Sending in progress...", Toast.LENGTH_SHORT).show();
            return;
        }
        // The text is checked untrimmed, so whitespace alone counts as content and brings up the
        // discard dialog.
        String r = etRecipient.getText().toString();
        String m = etMessage.getText().toString();
        if (r.isEmpty() && m.isEmpty()) {
            finish();
        } else {
            showDiscardDialog();
        }
    }

    private void showDiscardDialog() {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_discard, null);
        AlertDialog d = new AlertDialog.Builder(this).setView(v).create();
        v.findViewById(R.id.btn_discard).setOnClickListener(view -> { d.dismiss(); finish(); });
        v.findViewById(R.id.btn_keep_writing).setOnClickListener(view -> d.dismiss());
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            d.show();
            // The dialog takes 90% of the screen width: on a 1080-pixel-wide display it is 972
            // pixels wide.
            int width = (int)(getResources().getDisplayMetrics().widthPixels * 0.90);
            d.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Inserts a sent-type row stamped with the current time; any exception is only logged, so a
     * missing copy never changes the send result.
     */
    private void saveSmsToSentFolder(String number, String body) {
        try {
            ContentValues values = new ContentValues();
            values.put(Telephony.Sms.ADDRESS, number);
            values.put(Telephony.Sms.BODY, body);
            values.put(Telephony.Sms.DATE, System.currentTimeMillis());
            values.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_SENT);
            getContentResolver().insert(Uri.parse("content://sms/sent"), values);
        } catch (Exception e) {
            Log.e("SMS_SAVE", e.getMessage());
        }
    }

    /**
     * The picked phone row comes back in onActivityResult under PICK_CONTACT_REQUEST.
     */
    private void pickContact() { startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), PICK_CONTACT_REQUEST); }

    /**
     * Reads all phone rows once, when the screen is created, into "Name <number>" strings. A
     * contact with several numbers appears once per number, and a failed query leaves the field
     * with no suggestions.
     */
    private void setupContactSuggestions() {
        List<String> contacts = new ArrayList<>();
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
        
        try (Cursor cursor = getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    contacts.add(cursor.getString(0) + " <" + cursor.getString(1) + ">");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        etRecipient.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, contacts));
    }

    private String extractNumber(String input) {
        // Takes the text between the first '<' and the first '>', as the suggestion strings
        // produce, then keeps only digits and '+'. For example, "Name <+1 555 0100>" becomes
        // "+15550100".
        if (input.contains("<") && input.contains(">")) return input.substring(input.indexOf("<")+1, input.indexOf(">")).replaceAll("[^0-9+]", "");
        return input.replaceAll("[^0-9+]", "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picked URI points at a single phone row, so only its NUMBER is read and placed in
        // the field as-is; startSmsProcess strips it later.
        if (requestCode == PICK_CONTACT_REQUEST && resultCode == RESULT_OK && data != null) {
            Uri u = data.getData(); String[] p = {ContactsContract.CommonDataKinds.Phone.NUMBER};
            try (Cursor c = getContentResolver().query(u, p, null, null, null)) {
                if(c != null && c.moveToFirst()) etRecipient.setText(c.getString(0));
            }
        }
    }
}
