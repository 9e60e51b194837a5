import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.adobe.air.AndroidActivityWrapper;
import com.adobe.fre.FREArray;
import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import device.Device;
import device.DeviceMediaCodec;
import device.DeviceSurfaceView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Does the AIR host's part for one extension, under Robolectric: it loads the extension class named by the first
 * argument, registers the device's codecs, cameras and microphone (stubs/device), creates its context and runs the other arguments as steps. A step is "name" or "name:JSON" (a call of
 * the function with the comma-separated JSON values as arguments; "#bytes" is an empty byte array), "wait:MS",
 * "pause" or "resume".
 * It prints every return value and every status event.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceSurfaceView.class, DeviceMediaCodec.class})
public class AirHost {

    private static final String STEPS = "airhost.steps";

    public static void main(String[] args) {
        System.setProperty(STEPS, String.join("\u0001", args));
        Result result = new JUnitCore().run(AirHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("failed: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String[] args = System.getProperty(STEPS).split("\u0001");
        FREContext.setStatusListener((context, code, level) -> System.out.println("event " + code + " " + level));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AndroidActivityWrapper wrapper = AndroidActivityWrapper.GetAndroidActivityWrapper();
        wrapper.setActivity(activity);
        Device.setUp(activity);

        FREExtension extension = (FREExtension) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        extension.initialize();
        FREContext context = extension.createContext("");
        Map<String, FREFunction> functions = context.getFunctions();

        for (int i = 1; i < args.length; i++) {
            String[] step = args[i].split(":", 2);
            String value = step.length > 1 ? step[1] : "";
            switch (step[0]) {
                case "wait":
                    waitFor(Long.parseLong(value));
                    break;
                case "pause":
                    wrapper.onStateChanged(AndroidActivityWrapper.ActivityState.PAUSED);
                    break;
                case "resume":
                    wrapper.onStateChanged(AndroidActivityWrapper.ActivityState.RESUMED);
                    break;
                default:
                    call(context, functions, step[0], value);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        context.dispose();
        extension.dispose();
    }

    private static void call(FREContext context, Map<String, FREFunction> functions, String name, String json)
            throws Exception {
        FREFunction function = functions.get(name);
        if (function == null) {
            throw new IllegalArgumentException("no function " + name);
        }
        JSONArray values = new JSONArray("[" + json + "]");
        FREObject[] arguments = new FREObject[values.length()];
        List<FREByteArray> byteArrays = new ArrayList<>();
        for (int i = 0; i < arguments.length; i++) {
            arguments[i] = toFREObject(values.get(i), byteArrays);
        }
        System.out.println(name + " -> " + function.call(context, arguments));
        for (FREByteArray bytes : byteArrays) {
            System.out.println("#bytes length " + bytes.getLength());
        }
    }

    private static FREObject toFREObject(Object value, List<FREByteArray> byteArrays) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            FREObject object = new FREObject("Object", null);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                object.setProperty(key, toFREObject(json.get(key), byteArrays));
            }
            return object;
        }
        if (value instanceof JSONArray) {
            JSONArray json = (JSONArray) value;
            FREArray array = FREArray.newArray(json.length());
            for (int i = 0; i < json.length(); i++) {
                array.setObjectAt(i, toFREObject(json.get(i), byteArrays));
            }
            return array;
        }
        if ("#bytes".equals(value)) {
            FREByteArray bytes = FREByteArray.newByteArray();
            byteArrays.add(bytes);
            return bytes;
        }
        if (value instanceof String) {
            return FREObject.newObject((String) value);
        }
        if (value instanceof Boolean) {
            return FREObject.newObject((Boolean) value);
        }
        if (value instanceof Integer) {
            return FREObject.newObject((Integer) value);
        }
        if (value instanceof Number) {
            return FREObject.newObject(((Number) value).doubleValue());
        }
        return null;
    }

    /** Lets the main looper run for that long, in step with the real time that other threads run in. */
    private static void waitFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
