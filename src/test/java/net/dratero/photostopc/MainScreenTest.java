/*
 * Robolectric tests of the main screen's three steps, hint, toggle and menu, driven through Phone,
 * which launches MainActivity, fakes Wi-Fi and photos, and starts and stops TransferService as
 * asked. Most tests set Wi-Fi, photos and the port preference first, then await a step pattern
 * from states. The pattern has three digits for the first, second and third step: 0 inactive, 1
 * current, 2 done. "2 2 1" is the ready screen, with Wi-Fi on and connected and the browser step
 * current. The After method closes the screen and stops the service, so no server or receiver
 * carries over into the next test.
 */
package net.dratero.photostopc;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import static net.dratero.photostopc.Fixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Phone phone = new Phone();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private int port;

    /**
     * The port goes in as text, so a test can store a value that is not a number.
     */
    private void start(String port) throws Exception {
        phone.setPort(port);
        controller = phone.launch();
        activity = controller.get();
    }

    /**
     * Wi-Fi is connected and one photo installed before launch, on a port found free, and then the
     * test waits for the ready pattern.
     */
    private void startReady() throws Exception {
        phone.connectWifi("HomeWifi");
        phone.installPhotos(Fixture.photos(folder.getRoot(), 1));
        port = Fixture.freePort();
        start(Integer.toString(port));
        await(phone, () -> states().equals("2 2 1"));
    }

    /**
     * Reads each step's state from what StepView saves and joins the three with spaces. Example:
     * "2 1 0" when Wi-Fi is on but not connected.
     */
    private String states() {
        return Phone.stepState(Phone.step(activity, R.id.first_text)) + " "
                + Phone.stepState(Phone.step(activity, R.id.second_text)) + " "
                + Phone.stepState(Phone.step(activity, R.id.third_text));
    }

    /**
     * Returns null while the hint view is not shown, so comparing it with an expected string stays
     * false until the hint appears.
     */
    private String hint() {
        TextView hint = (TextView) activity.findViewById(R.id.hint_text);
        return hint.isShown() ? hint.getText().toString() : null;
    }

    @After
    public void close() throws Exception {
        phone.close();
    }

    @Test
    public void opensWithThreeStepsHintToggleAndMenu() throws Exception {
        // No port, Wi-Fi or photos are set up here, because only the layout, the toggle and the
        // session-start log line are checked.
        activity = phone.launch().get();
        assertTrue(Phone.step(activity, R.id.first_text).isShown());
        assertTrue(Phone.step(activity, R.id.second_text).isShown());
        assertTrue(Phone.step(activity, R.id.third_text).isShown());
        assertNotNull(activity.findViewById(R.id.hint_text));
        assertNotNull(Phone.toggle(activity));
        assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream()
                .anyMatch(log -> log.msg.equals("session start: " + MainActivity.class.getName())));
    }

    @Test
    public void readyShowsTheAddressThenReceivingOnceServed() throws Exception {
        startReady();
        String url = "http://127.0.0.1:" + port + "/";
        assertEquals("2. Connected to \"HomeWifi\"", Phone.stepText(Phone.step(activity, R.id.second_text)));
        assertEquals("3. Open " + url + " in your computer's browser", Phone.stepText(Phone.step(activity, R.id.third_text)));
        assertTrue(Phone.toggle(activity).isChecked());
        // The licence record was loaded and kept.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getLong("LicenseManager.KEY_PREFS_LICENSEDATE", -1) > 0);

        // A browser loads the page, then what it links: the server reports once it has served.
        Fixture.get(port, "/");
        Fixture.get(port, "/raw/stylesheet.css");
        Fixture.get(port, "/raw/main.js");
        // "2 2 2", all three steps done, is the receiving screen, reached once the server reports
        // that it has served.
        await(phone, () -> states().equals("2 2 2"));
        assertEquals("3. Your computer is browsing " + url, Phone.stepText(Phone.step(activity, R.id.third_text)));
        assertEquals(activity.getString(R.string.hint_string_wifi_receiving), hint());
    }

    @Test
    public void wifiDisabledThenDisconnectedThenReady() throws Exception {
        phone.installPhotos(Fixture.photos(folder.getRoot(), 1));
        // With Wi-Fi turned off before launch, only the first step is current.
        phone.wifiManager.setWifiEnabled(false);
        start(Integer.toString(Fixture.freePort()));
        await(phone, () -> states().equals("1 0 0"));
        assertEquals("1. Turn on Wi-Fi", Phone.stepText(Phone.step(activity, R.id.first_text)));

        phone.wifiManager.setWifiEnabled(true);
        // The service learns of the change only through this broadcast, which reruns its Wi-Fi
        // check; the state then moves to "2 1 0", enabled but not connected.
        phone.application.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        await(phone, () -> states().equals("2 1 0"));

        phone.connectWifi("HomeWifi");
        // A network change with a connection in place brings the ready pattern.
        phone.application.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        await(phone, () -> states().equals("2 2 1"));
    }

    @Test
    public void badPortWhenThePortIsTaken() throws Exception {
        phone.connectWifi("HomeWifi");
        phone.installPhotos(Fixture.photos(folder.getRoot(), 1));
        // Holding a socket on the port makes the server's bind fail, so it reports startFailed and
        // the service's state becomes BAD_PORT.
        try (ServerSocket taken = new ServerSocket(0)) {
            start(Integer.toString(taken.getLocalPort()));
            await(phone, () -> activity.getString(R.string.hint_string_bad_port).equals(hint()));
        }
        // With a bad port, no step is current and all three read 0.
        assertEquals("0 0 0", states());
    }

    @Test
    public void badPortWhenNotANumberThenTheNewPortOnTheNextStart() throws Exception {
        phone.connectWifi("HomeWifi");
        phone.installPhotos(Fixture.photos(folder.getRoot(), 1));
        // "80x" fails Integer.parseInt, so the service uses port -1, which cannot be opened, and
        // the state becomes BAD_PORT.
        start("80x");
        await(phone, () -> activity.getString(R.string.hint_string_bad_port).equals(hint()));

        port = Fixture.freePort();
        phone.setPort(Integer.toString(port));
        // A new start command with a valid port stored must bring the steps back to ready and
        // serve the gallery on that port.
        activity.startService(new Intent(activity, TransferService.class));
        await(phone, () -> states().equals("2 2 1"));
        // The gallery links the one installed photo's thumbnail, id 1 at rotation 0.
        assertTrue(Fixture.get(port, "/").contains("/thumbnail/1_0.jpg"));
    }

    /** A MediaStore that answers no cursor. */
    public static class NoMediaStore extends PhotoFolderProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }
    }

    @Test
    public void mediaStoreFailedWhenThePhotosCannotBeRead() throws Exception {
        phone.connectWifi("HomeWifi");
        // Installed instead of installPhotos, so the photo list cannot be read and the service
        // reports MEDIASTORE_FAILED.
        Robolectric.setupContentProvider(NoMediaStore.class, "media");
        start(Integer.toString(Fixture.freePort()));
        await(phone, () -> activity.getString(R.string.hint_string_mediastore_failed).equals(hint()));
    }

    @Test
    public void toggleOffStopsTheServiceAndToggleOrLinkStartsIt() throws Exception {
        startReady();
        // Turning the toggle off stops the service, and the off layout shows once the service is
        // gone.
        Phone.toggle(activity).performClick();
        await(phone, () -> activity.findViewById(R.id.off_rellayout).isShown());
        assertFalse(TransferService.isRunning());
        assertFalse(Phone.toggle(activity).isChecked());

        // Turned off by the user, resuming the screen keeps it off.
        controller.pause().resume();
        // 300 ms gives any start that the resume might ask for time to run before the off screen
        // is checked.
        phone.run(300);
        assertTrue(activity.findViewById(R.id.off_rellayout).isShown());

        // The off screen's hint text starts the service again, just as the toggle does below.
        activity.findViewById(R.id.off_hint_text).performClick();
        await(phone, () -> states().equals("2 2 1"));
        assertTrue(Phone.toggle(activity).isChecked());

        Phone.toggle(activity).performClick();
        await(phone, () -> activity.findViewById(R.id.off_rellayout).isShown());
        Phone.toggle(activity).performClick();
        await(phone, () -> states().equals("2 2 1"));
    }

    @Test
    public void helpOfTheCurrentStepShowsInADialog() throws Exception {
        startReady();
        // The help button of the third step, the current one on the ready screen.
        Phone.step(activity, R.id.third_text).findViewById(R.id.helpbtn).performClick();
        phone.run(50);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The message is the ready hint with the quoted SSID filled in.
        assertEquals(activity.getString(R.string.hint_string_wifi_ready, "\"HomeWifi\""), dialog.getMessage().toString());
        // OK has no listener, so the click only dismisses the dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        phone.run(50);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void stepsKeepTheirStateAcrossAConfigurationChange() throws Exception {
        startReady();
        // rotate saves the screen's state, ends the screen and builds a new MainActivity from that
        // bundle. The steps and the help button must come back as they were.
        activity = phone.rotate().get();
        assertEquals("2 2 1", states());
        assertTrue(Phone.step(activity, R.id.third_text).findViewById(R.id.helpbtn).isShown());
    }

    @Test
    public void settingsShowsTheNewPortAsSummaryAndLogsIt() throws Exception {
        activity = phone.launch().get();
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The settings screen is built from the intent the menu item recorded, because Robolectric
        // records started activities instead of starting them.
        MyPreferencesActivity settings = Robolectric.buildActivity(MyPreferencesActivity.class, intent).setup().get();
        EditTextPreference portPref = (EditTextPreference) settings.findPreference("pref_port");
        // Setting the text fires the preference change, which must update the summary to the new
        // port and log the event with it.
        portPref.setText("9001");
        assertEquals("9001", portPref.getSummary());
        assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream()
                .anyMatch(log -> log.msg.equals("event: Port Pref Changed {Port Number=9001}")));
    }

    @Test
    public void rateNowOpensTheStoreOrShowsAToast() throws Exception {
        activity = phone.launch().get();
        shadowOf(activity).clickMenuItem(R.id.menu_ratenow);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The rate item opens the app's own store page by its package name.
        assertEquals(Uri.parse("market://details?id=net.dratero.photostopc"), intent.getData());

        // checkActivities(true) makes starting an activity that nothing can handle throw, and the
        // menu answers that with the toast.
        shadowOf(phone.application).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.menu_ratenow);
        assertEquals("Could not load Play Store", ShadowToast.getTextOfLatestToast());
    }
}
