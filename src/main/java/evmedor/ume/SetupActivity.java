/*
 * Walks the user through setup in two gated steps: the Get Started button asks for whichever SMS
 * and contacts permissions are still missing, and only once all are granted does it ask to become
 * the default SMS app. The permission answer arrives in onRequestPermissionsResult and the role
 * answer in onActivityResult, each keyed by its own request code. A refusal shows a toast and
 * leaves the user here to press the button again. Finding the app already default, or winning the
 * role, opens HomeActivity and closes this screen.
 */
package evmedor.ume;

import android.Manifest;
import android.app.role.RoleManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Premium Setup Screen for Ume SMS Manager.
 * Handles SMS, Contact, and Default App permissions.
 */
public class SetupActivity extends AppCompatActivity {

    /**
     * Request codes that route the two asynchronous answers; they must stay distinct so each
     * callback ignores the other's result.
     */
    private static final int PERMISSION_CODE = 201;
    private static final int ROLE_CODE = 202;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);

        MaterialButton getStartedBtn = findViewById(R.id.btn_get_started);
        getStartedBtn.setOnClickListener(v -> checkAndRequestPermissions());
    }

    /**
     * Requests only the permissions not yet held, so a second press after a partial grant asks
     * just for the rest; with all four held it skips straight to the role check.
     */
    private void checkAndRequestPermissions() {
        String[] permissions = {
                Manifest.permission.READ_SMS,
                Manifest.permission.RECEIVE_SMS,
                Manifest.permission.SEND_SMS,
                Manifest.permission.READ_CONTACTS
        };

        List<String> toRequest = new ArrayList<>();
        for (String p : permissions) {
            if (ActivityCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                toRequest.add(p);
            }
        }

        if (!toRequest.isEmpty()) {
            ActivityCompat.requestPermissions(this, toRequest.toArray(new String[0]), PERMISSION_CODE);
        } else {
            checkDefaultSmsRole();
        }
    }

    private void checkDefaultSmsRole() {
        String defaultApp = Telephony.Sms.getDefaultSmsPackage(this);
        if (defaultApp != null && defaultApp.equals(getPackageName())) {
            goToHome();
        } else {
            // Android 10 and later grant the default SMS app through RoleManager; earlier releases
            // use the Telephony change-default dialog, which needs this package name as an extra.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                RoleManager roleManager = getSystemService(RoleManager.class);
                // If the role service is missing or the SMS role is unavailable, no dialog opens
                // and the user stays on this screen.
                if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) {
                    Intent intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS);
                    startActivityForResult(intent, ROLE_CODE);
                }
            } else {
                Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
                startActivityForResult(intent, ROLE_CODE);
            }
        }
    }

    private void goToHome() {
        startActivity(new Intent(this, HomeActivity.class));
        // Finishing keeps setup off the back stack, so Back from home does not return here.
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, as when the request is interrupted, counts as refused, and so
        // does any one permission refused.
        if (requestCode == PERMISSION_CODE) {
            // For example, results {granted, denied} leave allGranted false after the loop, so the
            // toast appears instead of the role request.
            boolean allGranted = grantResults.length > 0;
            for (int result : grantResults) allGranted &= result == PackageManager.PERMISSION_GRANTED;
            if (allGranted) {
                checkDefaultSmsRole();
            } else {
                Toast.makeText(this, "Permissions are mandatory to proceed.", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, including the user backing out of the system dialog,
        // counts as a refusal.
        if (requestCode == ROLE_CODE) {
            if (resultCode == RESULT_OK) {
                goToHome();
            } else {
                Toast.makeText(this, "Please set Ume as default to continue.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
