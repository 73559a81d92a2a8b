/*
 * Tests what the extensions have in common, each loaded through AirHost. The Firebase collection
 * extension offers only "command", and disposing an extension clears its static context.
 * Unregistered extensions show one demo dialog per app that names the extension, kept through a
 * static flag that the tests reset by reflection. A command's trace reaches Logcat under the
 * extension's name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.ixranex.onesignal.ExConsts;
import com.zalvolio.dependency.overrideAir.MyExtension;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;

public class ExtensionsTest extends AirCase {

    /**
     * The name the Facebook extension reports for itself: the tests expect it both as the Logcat
     * tag and inside the demo dialog's message.
     */
    private static final String FACEBOOK = "com.zalvolio.air.extensions.facebook";

    @Test
    public void eachExtensionLoadsAndItsCommandAnswers() throws Exception {
        air = AirHost.load("com.zalvolio.dependency.firebase.database.collection.MyExtension");
        // Copying the key set into a list checks that "command" is the only function the context
        // offers.
        assertEquals(List.of("command"), List.copyOf(air.context.getFunctions().keySet()));
        assertNull(call("anything"));

        air = AirHost.load("com.ixranex.fb.MyExtension");
        assertTrue(bool("AccessToken_isTokenExpired", ""));

        air = AirHost.load("com.ixranex.onesignal.MyExtension");
        call("setRequiresUserPrivacyConsent", false);
        assertFalse(bool("getRequiresUserPrivacyConsent"));
        // Disposing the extension must leave its static context null, which the test reads from
        // the field directly.
        air.extension.dispose();
        assertNull(com.ixranex.onesignal.MyExtension.AS3_CONTEXT);
    }

    @Test
    public void demoDialogNamesTheExtensionAndAnAppSeesOne() throws Exception {
        forgetDemoExtensions();
        air = AirHost.load("com.ixranex.fb.MyExtension");
        call("isTestVersion");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("DEMO ANE!", shadowOf(dialog).getTitle());
        assertEquals("The library '" + FACEBOOK + "' is not registered!", shadowOf(dialog).getMessage());
        assertFalse(shadowOf(dialog).isCancelable());
        // Pressing the positive button has to close the dialog.
        call("@click");
        assertFalse(dialog.isShowing());

        air = AirHost.load("com.ixranex.onesignal.MyExtension");
        call("isTestVersion");
        // The flag was set by the first extension, so the second one shows no dialog of its own
        // and the newest dialog is still the first.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

        // With the flag cleared, the OneSignal extension shows its own dialog, whose message
        // carries its name.
        forgetDemoExtensions();
        call("isTestVersion");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(ExConsts.ANE_NAME));
    }

    /** Which extensions were found unregistered is kept for the app's life, and one test run is one app. */
    private static void forgetDemoExtensions() throws Exception {
        // demoAneFound is private and static, so it is reached by reflection and set with a null
        // instance.
        Field found = MyExtension.class.getDeclaredField("demoAneFound");
        found.setAccessible(true);
        found.setBoolean(null, false);
    }

    @Test
    public void tracesReachLogcatUnderTheExtensionsName() throws Exception {
        air = AirHost.load("com.ixranex.fb.MyExtension");
        call("getHashKey");
        // Each command is traced as "AirCommand: " followed by the command name, and for this test
        // it is the first log under the extension's tag.
        assertEquals("AirCommand: getHashKey", ShadowLog.getLogsForTag(FACEBOOK).get(0).msg);

        // A null message is written as the text null rather than rejected.
        MyExtension.toTrace(ExConsts.ANE_NAME, "AirCommand", null);
        assertEquals("AirCommand: null", ShadowLog.getLogsForTag(ExConsts.ANE_NAME).get(0).msg);
    }
}
