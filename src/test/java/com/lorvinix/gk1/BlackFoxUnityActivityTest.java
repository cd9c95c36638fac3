/*
 * Tests BlackFoxUnityActivity under Robolectric: launching through the manifest, folding gamepad
 * keys and joystick axes into one listener state, graphics API choice with its Vulkan trial,
 * power, thermal and battery readings, and sharing diagnostics files. Every test starts the
 * activity through launch, and the gamepad tests use listening, which records each reported state
 * as one string in states. The device, key and move helpers attach fake InputDevices to real
 * events through shadows, so the activity sees the device id, its sources and its axis ranges. In
 * the graphics tests a choice made in one activity is read back by later launches.
 */
package com.lorvinix.gk1;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.View;

import androidx.core.content.FileProvider;

import com.lorvinix.gk1.unityqa.R;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlackFoxUnityActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Each listener call appends one line of the form buttons, lx, ly, rx, ry, connected, so the
     * order of entries is the order of reports.
     */
    private final List<String> states = new ArrayList<>();

    /**
     * Launches the app as the device does, through the manifest's launcher entry; the cast fails
     * when another activity comes up.
     */
    private BlackFoxUnityActivity launch(String cmdLine) throws Exception {
        // The launched activity's onCreate passes the "unity" extra through
        // updateUnityCommandLineArguments and stores the answer back, so tests read the final
        // command line from getIntent.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type =
            Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return (BlackFoxUnityActivity) Robolectric.buildActivity(type, launch.putExtra("unity", cmdLine)).setup().get();
    }

    /**
     * Setting the listener reports a state at once, which is why every expected list begins with
     * "0 0.0 0.0 0.0 0.0 false".
     */
    private BlackFoxUnityActivity listening() throws Exception {
        BlackFoxUnityActivity activity = launch(null);
        // Adding 0 turns the -0.0 that a negated centered axis gives into 0.0.
        activity.setGamepadListener((buttons, lx, ly, rx, ry, connected) -> states.add(
            buttons + " " + (lx + 0f) + " " + (ly + 0f) + " " + (rx + 0f) + " " + (ry + 0f) + " " + connected));
        return activity;
    }

    /**
     * Each axis gets a range of -1 to 1 under SOURCE_JOYSTICK with the given flat, and the
     * activity reads that flat when it picks a dead zone.
     */
    private static InputDevice device(int id, int sources, float flat, int... axes) {
        InputDevice.Builder builder = new InputDevice.Builder().setId(id).setSources(sources);
        for (int axis : axes) builder.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, -1f, 1f, flat, 0f, 0f);
        return builder.build();
    }

    private static InputDevice pad(int id, int... axes) {
        return device(id, InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK, 0.05f, axes);
    }

    /**
     * The shadow makes getDevice return this device, so the activity can check its sources and
     * ranges, not only the id.
     */
    private static <T extends InputEvent> T from(InputDevice device, T event) {
        shadowOf(event).setDevice(device);
        return event;
    }

    private static void key(Activity activity, InputDevice device, int action, int code) {
        activity.dispatchKeyEvent(from(device, new KeyEvent(0, 0, action, code, 0, 0, device.getId(), 0)));
    }

    /** Sends joystick motion with the given axis and value pairs. */
    private static void move(Activity activity, InputDevice device, float... axisValues) {
        PointerCoords coords = new PointerCoords();
        // Values come in axis and value pairs, so an odd count reads past the array end; with no
        // pairs every axis is 0.
        for (int i = 0; i < axisValues.length; i += 2) coords.setAxisValue((int) axisValues[i], axisValues[i + 1]);
        activity.dispatchGenericMotionEvent(from(device, obtain(0, 0, ACTION_MOVE, 1,
            new PointerProperties[] {new PointerProperties()}, new PointerCoords[] {coords},
            0, 0, 1f, 1f, device.getId(), 0, InputDevice.SOURCE_JOYSTICK, 0)));
    }

    @Test
    public void launchesFromManifest() throws Exception {
        Activity activity = launch("-a");
        assertEquals(app.getString(R.string.app_name), app.getApplicationInfo().loadLabel(app.getPackageManager()));
        assertEquals("-a", activity.getIntent().getStringExtra("unity"));
    }

    @Test
    public void gamepadButtonsSetAndClearTheirBits() throws Exception {
        BlackFoxUnityActivity activity = listening();
        View content = new View(activity);
        content.setFocusable(true);
        activity.setContentView(content);
        content.requestFocus();
        // Lays the view out, so the window hands it the keys that super dispatches.
        shadowOf(Looper.getMainLooper()).idle();
        List<KeyEvent> reached = new ArrayList<>();
        content.setOnKeyListener((view, code, event) -> reached.add(event));
        InputDevice pad = pad(3);
        InputDevice keyboard = device(4, InputDevice.SOURCE_KEYBOARD, 0f);

        // A sets bit 2 and R2 adds 131072, giving 131074; Q from the pad and B from a
        // keyboard-only device add no entry; A up leaves 131072.
        key(activity, pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        key(activity, pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R2);
        key(activity, pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q);
        key(activity, keyboard, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B);
        key(activity, pad, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A);
        assertEquals(List.of("0 0.0 0.0 0.0 0.0 false", "2 0.0 0.0 0.0 0.0 true",
            "131074 0.0 0.0 0.0 0.0 true", "131072 0.0 0.0 0.0 0.0 true"), states);
        // All five events reach the view, including the three that changed bits, so gamepad
        // handling still passes each key to super.
        assertEquals(5, reached.size());
    }

    @Test
    public void sticksHatAndTriggersWithDeadZone() throws Exception {
        BlackFoxUnityActivity activity = listening();
        InputDevice pad = pad(3, AXIS_X, AXIS_Y, AXIS_Z, AXIS_RZ, AXIS_RX, AXIS_HAT_X, AXIS_HAT_Y,
            AXIS_LTRIGGER, AXIS_GAS);
        // X 0.1 falls inside the dead zone and reads 0.0, Y 0.5 reads as ly -0.5, Z 0.3 and RZ
        // -0.4 become rx 0.3 and ry 0.4, and RX is ignored because Z and RZ exist; the hat and the
        // two triggers set the four bits in the expected sum.
        move(activity, pad, AXIS_X, 0.1f, AXIS_Y, 0.5f, AXIS_Z, 0.3f, AXIS_RZ, -0.4f, AXIS_RX, 0.9f,
            AXIS_HAT_X, -1f, AXIS_HAT_Y, 1f, AXIS_LTRIGGER, 0.8f, AXIS_GAS, 0.6f);
        // Motion with every axis at 0 clears both the sticks and the bits but keeps the pad
        // connected.
        move(activity, pad);
        // Without Z/RZ the right stick is RX/RY; a flat above 0.12 widens the dead zone.
        InputDevice older = device(5, InputDevice.SOURCE_JOYSTICK, 0.3f, AXIS_X, AXIS_RX, AXIS_RY);
        // The new device first ends the old claim with a disconnected entry; X 0.25 is under the
        // widened 0.3 dead zone, RY 0.5 reads as -0.5, and the hat value sets no bit, since this
        // device lists no hat range.
        move(activity, older, AXIS_X, 0.25f, AXIS_RX, 0.5f, AXIS_RY, 0.5f, AXIS_HAT_X, 1f);
        assertEquals(List.of("0 0.0 0.0 0.0 0.0 false",
            (8192 | 16384 | 65536 | 131072) + " 0.0 -0.5 0.3 0.4 true",
            "0 0.0 0.0 0.0 0.0 true", "0 0.0 0.0 0.0 0.0 false", "0 0.0 0.0 0.5 -0.5 true"), states);
    }

    @Test
    public void onePadIsClaimedAtATime() throws Exception {
        BlackFoxUnityActivity activity = listening();
        InputDevice first = pad(3, AXIS_X, AXIS_Y), second = pad(4, AXIS_X, AXIS_Y);
        key(activity, first, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X);
        // Zero motion and a key up from the unclaimed second pad add no entries; only its nonzero
        // X motion takes the claim, giving a disconnect for the first pad, then 1.0 as the second.
        move(activity, second);
        key(activity, second, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_X);
        move(activity, second, AXIS_X, 1f);
        // Removing pad 3 does nothing because pad 4 holds the claim; the first removal of 4
        // reports a disconnect and the repeat adds nothing.
        activity.onInputDeviceRemoved(3);
        activity.onInputDeviceRemoved(4);
        activity.onInputDeviceRemoved(4);
        key(activity, first, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_Y);
        // Losing window focus releases the claim once; the repeated call adds no entry.
        activity.onWindowFocusChanged(false);
        activity.onWindowFocusChanged(false);
        assertEquals(List.of("0 0.0 0.0 0.0 0.0 false", "4 0.0 0.0 0.0 0.0 true",
            "0 0.0 0.0 0.0 0.0 false", "0 1.0 0.0 0.0 0.0 true", "0 0.0 0.0 0.0 0.0 false",
            "8 0.0 0.0 0.0 0.0 true", "0 0.0 0.0 0.0 0.0 false"), states);
    }

    @Test
    public void graphicsApiChoiceNeedsVulkanHardware() throws Exception {
        BlackFoxUnityActivity activity = launch(null);
        // Without the Vulkan hardware feature, choice 1 is refused; with it, 2 is still refused,
        // while 1 and 0 are accepted.
        assertFalse(activity.requestGraphicsApi(1));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION, true);
        assertFalse(activity.requestGraphicsApi(2));
        assertTrue(activity.requestGraphicsApi(1));
        // A fresh launch reads back 1, so the choice outlasts the activity that made it.
        assertEquals(1, launch(null).requestedGraphicsApi());
        assertTrue(activity.requestGraphicsApi(0));
        assertEquals(0, activity.requestedGraphicsApi());
    }

    @Test
    public void vulkanTrialIsKeptOnlyWhenConfirmed() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION, true);
        // After choosing 1, the next launch gets " -force-vulkan" added to its command line, and
        // with an empty line the flag stands alone without a leading space.
        launch(null).requestGraphicsApi(1);
        BlackFoxUnityActivity confirmed = launch("-a");
        assertEquals("-a -force-vulkan", confirmed.getIntent().getStringExtra("unity"));
        confirmed.reportGraphicsApiReady(true);
        BlackFoxUnityActivity failed = launch("");
        assertEquals("-force-vulkan", failed.getIntent().getStringExtra("unity"));
        failed.reportGraphicsApiReady(false);
        // Reporting failure drops the choice back to 0, so later launches force nothing.
        assertEquals(0, failed.requestedGraphicsApi());

        failed.requestGraphicsApi(1);
        // This launch adds the flag but never confirms it.
        launch("-a");
        // The trial above never confirmed, so this launch forces nothing and drops the choice.
        BlackFoxUnityActivity next = launch("-a");
        assertEquals("-a", next.getIntent().getStringExtra("unity"));
        assertEquals(0, next.requestedGraphicsApi());
    }

    @Test
    public void readsPowerThermalBatteryAndCpu() throws Exception {
        BlackFoxUnityActivity activity = launch(null);
        PowerManager power = app.getSystemService(PowerManager.class);
        shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_MODERATE);
        assertEquals(PowerManager.THERMAL_STATUS_MODERATE, activity.powerStatus());
        shadowOf(power).setIsPowerSaveMode(true);
        // Power save mode raises powerStatus to SEVERE while thermalStatus still reports the real
        // MODERATE.
        assertEquals(PowerManager.THERMAL_STATUS_SEVERE, activity.powerStatus());
        assertEquals(PowerManager.THERMAL_STATUS_MODERATE, activity.thermalStatus());
        // Integer.MIN_VALUE stands for no battery reading until a sticky ACTION_BATTERY_CHANGED
        // broadcast arrives; 312 is 31.2 degrees in tenths.
        assertEquals(Integer.MIN_VALUE, activity.batteryTemperatureTenths());
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 312));
        assertEquals(312, activity.batteryTemperatureTenths());
        assertTrue(activity.processCpuTimeMillis() >= 0);
    }

    @Test
    public void sharesDiagnosticsFilesOnlyFromItsRoots() throws Exception {
        Activity activity = launch(null);
        String authority = "com.lorvinix.gk1.unityqa.diagnostics";
        // Both the files dir and the cache dir must be provider roots, and each file's content is
        // its directory's name, so a read that goes to the wrong root fails the check.
        for (File dir : new File[] {activity.getFilesDir(), activity.getCacheDir()}) {
            File log = new File(dir, "log.txt");
            Files.writeString(log.toPath(), dir.getName());
            Uri uri = FileProvider.getUriForFile(activity, authority, log);
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                assertEquals(dir.getName(), new String(in.readAllBytes()));
            }
        }
        // createTempFile puts the file in the system temp directory, outside both roots, so
        // building a URI for it is refused with IllegalArgumentException.
        File outside = File.createTempFile("log", ".txt");
        assertThrows(IllegalArgumentException.class, () -> FileProvider.getUriForFile(activity, authority, outside));
    }
}
