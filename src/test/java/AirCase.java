import com.adobe.fre.FREObject;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Shared by the tests: an extension loaded through AirHost, and the status events it sends. */
@RunWith(RobolectricTestRunner.class)
abstract class AirCase {

    AirHost air;
    /**
     * Events drained from the host are kept here, so event and count each take theirs and leave
     * the others unread.
     */
    private final List<String[]> pending = new ArrayList<>();

    FREObject call(Object... line) throws Exception {
        return air.call(line);
    }

    String string(Object... line) throws Exception {
        // Host lines answer null, so this and the two helpers below throw a NullPointerException
        // for them.
        return call(line).getAsString();
    }

    boolean bool(Object... line) throws Exception {
        return call(line).getAsBool();
    }

    int integer(Object... line) throws Exception {
        return call(line).getAsInt();
    }

    /** The level of the newest event with this code not read yet, or null; all with the code count as read. */
    String event(String code) {
        pending.addAll(air.events());
        String level = null;
        // Loops over a copy because removing from pending inside the loop would throw
        // ConcurrentModificationException.
        for (String[] event : new ArrayList<>(pending)) {
            if (event[0].equals(code)) {
                // A later match overwrites the level. Pending [a:x, b:y, a:z] gives z for "a" and
                // leaves [b:y].
                level = event[1];
                pending.remove(event);
            }
        }
        return level;
    }

    /** How many events with this code are not read yet; all of them count as read. */
    int count(String code) {
        pending.addAll(air.events());
        int unread = pending.size();
        pending.removeIf(event -> event[0].equals(code));
        // Size before minus size after. Five pending with two matches gives 5 - 3 = 2.
        return unread - pending.size();
    }

    JSONObject json(String code) throws Exception {
        // Throws when no such event is pending; use it only where one is expected.
        return new JSONObject(event(code));
    }
}
