package media;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.adobe.air.AndroidActivityWrapper;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import device.Device;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The AIR host's part for one extension in a Robolectric test: an activity with the device's parts, the extension's
 * context and functions, and the status events it sends ("code level").
 */
public final class AirSession {

    public final Activity activity;
    public final FREContext context;
    public final List<String> events = new ArrayList<>();
    private final BlockingQueue<String> arriving = new LinkedBlockingQueue<>();
    private final Map<String, FREFunction> functions;

    public AirSession(FREExtension extension) {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AndroidActivityWrapper.GetAndroidActivityWrapper().setActivity(activity);
        Device.setUp(activity);
        FREContext.setStatusListener((ctx, code, level) -> arriving.add(code + " " + level));
        extension.initialize();
        context = extension.createContext("");
        functions = context.getFunctions();
    }

    public FREObject call(String name, FREObject... args) {
        FREObject result = functions.get(name).call(context, args);
        shadowOf(Looper.getMainLooper()).idle();
        arriving.drainTo(events);
        return result;
    }

    /** An object with the given properties: name, value, name, value... */
    public static FREObject object(Object... properties) throws Exception {
        FREObject object = new FREObject("Object", null);
        for (int i = 0; i < properties.length; i += 2) {
            Object value = properties[i + 1];
            object.setProperty((String) properties[i], value instanceof FREObject ? (FREObject) value
                    : value instanceof String ? FREObject.newObject((String) value)
                    : value instanceof Boolean ? FREObject.newObject((Boolean) value)
                    : value instanceof Integer ? FREObject.newObject((Integer) value)
                    : FREObject.newObject(((Number) value).doubleValue()));
        }
        return object;
    }

    /** Lets the main looper run for that long, in step with real time, taking the events that arrive. */
    public void waitFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            poll();
        }
    }

    private void poll() throws InterruptedException {
        String event = arriving.poll(10, TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        if (event != null) {
            events.add(event);
        }
        arriving.drainTo(events);
    }

    /** Waits until the event has come, at most 20 s. */
    public void await(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!events.contains(event)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no event " + event + " in " + events);
            }
            poll();
        }
    }

    public int count(String event) {
        int count = 0;
        for (String e : events) {
            count += e.equals(event) ? 1 : 0;
        }
        return count;
    }
}
