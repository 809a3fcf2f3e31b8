/*
 * Launches the app as the launcher would, from the package manager's launch intent, lets the first
 * activity's splash delay pass and reports which activity it started next. The tests expect Home
 * only when the app is the default SMS package and holds READ_SMS, RECEIVE_SMS and READ_CONTACTS.
 * Each test then drops one of those and expects Setup.
 */
package evmedor.ume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;

import java.time.Duration;

/**
 * The start: Ume is started from its manifest's launcher entry, the splash runs out and the screen
 * it lands on is started and printed.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Phone.install();
    }

    @Test
    public void freshInstallLandsOnSetup() throws Exception {
        assertEquals(SetupActivity.class, launch());
    }

    @Test
    public void defaultSmsAppWithPermissionsLandsOnHome() throws Exception {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_CONTACTS);
        assertEquals(HomeActivity.class, launch());
    }

    @Test
    public void anyMissingPermissionOrRoleLandsOnSetup() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_CONTACTS);
        // Permissions without the default SMS role stay on setup, as does the role with
        // READ_CONTACTS denied.
        assertEquals(SetupActivity.class, launch());

        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        assertEquals(SetupActivity.class, launch());
    }

    private Class<? extends Activity> launch() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The first activity is not named in the test; it comes from the manifest's launcher
        // entry.
        Class<? extends Activity> first = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(first, launcher).setup().get();
        // Six seconds of looper time has to cover the splash delay, after which the splash must be
        // finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(splash.isFinishing());

        Intent next = shadowOf(splash).getNextStartedActivity();
        Class<? extends Activity> landed = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        // The landed activity is also set up, so an exception in its creation fails the test.
        Robolectric.buildActivity(landed, next).setup();
        System.out.println("Ume started at " + first.getSimpleName() + " and landed on " + landed.getSimpleName());
        return landed;
    }
}
