/*
 * Turns physical gamepad input into one combined state (a button bitmask, two sticks and a
 * connected flag) and pushes it to a listener, and keeps the graphics API choice across launches.
 * Key events and joystick motion both feed shared fields tied to a single claimed device, and
 * notifyGamepad sends the merged snapshot. The stored graphics choice is read before Unity starts,
 * where a Vulkan request starts a guarded trial. reportGraphicsApiReady then confirms the choice
 * or returns it to 0. Power, thermal, battery and CPU-time values are read on demand.
 */
package com.lorvinix.gk1;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.input.InputManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Custom Unity activity that forwards physical-gamepad input (key events and
 * joystick axis motion) into managed code via {@link GamepadListener}.
 */
public final class BlackFoxUnityActivity extends UnityPlayerActivity implements InputManager.InputDeviceListener {
    /**
     * Holds the requested graphics API, where 0 is the default and VULKAN is the only other value
     * requestGraphicsApi accepts.
     */
    private static final String API_KEY = "rendering_api";
    /**
     * Set before a forced-Vulkan launch and removed when it succeeds, so if it is still set at the
     * next launch, that attempt never confirmed and the choice reverts to 0.
     */
    private static final String TRIAL_KEY = "vulkan_start_pending";
    private static final int VULKAN = 1;
    // Button bits that come from axis motion (hat directions and analog triggers).
    private static final int PAD_HAT_AND_TRIGGERS =
        0x10000 | 0x20000 | 0x1000 | 0x2000 | 0x4000 | 0x8000;

    public interface GamepadListener {
        void onGamepadState(int buttons, float leftX, float leftY,
                            float rightX, float rightY, boolean connected);
    }

    /**
     * Volatile because it may be written from a thread other than the UI thread that reads it.
     */
    private volatile GamepadListener gamepadListener;

    public void setGamepadListener(GamepadListener listener) {
        gamepadListener = listener;
        // Forces a notification so a new listener gets the current state at once, even if nothing
        // has changed.
        runOnUiThread(() -> notifyGamepad(true));
    }

    private InputManager inputManager;
    /**
     * -1 means no device is claimed, and only one device's state is tracked at a time.
     */
    private int gamepadId = -1;

