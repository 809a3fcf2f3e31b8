/*
 * Drives SetupActivity's "Get Started" button through the permission prompt and the SMS role
 * request, answering both by hand through Robolectric shadows. A click asks only for the
 * permissions not yet held. Once they are all granted, the activity asks for the SMS role, and a
 * granted role starts HomeActivity and finishes the screen. A refusal at either step shows a toast
 * and keeps the user on the screen.
 */
package evmedor.ume;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

/** "Get Started" asks for what is missing, then for the SMS role. */
@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    private static final String[] ALL = {Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS,
            Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS};
    private final Application app = RuntimeEnvironment.getApplication();
    private SetupActivity setup;

    @Before
    public void setUp() {
        // Makes the SMS role available in the shadowed RoleManager before the activity is built.
        shadowOf(app.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_SMS);
        setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
    }

    /**
     * Clicks "Get Started" and answers the permission prompt, if one comes, with the given result,
     * or with the first result for the first permission and the second for the rest.
     */
    private void getStarted(int answer, int... rest) {
        setup.findViewById(R.id.btn_get_started).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(setup).getLastRequestedPermission();
        if (request != null) {
            // Taking the prompt off the queue of started activities leaves the role request, if
            // there is one, as the next activity the tests read.
            shadowOf(setup).getNextStartedActivityForResult(); // the phone's permission prompt
            int[] results = new int[request.requestedPermissions.length];
            // Example: four permissions answered with getStarted(GRANTED, DENIED) give GRANTED,
            // DENIED, DENIED, DENIED; with no rest, all four get answer.
            java.util.Arrays.fill(results, rest.length > 0 ? rest[0] : answer);
            results[0] = answer;
            // Granting in the app as well lets the activity's own permission checks see them as
            // held; a partial answer grants nothing.
            if (answer == PackageManager.PERMISSION_GRANTED && rest.length == 0) shadowOf(app).grantPermissions(request.requestedPermissions);
            setup.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
    }

    @Test
    public void asksForMissingPermissionsThenTheRoleAndGoesHome() {
        // With contacts already held, the request must list only the three SMS permissions, in
        // this order.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        getStarted(PackageManager.PERMISSION_GRANTED);
        assertArrayEquals(new String[]{Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS},
                shadowOf(setup).getLastRequestedPermission().requestedPermissions);

        ShadowActivity.IntentForResult role = shadowOf(setup).getNextStartedActivityForResult();
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, role.intent.getAction());
        // Accepting the role request starts HomeActivity and finishes the setup screen.
        shadowOf(setup).receiveResult(role.intent, Activity.RESULT_OK, null);
        assertEquals(HomeActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        assertTrue(setup.isFinishing());
    }

    @Test
    public void refusalsKeepTheUserHereWithAToast() {
        getStarted(PackageManager.PERMISSION_DENIED);
        assertEquals("Permissions are mandatory to proceed.", ShadowToast.getTextOfLatestToast());
        // Null here means no role request followed, since the prompt was already taken off the
        // queue.
        assertEquals(null, shadowOf(setup).getNextStartedActivityForResult());
        ShadowToast.reset();
        // Granting the first permission but denying the rest still stops at the toast.
        getStarted(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        assertEquals("Permissions are mandatory to proceed.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(setup).getNextStartedActivityForResult());

        getStarted(PackageManager.PERMISSION_GRANTED);
        ShadowActivity.IntentForResult role = shadowOf(setup).getNextStartedActivityForResult();
        // Declining the role keeps the activity open with its own toast.
        shadowOf(setup).receiveResult(role.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Please set Ume as default to continue.", ShadowToast.getTextOfLatestToast());
        assertFalse(setup.isFinishing());
    }

    @Test
    public void withEverythingHeldGoesStraightHome() {
        shadowOf(app).grantPermissions(ALL);
        // Being the default SMS app as well as holding every permission skips both the prompt and
        // the role request.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        getStarted(PackageManager.PERMISSION_GRANTED);
        assertEquals(null, shadowOf(setup).getLastRequestedPermission());
        assertEquals(HomeActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
    }
}
