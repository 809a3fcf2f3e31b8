/*
 * Shows an animated intro for about five seconds and then routes the user. Branding and footer
 * slide up and fade in, taglines cycle through a chained fade-in, hold and fade-out, and a handler
 * task at 5000 ms fades and slightly enlarges the whole content before decideNextActivity picks
 * the next screen. That choice reads permissions and the default SMS package only at that moment,
 * so changes made while the splash runs are seen. The main-thread handler carries the tagline
 * holds and the exit, and onDestroy clears it.
 */
package evmedor.ume;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

/**
 * Premium SplashActivity for Ume.
 * Plays an intro animation and decides next navigation destination:
 * - Takes to Home if Ume is already default SMS app and permissions are granted
 * - Takes to Setup Screen if permissions/default role is needed
 */
public class SplashActivity extends AppCompatActivity {

    private View rootLayout;
    private TextView taglineTextView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    
    /**
     * A cubic Bézier curve with control points (0.4, 0) and (0.2, 1), shared by every animation
     * here, so motion starts gently and settles slowly.
     */
    private final Interpolator premiumCurve = new PathInterpolator(0.4f, 0.0f, 0.2f, 1.0f);

    private final String[] taglines = {
            "Connecting via SIM",
            "Smart SMS Manager",
            "Reliable & Secure",
            "Powered by Acmeware"
    };
    /**
     * Advanced only after a tagline has fully faded out; reaching the array length ends the cycle.
     */
    private int currentTaglineIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        rootLayout = findViewById(android.R.id.content);
        taglineTextView = findViewById(R.id.animated_tagline);
        View brandingView = findViewById(R.id.branding_container);
        View footerView = findViewById(R.id.footer_layout);

        // --- 1. INITIAL STATES ---
        brandingView.setAlpha(0f);
        brandingView.setTranslationY(60f);
        footerView.setAlpha(0f);
        footerView.setTranslationY(30f);

        // --- 2. ENTRANCE ANIMATIONS ---
        brandingView.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(1200)
                .setInterpolator(premiumCurve)
                .start();

        // The footer starts 800 ms in and ends at 1800 ms, after the branding has finished at 1200
        // ms.
        footerView.animate()
                .alpha(1f)
                .translationY(0f)
                .setStartDelay(800)
                .setDuration(1000)
                .setInterpolator(premiumCurve)
                .start();

        animateTaglines();

        // --- 3. EXIT & NAVIGATION ---
        handler.postDelayed(this::performSmoothExit, 5000);
    }

    private void animateTaglines() {
        // Each tagline takes 900 ms in, 1000 ms held and 700 ms out, 2600 ms in all, so at the
        // 5000 ms exit the second is fading out and the later ones never show.
        if (currentTaglineIndex >= taglines.length) return;

        taglineTextView.setText(taglines[currentTaglineIndex]);
        taglineTextView.setTranslationY(30f);
        taglineTextView.setAlpha(0f);

        taglineTextView.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(900)
                .setInterpolator(premiumCurve)
                .withEndAction(() -> {
                    // The hold is posted to the handler, so removeCallbacksAndMessages in
                    // onDestroy cancels a pending hold.
                    handler.postDelayed(() -> {
                        taglineTextView.animate()
                                .alpha(0f)
                                .translationY(-30f)
                                .setDuration(700)
                                .setInterpolator(premiumCurve)
                                .withEndAction(() -> {
                                    currentTaglineIndex++;
                                    animateTaglines();
                                })
                                .start();
                    }, 1000);
                })
                .start();
    }

    private void performSmoothExit() {
        // The fade runs 800 ms, so the next screen starts about 5800 ms after launch.
        rootLayout.animate()
                .alpha(0f)
                .scaleX(1.05f)
                .scaleY(1.05f)
                .setDuration(800)
                .setInterpolator(premiumCurve)
                .withEndAction(this::decideNextActivity)
                .start();
    }

    /**
     * Checks permissions & default status, then navigates to HomeActivity or SetupActivity.
     */
    private void decideNextActivity() {
        // Three permissions are checked here; any one missing, or another package being default,
        // sends the user to setup.
        boolean hasReadSms = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_SMS) == android.content.pm.PackageManager.PERMISSION_GRANTED;
        boolean hasReceiveSms = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.RECEIVE_SMS) == android.content.pm.PackageManager.PERMISSION_GRANTED;
        boolean hasContacts = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS) == android.content.pm.PackageManager.PERMISSION_GRANTED;

        String defaultApp = Telephony.Sms.getDefaultSmsPackage(this);
        boolean isDefault = defaultApp != null && defaultApp.equals(getPackageName());

        Intent intent;
        if (isDefault && hasReadSms && hasReceiveSms && hasContacts) {
            intent = new Intent(this, HomeActivity.class);
        } else {
            intent = new Intent(this, SetupActivity.class);
            // NEW_TASK with CLEAR_TASK starts setup in a fresh task with nothing behind it; home
            // gets no flags, and finishing the splash alone keeps it off the back stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes pending tagline holds and a not-yet-run exit task when the activity is destroyed
        // early.
        handler.removeCallbacksAndMessages(null);
    }
}
