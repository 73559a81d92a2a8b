/*
 * The start: plays Adobe AIR's part for one extension, since AIR itself is served by no registry.
 * Robolectric plays the device. Run as
 *   mvn -q test -Dtest=AirHost -Dextension=<MyExtension class> -Dscript=<file>
 * The script holds one JSON array a line (blank and # lines skipped). ["cmd", a1, ...] calls the
 * function "command" with FREObjects made from the elements (string, int, double, boolean, array of
 * strings). Three host lines do the device's part: ["@result", resultCode, {extras}] answers the
 * activity started for result, ["@state", "RESUMED"] passes an activity state, ["@click"] presses
 * the positive button of the newest AlertDialog.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;

import com.adobe.air.AndroidActivityWrapper;
import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AirHost {

    ActivityController<Activity> controller;
    Activity activity;
    FREExtension extension;
    FREContext context;
    FREFunction function;

    /** Builds the device's activity, with a signing certificate, and loads the extension as AIR does. */
    static AirHost load(String extensionClass) throws Exception {
        AirHost air = new AirHost();
        // setup() takes the activity through create, start and resume, so it is already resumed
        // when the extension loads.
        air.controller = Robolectric.buildActivity(Activity.class).setup();
        air.activity = air.controller.get();
        // The package gets one signing certificate so that code reading the package's signatures
        // has one to hash, as the hash key test does.
        shadowOf(air.activity.getPackageManager()).getInternalMutablePackageInfo(air.activity.getPackageName())
                .signatures = new Signature[]{new Signature("AirHost signing certificate".getBytes())};
        // Set before the extension is constructed, so the activity is reachable through the
        // wrapper from the first call on.
        AndroidActivityWrapper.GetAndroidActivityWrapper().setActivity(air.activity);

        // The extension class needs a no-argument constructor.
        air.extension = (FREExtension) Class.forName(extensionClass).getDeclaredConstructor().newInstance();
        air.extension.initialize();
        air.context = air.extension.createContext("");
        // Null if the context exports no "command"; every non-host line would then fail with a
        // NullPointerException.
        air.function = air.context.getFunctions().get("command");
        return air;
    }

    /** Runs one script line given as its elements, then lets the main looper run. */
    FREObject call(Object... line) throws Exception {
        // Arrays.asList keeps each element's Java type, so an Integer here reaches toAir as an
        // int.
        return run(new JSONArray(Arrays.asList(line)));
    }

    FREObject run(JSONArray line) throws Exception {
        FREObject result = null;
        // Only the three host lines are handled here; any other first element is a command name.
        switch (line.getString(0)) {
            case "@result": {
                Intent data = new Intent();
                JSONObject extras = line.optJSONObject(2);
                // Extras are optional. A missing element 2 or one that isn't an object gives an
                // Intent with no extras, and each value is read as a string.
                for (Iterator<String> keys = extras == null ? null : extras.keys(); keys != null && keys.hasNext(); ) {
                    String key = keys.next();
                    data.putExtra(key, extras.getString(key));
                }
                // Takes the oldest pending start-for-result off the queue, so each @result answers
                // one start; with none pending this throws.
                int requestCode = shadowOf(activity).getNextStartedActivityForResult().requestCode;
                AndroidActivityWrapper.GetAndroidActivityWrapper().onActivityResult(requestCode, line.getInt(1), data);
                break;
            }
            case "@state": {
                AndroidActivityWrapper.ActivityState state = AndroidActivityWrapper.ActivityState.valueOf(line.getString(1));
                // A real pause and resume of the activity, so the activity's own callbacks run as
                // well as the wrapper's state change.
                if (state == AndroidActivityWrapper.ActivityState.RESUMED) controller.pause().resume();
                AndroidActivityWrapper.GetAndroidActivityWrapper().onActivityStateChanged(state);
                break;
            }
            case "@click":
                // Throws if no AlertDialog has been shown yet.
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                break;
            default: {
                // The command name goes along as args[0], so the extension's own arguments start
                // at index 1.
                FREObject[] args = new FREObject[line.length()];
                for (int i = 0; i < args.length; i++) args[i] = toAir(line.get(i));
                result = function.call(context, args);
            }
        }
        // Runs what the call posted to the main looper, so its callbacks and events are in before
        // events() is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Host lines always answer null.
        return result;
    }

    /** The status events dispatched since the last time, each {code, level}. */
    List<String[]> events() {
        // Copied before clearing; the caller's list would otherwise be emptied with the context's.
        List<String[]> events = new ArrayList<>(context.events);
        context.events.clear();
        return events;
    }

    private static FREObject toAir(Object value) throws Exception {
        // Order matters: Boolean first, then Integer, so whole numbers go as int and any other
        // Number, such as 2.5 or a Long, goes as a double.
        if (value instanceof Boolean) return FREObject.newObject((Boolean) value);
        if (value instanceof Integer) return FREObject.newObject((Integer) value);
        if (value instanceof Number) return FREObject.newObject(((Number) value).doubleValue());
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            FREArray air = FREArray.newArray(array.length());
            // Each element is read with getString and passed as a string.
            for (int i = 0; i < array.length(); i++) air.setObjectAt(i, FREObject.newObject(array.getString(i)));
            return air;
        }
        // Anything else is cast to String, so JSONObject.NULL or a nested object throws a
        // ClassCastException.
        return FREObject.newObject((String) value);
    }

    /**
     * Printed as JSON: "null", a quoted string, or else a boolean or an int, tried in that order.
     */
    private static String fromAir(FREObject value) throws Exception {
        if (value == null) return "null";
        try {
            return JSONObject.quote(value.getAsString());
        } catch (FRETypeMismatchException notString) {
            // an answer is a string, a boolean or an int
        }
        try {
            return String.valueOf(value.getAsBool());
        } catch (FRETypeMismatchException notBoolean) {
            return String.valueOf(value.getAsInt());
        }
    }

    @Test
    public void run() throws Exception {
        AirHost air = load(System.getProperty("extension"));
        // Logcat goes to stdout so traces interleave with the "> " and "< " lines.
        ShadowLog.stream = System.out;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            System.out.println("< " + fromAir(air.run(new JSONArray(line))));
            for (String[] event : air.events()) System.out.println("event " + event[0] + " " + event[1]);
        }
        // Only reached when every line ran; a failing line skips dispose.
        air.extension.dispose();
    }
}
