/*
 * Drives UZModuleExt from a text script inside one Robolectric test, playing Android's part for
 * screens, permission answers, bound services, Bluetooth, USB and other devices. run hands each
 * script line to step, and after every line settle advances the main looper in 10 ms ticks. On
 * each tick, screens launches in-package activities that were started for a result, records other
 * started intents for @answer and @grant, and hands a finished screen's result back to its
 * starter. The state that ties a start to its later result is lastStarter, starters and the
 * screens stack. socket and drain keep one device-side Bluetooth link, and its outgoing bytes
 * collect in received.
 */
package com.sdk.samples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrobex.moduleExt.UZModuleExt;
import com.hoho.android.usbserial.examples.UsbSerialActivity;
import com.milerio.serialport.UhfReaderModule;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.velvobex.hideasyinout.InOutEasyService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.posprinter.service.PosprinterService;

import standins.Servers;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

/**
 * Does the APICloud engine's part under Robolectric: starts WorkingActivity, creates the module
 * as api.require does, and runs the calls file (-Dcalls=..., default example/calls.txt) a line at
 * a time. A line is a JS method and its JSON params, a property name, or an @-line that plays the
 * user or a device (see README). Every callback prints as "<method> success|error <json>".
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Base screen. Module calls run with it as their context, Android services are looked up
     * through it, and screens polls its shadow for started activities.
     */
    private WorkingActivity working;
    /**
     * The instance under test, built over a UZWebView of working; every jsget_ and jsmethod_ is
     * invoked on it by reflection.
     */
    private UZModuleExt module;
    /** Screens on show, the newest first; each knows who started it and for which request. */
    private final Deque<Screen> screens = new ArrayDeque<>();
    private final Map<Intent, Activity> starters = new HashMap<>();
    private ShadowActivity.IntentForResult lastOutside;
    /**
     * The activity credited with any start that screens finds during the next settle: the top
     * screen for @-lines, and working for module calls.
     */
    private Activity lastStarter;
    /**
     * How many toasts have already been printed; settle prints only the newest text when the count
     * rises, so two toasts within one tick show as one line.
     */
    private int toasts = 0;
    private ServiceController<InOutEasyService> sensor;
    /**
     * The cached RFCOMM socket; setting it to null makes the next socket() call create a new one.
     */
    private BluetoothSocket link;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    /**
     * One in-package activity launched by screens; starter, request and requestCode let its result
     * go back to the activity that started it.
     */
    static class Screen {
        ActivityController<? extends Activity> controller;
        Activity activity;
        Activity starter;
        Intent request;
        /**
         * A negative code means the start asked for no result, so screens returns none when the
         * screen closes.
         */
        int requestCode;
    }

    @Test
    public void run() throws Exception {
        // setup takes the activity through create, start and resume; top() falls back to it
        // whenever no other screen is open.
        working = Robolectric.buildActivity(WorkingActivity.class).setup().get();
        module = new UZModuleExt(new UZWebView(working));
        // Robolectric binds no service by itself: bindService gets PosprinterService's binder, as Android would.
        shadowOf(working.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(working, PosprinterService.class),
                Robolectric.buildService(PosprinterService.class).create().get().onBind(null));
        // Lets work posted during startup, such as the print service binding, run before the first
        // script line.
        settle(300);
        // The whole script is read at once as UTF-8 from the path in the calls system property.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // A failing line prints as a crash and the script goes on with the next one.
            try {
                step(line);
            } catch (Throwable e) {
                System.out.println("  crash " + e);
            }
            // Runs 300 ms after every line, so callbacks posted to the main looper and any screens
            // the line started are handled before the next line.
            settle(300);
        }
    }

    private void step(String line) throws Exception {
        // Splits only at the first run of whitespace, so JSON params may contain spaces: print
        // {"a": 1} gives the name print and the rest {"a": 1}.
        String[] parts = line.split("\\s+", 2);
        String name = parts[0];
        String rest = parts.length > 1 ? parts[1] : "";
        if (name.startsWith("@")) {
            // Anything an @-line starts, such as a click that opens a screen, is credited to the
            // screen on top.
            lastStarter = top();
            directive(name.substring(1), rest);
            return;
        }
        lastStarter = working;
        // A bare name whose jsget_ getter exists is read as a property. With params, or without
        // such a getter, the line calls jsmethod_<name>; when both exist and there are no params,
        // the getter wins.
        if (rest.isEmpty() && hasMethod("jsget_" + name)) {
            System.out.println(name + " = " + UZModuleExt.class.getMethod("jsget_" + name).invoke(module));
            return;
        }
        final String method = name;
        // No params gives an empty JSON object; text that is not valid JSON throws and prints as a
        // crash.
        JSONObject params = rest.isEmpty() ? new JSONObject() : new JSONObject(rest);
        UZModuleContext context = new UZModuleContext(working, params, new UZModuleContext.Callback() {
            @Override
            public void onResult(boolean success, JSONObject ret, JSONObject err) {
                // On error the ret object is printed after err when it is not null.
                System.out.println(method + (success ? " success " + ret : " error " + err + (ret != null ? " " + ret : "")));
            }
        });
        // getMethod needs a public jsmethod_ taking exactly one UZModuleContext; an unknown name
        // throws and prints as a crash.
        UZModuleExt.class.getMethod("jsmethod_" + name, UZModuleContext.class).invoke(module, context);
    }

    /** What the user or a device does between calls. */
    private void directive(String name, String rest) throws Exception {
        // At most two parts: args[1] keeps its inner spaces, which @type, @push and @usb data rely
        // on.
        String[] args = rest.isEmpty() ? new String[0] : rest.split("\\s+", 2);
        switch (name) {
            case "wait":
                // Adds n milliseconds of settling on top of the 300 that follow every line.
                settle(Long.parseLong(rest));
                break;
            case "show":
                show(top());
                break;
            case "click":
                // The view is found by its resource id name on the top screen.
                view(args[0]).performClick();
                break;
            // An escaped \n in the script becomes a real newline; with no text the field is
            // cleared.
            case "type":
                ((EditText) view(args[0])).setText(args.length > 1 ? args[1].replace("\\n", "\n") : "");
                break;
            case "item": {
                // Split again in full: @item list_tags 2 taps row 2 of the ListView with id
                // list_tags.
                String[] a = rest.split("\\s+");
                ListView list = (ListView) view(a[0]);
                int position = Integer.parseInt(a[1]);
                // Builds the row view from the adapter with no view to reuse, then clicks it the
                // way a tap on that row would.
                list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
                break;
            }
            case "answer": {
                // Replies RESULT_OK with the given URI as data to the activity that started the
                // latest outside intent, the way a picker app would.
                Intent data = new Intent();
                data.setData(Uri.parse(rest));
                shadowOf(starters.get(lastOutside.intent)).receiveResult(lastOutside.intent, Activity.RESULT_OK, data);
                break;
            }
            case "grant":
            case "deny": {
                // Every permission in working's latest request gets the same answer.
                ShadowActivity.PermissionsRequest request = shadowOf(working).getLastRequestedPermission();
                int[] results = new int[request.requestedPermissions.length];
                for (int i = 0; i < results.length; i++) {
                    results[i] = name.equals("grant") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                    if (name.equals("grant")) {
                        // Granting also marks the permission granted for the application, so later
                        // permission checks see it.
                        shadowOf(working.getApplication()).grantPermissions(request.requestedPermissions[i]);
                    }
                }
                // The answer comes back as Android sends it, through the activity result of the request.
                Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
                // The reply goes to lastOutside.intent, so the permission request must be the
                // latest outside start that screens has recorded.
                shadowOf(working).receiveResult(lastOutside.intent, Activity.RESULT_OK, answer);
                break;
            }
            case "sensor": {
                // The sensor service app: "t1 h1 t2 h2 count" are its readings (the first start it and
                // make it what a bind of its intent reaches); "dead" kills it until the next readings.
                if (rest.equals("dead")) {
                    sensor.destroy();
                    sensor = null;
                    break;
                }
                // The first readings create the service and register its binder for that action
                // and package, so a bindService with that intent reaches it.
                if (sensor == null) {
                    sensor = Robolectric.buildService(InOutEasyService.class).create();
                    Intent intent = new Intent("com.velvobex.hideasyinout.InOutEasyService").setPackage("com.velvobex.hideasyinout");
                    shadowOf(working.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                            new ComponentName("com.velvobex.hideasyinout", InOutEasyService.class.getName()), sensor.get().onBind(intent));
                }
                // The first five numbers, in the order t1 h1 t2 h2 count, become the readings.
                String[] r = rest.split("\\s+");
                sensor.get().setReadings(Integer.parseInt(r[0]), Integer.parseInt(r[1]), Integer.parseInt(r[2]), Integer.parseInt(r[3]), Integer.parseInt(r[4]));
                break;
            }
            case "tts": {
                // The speech engine answers the newest TextToSpeech's init; what it speaks prints.
                ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
                // Only the newest instance is answered; the print lists everything that instance
                // has spoken so far.
                tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
                System.out.println("  spoken " + tts.getSpokenTextList());
                break;
            }
            case "push":
                // The push service: "token id" hands over the channel id; "content text" opens the
                // app from a notification whose custom content the current activity's intent carries.
                if (args[0].equals("token")) {
                    MyApplication.UpchannelId = args[1];
                    UZModuleExt.callback_getCurrentDeviceToken(args[1]);
                } else {
                    WorkingActivity.currentActivity.getIntent().putExtra("result", args[1]);
                }
                break;
            case "clipboard":
                // Prints the text of the first item of the primary clip.
                System.out.println("  clipboard " + working.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
                break;
            case "vibrator": {
                ShadowVibrator vibrator = shadowOf(working.getSystemService(Vibrator.class));
                // Shows the duration of the last vibration and whether it was cancelled.
                System.out.println("  vibrator " + vibrator.getMilliseconds() + " ms" + (vibrator.isCancelled() ? ", cancelled" : ""));
                break;
            }
            case "usb":
                if (args[0].equals("attach")) {
                    // A serial device with bulk-in and bulk-out; packets of 1 byte, as the shadow's
                    // UsbRequest waits for a full buffer.
                    UsbInterface serial = new UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
                    serial.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0),
                            new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
                    UsbConfiguration config = new UsbConfiguration(1, "serial", 0, 50);
                    config.setInterfaces(new UsbInterface[] {serial});
                    // Registers the device with its single serial configuration; true gives it
                    // permission, so the code can open it without asking.
                    shadowOf((UsbManager) working.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(new UsbDevice.Builder("/dev/bus/usb/001/002",
                            0x1234, 0x5678, 0, 0, 0, null, null, "1.0", new UsbConfiguration[] {config}, null, false, false, false, false, false).build(new IUsbSerialReader.Default()), true);
                } else {
                    // Any other word sends args[1] as incoming bytes on the connection of the top
                    // screen, which has to be a UsbSerialActivity.
                    shadowOf(((UsbSerialActivity) top()).usbSerial.connection).writeIncomingData(args[1].getBytes(StandardCharsets.UTF_8));
                }
                break;
            case "tag":
                // @tag adds a tag to UhfReaderModule's list; @reader prints that module's state.
                UhfReaderModule.addTag(rest);
                break;
            case "reader":
                System.out.println("  reader " + UhfReaderModule.state());
                break;
            case "broadcast":
                // Sends a broadcast whose action is the rest of the line.
                working.sendBroadcast(new Intent(rest));
                break;
            case "servers":
                Servers.start();
                break;
            case "file": {
                // @file path n writes n bytes of a fixed pattern, (byte) (i * 31 + i / 251). i = 1
                // gives 31, i = 9 gives 279, kept as 23, and i = 251 gives 7782, kept as 102.
                byte[] data = new byte[Integer.parseInt(args[1])];
                for (int i = 0; i < data.length; i++) {
                    data[i] = (byte) (i * 31 + i / 251);
                }
                // toAbsolutePath gives a bare file name a parent directory to create.
                Files.createDirectories(Paths.get(args[0]).toAbsolutePath().getParent());
                Files.write(Paths.get(args[0]), data);
                // The printed MD5 can be compared with what the module reports for the same file.
                System.out.println("  file " + args[0] + " " + data.length + " bytes, MD5 " + Utils.md5(data));
                break;
            }
            case "duration":
                // Registers the duration for the path or URI in args[0], so MediaMetadataRetriever
                // returns it for that source.
                ShadowMediaMetadataRetriever.addMetadata(args[0], MediaMetadataRetriever.METADATA_KEY_DURATION, args[1]);
                break;
            case "bluetooth":
                // lost and back both reset the shadow devices and drop the cached socket. lost
                // then closes the new socket; since Robolectric hands out the same socket until
                // the next reset, the closed one keeps coming back until @bluetooth back.
                if (rest.equals("lost") || rest.equals("back")) {
                    ShadowBluetoothDevice.reset();
                    link = null;
                    if (rest.equals("lost")) {
                        socket().close(); // a closed socket's connect fails
                    }
                } else {
                    // on enables the adapter; any other word disables it.
                    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(rest.equals("on"));
                }
                break;
            case "paired":
            case "found": {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // The device comes from the address in args[0], and its name is the optional
                // args[1] or empty.
                BluetoothDevice device = adapter.getRemoteDevice(args[0]);
                shadowOf(device).setName(args.length > 1 ? args[1] : "");
                if (name.equals("paired")) {
                    Set<BluetoothDevice> bonded = new HashSet<>();
                    // Merges with the bonded devices set so far, so each @paired adds a device
                    // instead of replacing the set.
                    if (adapter.getBondedDevices() != null) {
                        bonded.addAll(adapter.getBondedDevices());
                    }
                    bonded.add(device);
                    shadowOf(adapter).setBondedDevices(bonded);
                } else {
                    // A found device is announced by an ACTION_FOUND broadcast, the way discovery
                    // would report it.
                    working.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
                }
                break;
            }
            case "feed":
                // Writes the text to the socket's input side, where the code reads it as bytes
                // sent by the device.
                shadowOf(socket()).getInputStreamFeeder().write(rest.getBytes(StandardCharsets.UTF_8));
                break;
            case "received":
                drain(socket());
                // Decodes the bytes as GBK and splits after each newline, keeping it: A\r\nB
                // prints as A\r\n and B, with \r and \n escaped. With nothing received it prints
                // nothing.
                for (String command : received.size() == 0 ? new String[] {"nothing"} : received.toString("GBK").split("(?<=\n)")) {
                    System.out.println("  received " + command.replace("\r", "\\r").replace("\n", "\\n"));
                }
                received.reset();
                break;
            case "sdcard":
                // Marks external storage as mounted.
                ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
                break;
            case "dialog": {
                // Fills the first EditText of the newest AlertDialog, if it has one, then presses
                // the positive button.
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                EditText field = editText(dialog.getWindow().getDecorView());
                if (field != null) {
                    field.setText(rest);
                }
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                break;
            }
            case "cat":
                // Prints a file under the external storage directory, decoded as UTF-8.
                System.out.println("  file " + rest + ": " + new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), rest).toPath()), StandardCharsets.UTF_8));
                break;
            default:
                System.out.println("  unknown directive @" + name);
        }
    }

    /**
     * The RFCOMM socket the code holds. Robolectric gives every device the same socket until reset:
     * once the code has connected it, a reset lets the code's next connect get a new one, as on Android.
     */
    private BluetoothSocket socket() throws IOException {
        // A new socket is made when there is none or when the cached one is not connected. The old
        // one is drained first, so bytes it carried still reach @received.
        if (link == null || !link.isConnected()) {
            if (link != null) {
                drain(link);
            }
            // Per the comment above, Robolectric gives every device the same socket until a reset,
            // so this address and this UUID only serve to get that socket.
            link = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:00:00:00:00:00").createRfcommSocketToServiceRecord(UUID.randomUUID());
        }
        // settle calls socket() every tick, so this reset comes within about 10 ms of the code
        // connecting.
        if (link.isConnected()) {
            ShadowBluetoothDevice.reset();
        }
        return link;
    }

    /** Keeps what the device got on that socket for @received. */
    private void drain(BluetoothSocket socket) throws IOException {
        // Reads only what is already available; with nothing there, it reads zero bytes and adds
        // nothing.
        PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        received.write(bytes, 0, sink.read(bytes));
    }

    /**
     * Depth-first search in child order; returns the first EditText found, or null when there is
     * none.
     */
    private EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private Activity top() {
        // The newest launched screen, or working when none is open.
        return screens.isEmpty() ? working : screens.peek().activity;
    }

    private View view(String idName) {
        Activity activity = top();
        // Resolves the id name in the top activity's own package resources.
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        return activity.findViewById(id);
    }

    /** Lets the main looper and background work run for about ms, then shows what changed. */
    private void settle(long ms) throws Exception {
        // Inclusive bounds give ms/10 + 1 ticks: 300 gives 31 ticks, about 310 ms of looper time.
        // The real 10 ms sleep also lets background threads run.
        for (long t = 0; t <= ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
            // Keeps the Bluetooth socket fresh on every tick (see socket).
            socket();
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("  toast " + ShadowToast.getTextOfLatestToast());
            }
            screens();
        }
    }

    /** Starts the screens that were started, as Android would, and hands finished ones' results back. */
    private void screens() {
        ShadowActivity.IntentForResult started;
        // Handles every start recorded since the last tick and credits each one to lastStarter.
        while ((started = shadowOf(working).getNextStartedActivityForResult()) != null) {
            Intent intent = started.intent;
            starters.put(intent, lastStarter);
            // Intents with no component, or with a component in another package, are printed and
            // remembered for @answer instead of launched.
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(working.getPackageName())) {
                System.out.println("  intent " + intent.getAction() + " " + intent.getData() + " " + (intent.getExtras() != null ? intent.getExtras() : ""));
                lastOutside = started;
                continue;
            }
            Screen screen = new Screen();
            screen.starter = lastStarter;
            screen.request = intent;
            screen.requestCode = started.requestCode;
            try {
                // Launches the named in-package class with the request intent and takes it through
                // create, start and resume.
                screen.controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            screen.activity = screen.controller.get();
            screens.push(screen);
            show(screen.activity);
        }
        // Only the top screen is checked on each tick, so at most one screen closes per tick.
        Screen screen = screens.peek();
        if (screen != null && screen.activity.isFinishing()) {
            screens.pop();
            System.out.println("  screen closed " + screen.activity.getClass().getName());
            if (screen.requestCode >= 0) {
                ShadowActivity shadow = shadowOf(screen.activity);
                // Hands the result code and data the screen set back to the activity that started
                // it, as an activity result for the original request.
                shadowOf(screen.starter).receiveResult(screen.request, shadow.getResultCode(), shadow.getResultIntent());
            }
            // Ends the closed screen's lifecycle.
            screen.controller.pause().stop().destroy();
        }
    }

    private void show(Activity activity) {
        System.out.println("  screen " + activity.getClass().getName());
        texts(activity.getWindow().getDecorView());
    }

    private void texts(View view) {
        // Prints each visible TextView with text, which includes buttons and edit fields. Only the
        // view's own visibility is checked: children of a hidden group are still visited.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            // Views without an id print with an empty name.
            String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
            System.out.println("    " + id + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private boolean hasMethod(String name) {
        // Any public method counts, including inherited ones, and the parameters are not checked.
        for (Method m : UZModuleExt.class.getMethods()) {
            if (m.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }
}