    /**
     * Key bits and axis bits are kept apart so a motion event cannot clear held buttons, and
     * lastPadButtons is the last merged mask that was sent.
     */
    private int padKeys, padMotion, lastPadButtons;
    private float padX, padY, padRightX, padRightY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inputManager = (InputManager) getSystemService(INPUT_SERVICE);
        // With a null handler, device callbacks arrive on this thread's looper.
        if (inputManager != null) inputManager.registerInputDeviceListener(this, null);
    }

    @Override
    protected void onDestroy() {
        if (inputManager != null) inputManager.unregisterInputDeviceListener(this);
        gamepadListener = null;
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Clears everything on focus loss so buttons held at that moment are not reported as still
        // held.
        if (!hasFocus) clearGamepad();
    }

    @Override public void onInputDeviceAdded(int deviceId) { }
    @Override public void onInputDeviceChanged(int deviceId) { }
    @Override public void onInputDeviceRemoved(int deviceId) {
        if (deviceId == gamepadId) clearGamepad();
    }

    private static boolean isGamepad(InputDevice device) {
        return device != null && (device.supportsSource(InputDevice.SOURCE_GAMEPAD)
            || device.supportsSource(InputDevice.SOURCE_JOYSTICK));
    }

    /**
     * Returns 0 for keys that are not on the pad, which dispatchKeyEvent ignores. The d-pad bits
     * match the hat bits, so a d-pad key and hat motion report the same button.
     */
    private static int gamepadKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A:   return 2;
            case KeyEvent.KEYCODE_BUTTON_B:   return 1;
            case KeyEvent.KEYCODE_BUTTON_X:   return 4;
            case KeyEvent.KEYCODE_BUTTON_Y:   return 8;
            case KeyEvent.KEYCODE_BUTTON_L1:  return 256;
            case KeyEvent.KEYCODE_BUTTON_R1:  return 512;
            case KeyEvent.KEYCODE_BUTTON_START:  return 2048;
            case KeyEvent.KEYCODE_BUTTON_SELECT: return 1024;
            case KeyEvent.KEYCODE_DPAD_UP:    return 4096;
            case KeyEvent.KEYCODE_DPAD_DOWN:  return 8192;
            case KeyEvent.KEYCODE_DPAD_LEFT:  return 16384;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return 32768;
            case KeyEvent.KEYCODE_BUTTON_L2:  return 65536;
            case KeyEvent.KEYCODE_BUTTON_R2:  return 131072;
            default:                          return 0;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int bit = gamepadKey(event.getKeyCode());
        if (gamepadListener != null && bit != 0 && isGamepad(event.getDevice())) {
            int id = event.getDeviceId();
            // Any pad that presses a button takes over, but releases only count from the claimed
            // pad.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                claimGamepad(id);
                padKeys |= bit;
                notifyGamepad(false);
            } else if (event.getAction() == KeyEvent.ACTION_UP && id == gamepadId) {
                padKeys &= ~bit;
                notifyGamepad(false);
            }
        }
        // Always passes the event to super, so Unity still gets it.
        return super.dispatchKeyEvent(event);
    }

    /**
     * Dead zone is the larger of the device's flat value and 0.12. With flat 0.05, a value of 0.1
     * gives 0 and 0.2 is kept, and an axis the device lacks gives 0.
     */
    private static float axis(MotionEvent event, InputDevice device, int axis) {
        InputDevice.MotionRange range = device.getMotionRange(axis, event.getSource());
        if (range == null) return 0f;
        float value = event.getAxisValue(axis);
        return Math.abs(value) <= Math.max(range.getFlat(), 0.12f) ? 0f : value;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        InputDevice device = event.getDevice();
        if (gamepadListener != null && event.isFromSource(InputDevice.SOURCE_JOYSTICK)
                && event.getActionMasked() == MotionEvent.ACTION_MOVE && isGamepad(device)) {
            float nextX = axis(event, device, MotionEvent.AXIS_X);
            // Negated so that pushing the stick up gives a positive value.
            float nextY = -axis(event, device, MotionEvent.AXIS_Y);
            // Uses Z/RZ for the right stick when the device reports them, otherwise RX/RY.
            int rxAxis = device.getMotionRange(MotionEvent.AXIS_Z, event.getSource()) != null
                ? MotionEvent.AXIS_Z : MotionEvent.AXIS_RX;
            int ryAxis = device.getMotionRange(MotionEvent.AXIS_RZ, event.getSource()) != null
                ? MotionEvent.AXIS_RZ : MotionEvent.AXIS_RY;
            float nextRx = axis(event, device, rxAxis);
            float nextRy = -axis(event, device, ryAxis);
            float hx = axis(event, device, MotionEvent.AXIS_HAT_X);
            float hy = axis(event, device, MotionEvent.AXIS_HAT_Y);
            // Hat and trigger values past 0.5 become button bits, so hx = -1 sets 16384, the same
            // bit as d-pad left.
            int axisBits = 0;
            if (hx < -0.5f) axisBits |= 16384;
            if (hx > 0.5f)  axisBits |= 32768;
            if (hy < -0.5f) axisBits |= 4096;
            if (hy > 0.5f)  axisBits |= 8192;
            if (axis(event, device, MotionEvent.AXIS_LTRIGGER) > 0.5f
                    || axis(event, device, MotionEvent.AXIS_BRAKE) > 0.5f) axisBits |= 65536;
            if (axis(event, device, MotionEvent.AXIS_RTRIGGER) > 0.5f
                    || axis(event, device, MotionEvent.AXIS_GAS) > 0.5f) axisBits |= 131072;
            int deviceId = event.getDeviceId();
            // Covers only the device and the sticks, and button changes are caught later by the
            // snapshot compare in notifyGamepad.
            boolean changed = deviceId != gamepadId || nextX != padX || nextY != padY
                || nextRx != padRightX || nextRy != padRightY;
            // Centered input from an unclaimed device is ignored, so an idle second pad cannot
            // take over, while the claimed device is always updated so a return to center is sent.
            if (deviceId == gamepadId || axisBits != 0
                    || nextX != 0f || nextY != 0f || nextRx != 0f || nextRy != 0f) {
                claimGamepad(deviceId);
                padMotion = axisBits;
                padX = nextX;
                padY = nextY;
                padRightX = nextRx;
                padRightY = nextRy;
                notifyGamepad(changed);
            }
        }
        return super.dispatchGenericMotionEvent(event);
    }

    /**
     * Switching devices clears the old state first, which sends a disconnected notification before
     * the new id is used.
     */
    private void claimGamepad(int id) {
        if (gamepadId == id) return;
        clearGamepad();
        gamepadId = id;
    }

    private void clearGamepad() {
        // The early return stops repeated clears from sending duplicate notifications.
        if (gamepadId == -1) return;
        gamepadId = -1;
        padKeys = padMotion = 0;
        padX = padY = padRightX = padRightY = 0f;
        notifyGamepad(true);
    }

    private void notifyGamepad(boolean forceState) {
        // Only hat and trigger bits are taken from padMotion.
        int snapshot = padKeys | (padMotion & PAD_HAT_AND_TRIGGERS);
        // Skips unforced calls when the buttons are unchanged, so stick-only changes are sent only
        // because dispatchGenericMotionEvent passes changed as forceState.
        if (!forceState && snapshot == lastPadButtons) return;
        lastPadButtons = snapshot;
        // Reads the volatile field once, so the null check and the call use the same reference.
        GamepadListener listener = gamepadListener;
        if (listener != null) {
            listener.onGamepadState(snapshot, padX, padY, padRightX, padRightY, gamepadId != -1);
        }
    }

    private SharedPreferences settings() {
        return getSharedPreferences("blackfox_android_graphics", MODE_PRIVATE);
    }

    public boolean supportsVulkan() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION);
    }

    public int requestedGraphicsApi() {
        return settings().getInt(API_KEY, 0);
    }

    /**
     * Always accepts 0 and accepts VULKAN only when the hardware feature exists. It writes
     * synchronously and drops any pending trial flag.
     */
    public boolean requestGraphicsApi(int graphicsApi) {
        if (graphicsApi != 0
                && (graphicsApi != VULKAN || !supportsVulkan())) {
            return false;
        }
        return settings().edit()
            .putInt(API_KEY, graphicsApi)
            .remove(TRIAL_KEY)
            .commit();
    }

    private volatile boolean vulkanTrial;

    @Override
    protected String updateUnityCommandLineArguments(String cmdLine) {
        // Runs before Unity starts, with the Vulkan choice read from stored settings.
        SharedPreferences prefs = settings();
        if (prefs.getInt(API_KEY, 0) != VULKAN) {
            return cmdLine;
        }
        if (prefs.getBoolean(TRIAL_KEY, false) || !supportsVulkan()) {
            requestGraphicsApi(0);
            return cmdLine;
        }
        // The trial flag is saved synchronously before Vulkan is forced, so a crash during startup
        // leaves it set. If the save fails, the launch goes ahead without Vulkan.
        if (!prefs.edit().putBoolean(TRIAL_KEY, true).commit()) return cmdLine;
        vulkanTrial = true;
        // An empty line gives "-force-vulkan", and "-a" gives "-a -force-vulkan".
        return cmdLine == null || cmdLine.isEmpty() ? "-force-vulkan" : cmdLine + " -force-vulkan";
    }

    public void reportGraphicsApiReady(boolean vulkan) {
        // Acts only once, and only in a launch that started a trial.
        if (!vulkanTrial) return;
        vulkanTrial = false;
        SharedPreferences prefs = settings();
        // Keeps the setting when Vulkan came up or the choice was already changed, and otherwise
        // reverts to 0.
        if (vulkan || prefs.getInt(API_KEY, 0) != VULKAN) {
            prefs.edit().remove(TRIAL_KEY).apply();
        } else {
            requestGraphicsApi(0);
        }
    }

    public int powerStatus() {
        PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
        if (power == null) return 0;
        // Reports power-save mode as a severe thermal status, otherwise the thermal status on API 29
        // and up, else 0.
        if (power.isPowerSaveMode()) return PowerManager.THERMAL_STATUS_SEVERE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return power.getCurrentThermalStatus();
        return 0;
    }

    public int thermalStatus() {
        PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
        // Returns -1 when the thermal status can't be read.
        return power != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            ? power.getCurrentThermalStatus() : -1;
    }

    public int batteryTemperatureTenths() {
        // A null receiver just returns the last sticky battery broadcast, and Integer.MIN_VALUE
        // means no reading.
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return battery == null ? Integer.MIN_VALUE
            : battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
    }

    public long processCpuTimeMillis() {
        // Elapsed CPU time used by this process, in milliseconds.
        return android.os.Process.getElapsedCpuTime();
    }
}
