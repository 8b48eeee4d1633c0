/*
 * Checks that the package declares exactly one MAIN/LAUNCHER activity and that it is SignIn. It
 * finds that activity through the package manager, starts it with the same launch intent, and
 * checks that the sign-in button is on screen.
 */
package telbetec.cloudvault;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Starts the app as its host does: the manifest's launcher activity, against the service stand-in. */
public class AppStartTest extends VaultTest {

    @Test
    public void launcherOpensSignIn() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        // This requires exactly one match, so a second launcher entry fails the test here, before
        // the class is even compared.
        assertEquals(1, found.size());
        Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        assertEquals(SignIn.class, launcher);
        // setup() runs the create, start and resume steps, so the button's visibility reflects a
        // fully shown screen.
        Activity shown = Robolectric.buildActivity(launcher, launch).setup().get();
        assertTrue(shown.findViewById(R.id.btn_SignIn).isShown());
    }
}
