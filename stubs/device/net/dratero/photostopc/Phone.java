// Stand-in for the phone, for the start and the tests: under Robolectric it connects Wi-Fi with
// this machine's address, serves a folder of images as the MediaStore, launches MainActivity and
// creates, starts and destroys TransferService as Android would.
// Its main is the README's start command: it prints the screen whenever it changes, until its
// standard input ends.
package net.dratero.photostopc;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    static final String ADDRESS_PROPERTY = "phone.address";
    private volatile boolean inputEnded = false;

    final Application application = RuntimeEnvironment.getApplication();
    final WifiManager wifiManager = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
    ServiceController<TransferService> service = null;
    private int startId = 0;
    private ActivityController<MainActivity> launched = null;

    /** Wi-Fi on and connected to the network ssid, at this machine's address. */
    void connectWifi(String ssid) throws Exception {
        wifiManager.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(System.getProperty(ADDRESS_PROPERTY, "127.0.0.1")));
        shadowOf(info).setSSID(ssid);
        shadowOf(wifiManager).setConnectionInfo(info);
    }

    void installPhotos(File folder) {
        PhotoFolderProvider.folder = folder;
        Robolectric.setupContentProvider(PhotoFolderProvider.class, "media");
        // The host's native graphics set themselves up on first use, which fails when several
        // thumbnail requests come at once: one is made here first.
        if (!PhotoFolderProvider.photos().isEmpty()) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            MediaStore.Images.Thumbnails.getThumbnail(application.getContentResolver(), 1, MediaStore.Images.Thumbnails.MINI_KIND, null)
                    .compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        }
    }

    void setPort(String port) {
        PreferenceManager.getDefaultSharedPreferences(application).edit().putString("pref_port", port).commit();
    }

    ActivityController<MainActivity> launch() throws InterruptedException {
        // Frames come only as run() advances the clock: else the steps' endless arrow animation
        // keeps each idleFor from returning.
        ShadowChoreographer.setPaused(true);
        launched = Robolectric.buildActivity(MainActivity.class).setup();
        run(50);
        return launched;
    }

    /** A configuration change: the screen saves its state and comes back from it. */
    ActivityController<MainActivity> rotate() throws InterruptedException {
        Bundle saved = new Bundle();
        leave(launched.saveInstanceState(saved));
        launched = Robolectric.buildActivity(MainActivity.class).setup(saved);
        run(50);
        return launched;
    }

    void stopService() throws InterruptedException {
        application.stopService(new Intent(application, TransferService.class));
        run(100);
    }

    /**
     * Ends the screen. Broadcasts sent before it paused still reach it: they land while it is only
     * stopped, as its views stop animating.
     */
    private void leave(ActivityController<MainActivity> screen) throws InterruptedException {
        screen.pause().stop();
        run(100);
        screen.destroy();
    }

    /** Closes the screen, whose receiver would else outlive a test, then stops the service. */
    void close() throws InterruptedException {
        if (launched != null) {
            leave(launched);
        }
        stopService();
        run(200); // the server's last report lands
    }

    /** Runs the main looper for ms milliseconds, starting and stopping the service as asked. */
    void run(long ms) throws InterruptedException {
        for (long step = 0; step < ms; step += 10) {
            // A stop and a start asked for in one step come in that order: the receiver restarts.
            if (shadowOf(application).getNextStoppedService() != null && service != null) {
                service.destroy();
                service = null;
            }
            Intent started = shadowOf(application).getNextStartedService();
            if (started != null) {
                if (service == null) {
                    service = Robolectric.buildService(TransferService.class, started).create();
                }
                service.startCommand(0, ++startId);
            }
            shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle(); // what other threads posted meanwhile
        }
    }

    static StepView step(MainActivity activity, int id) {
        return (StepView) activity.findViewById(id);
    }

    static String stepText(StepView step) {
        return ((TextView) step.findViewById(R.id.textview)).getText().toString();
    }

    /** 0 inactive, 1 current, 2 done, as StepView saves it. */
    static int stepState(StepView step) {
        return ((Bundle) step.onSaveInstanceState()).getInt(StepView.stateKey);
    }

    static CompoundButton toggle(MainActivity activity) {
        MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        return (CompoundButton) fragment.menu.findItem(R.id.menu_toggle).getActionView();
    }

    static String screen(MainActivity activity) {
        StringBuilder screen = new StringBuilder("toggle: " + (toggle(activity).isChecked() ? "on" : "off") + "\n");
        if (activity.findViewById(R.id.main_rellayout).getVisibility() == View.VISIBLE) {
            String[] states = { "inactive", "current", "done" };
            for (int id : new int[] { R.id.first_text, R.id.second_text, R.id.third_text }) {
                StepView step = step(activity, id);
                screen.append("step [").append(states[stepState(step)]).append("] ").append(stepText(step)).append('\n');
            }
            TextView hint = (TextView) activity.findViewById(R.id.hint_text);
            if (hint.getVisibility() == View.VISIBLE) {
                screen.append("hint: ").append(hint.getText()).append('\n');
            }
        } else {
            screen.append("off: ").append(((TextView) activity.findViewById(R.id.off_hint_text)).getText()).append('\n');
        }
        return screen.toString();
    }

    /** The start: a folder of images and an optional port. */
    @Test
    public void start() throws Exception {
        if (System.getProperty("phone.photos") == null) {
            return;
        }
        connectWifi("HomeWifi");
        installPhotos(new File(System.getProperty("phone.photos")));
        if (System.getProperty("phone.port") != null) {
            setPort(System.getProperty("phone.port"));
        }
        Thread input = new Thread(() -> {
            try {
                while (System.in.read() >= 0) {
                }
            } catch (java.io.IOException e) {
            }
            inputEnded = true;
        });
        input.setDaemon(true);
        input.start();
        MainActivity activity = launch().get();
        String shown = "";
        while (!inputEnded) {
            run(100);
            String now = screen(activity);
            if (!now.equals(shown)) {
                System.out.println(now);
                shown = now;
            }
        }
        stopService();
        run(400);
        System.out.println(screen(activity));
    }

    // Robolectric loads this class again in its own class loader: the arguments go as properties.
    public static void main(String[] args) {
        System.setProperty("phone.photos", args[0]);
        if (args.length > 1) {
            System.setProperty("phone.port", args[1]);
        }
        Result result = JUnitCore.runClasses(Phone.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
