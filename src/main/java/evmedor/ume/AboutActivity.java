/*
 * Reads this app's versionName from the package manager and shows it on the about screen, or shows
 * a fixed fallback text when the package manager has no entry for the package.
 */
package evmedor.ume;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the app's version name from the package manager.
 */
public class AboutActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView version = findViewById(R.id.tv_app_version);
        try {
            version.setText("Version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // Reached only when the package manager cannot resolve the app's own package name.
            version.setText("Version unknown");
        }
    }
}
