/*
 * Shows three setup steps and a hint for the transfer service, driven by local broadcasts from
 * TransferService. onResume registers the receiver and starts the service unless the user switched
 * it off and it isn't running; onPause unregisters it. Each connection-state broadcast syncs the
 * action-bar toggle, chooses between the main and off layouts and rewrites the steps through
 * updateState. The toggle and the off hint start or stop the service, and a step's help opens a
 * HelpDialog and logs the text to analytics.
 */
package net.dratero.photostopc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

import net.dratero.photostopc.data.Analytics;

import java.util.HashMap;
import java.util.Map;

public class MainFragment extends SherlockFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, HelpListener {

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts reach it only while the
     * fragment is resumed; it routes each of the two actions to its handler and ignores anything
     * else.
     */
    BroadcastReceiver connectionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context cntxt, Intent intent) {
            if (intent.getAction() == TransferService.INTENT_CONNECTIONSTATE) {
                onConnectionState(cntxt, intent);
            } else if (intent.getAction() == TransferService.INTENT_WEBREQUEST) {
                onWebRequest(cntxt, intent);
            }
        }

        // Reads the state, URL, wifi name and readiness flags from the extras, then applies them
        // in order: progress spinner, toggle, visible layout, and step texts via updateState. The
        // readiness flags are only logged.
        private void onConnectionState(Context cntxt, Intent intent) {
            String url = intent.getStringExtra("EXTRA_CONNECTIONURL");
            String wifiSsid = intent.getStringExtra("EXTRA_CONNECTIONWIFI");
            ConnectionState connectionState = (ConnectionState) intent.getSerializableExtra("EXTRA_CONNECTIONSTATE");
            boolean isWebServerReady = intent.getBooleanExtra("EXTRA_WEBSERVERREADY", false);
            boolean isMediaHistoryReady = intent.getBooleanExtra("EXTRA_MEDIAHISTORYREADY", false);

            // The spinner turned on by startTransfer or stopTransfer stays up while the state is
            // INITIALISING or STOPPING and is hidden for any other state.
            if (connectionState != ConnectionState.INITIALISING && connectionState != ConnectionState.STOPPING) {
                getActivity().setProgressBarIndeterminateVisibility(false);
            }

            //sort out the toggle switch
            if (menu != null) {
                // Reached only after onCreateOptionsMenu has stored the menu; the toggle is the
                // action view of the menu_toggle item.
                CompoundButton tb = (CompoundButton) menu.findItem(R.id.menu_toggle).getActionView();
                if (tb != null) {
                    boolean isChecked = tb.isChecked();
                    // The toggle counts as on for every state except STOPPED, STOPPING and
                    // UNSTARTED.
                    boolean realState = connectionState != ConnectionState.STOPPED
                            && connectionState != ConnectionState.STOPPING
                            && connectionState != ConnectionState.UNSTARTED;
                    // The listener is detached meanwhile, so only a user's tap starts or stops the
                    // service and sets stoppedByUser.
                    if (isChecked != realState) {
                        tb.setOnCheckedChangeListener(null);
                        tb.setChecked(realState);
                        tb.setOnCheckedChangeListener(MainFragment.this);
                    }
                }
            }
            // Unlike the toggle, STOPPING still keeps the main layout, so only STOPPED and
            // UNSTARTED swap in the off layout with its restart link.
            boolean displayOn = connectionState != ConnectionState.STOPPED && connectionState != ConnectionState.UNSTARTED;
            if (displayOn) {
                if (mainLayout.getVisibility() != View.VISIBLE) {
                    mainLayout.setVisibility(View.VISIBLE);
                }
                if (offLayout.getVisibility() == View.VISIBLE) {
                    offLayout.setVisibility(View.GONE);
                }
            } else {
                if (mainLayout.getVisibility() == View.VISIBLE) {
                    mainLayout.setVisibility(View.GONE);
                }
                if (offLayout.getVisibility() != View.VISIBLE) {
                    offLayout.setVisibility(View.VISIBLE);
                }
            }
            updateState(connectionState, url, wifiSsid);
            Logger.logDebug(getClass().getName(), "STEPVIEW Fragment Receiver %s %s isWebServerReady=%s isMediaHistoryReady=%s", connectionState.name(), url, isWebServerReady, isMediaHistoryReady);
        }

        // Sends one analytics event per web request, named "WebRequest " followed by the media
        // type extra.
        private void onWebRequest(Context cntxt, Intent intent) {
            String requestMediaType = intent.getStringExtra("EXTRA_MEDIAITEMTYPENAME");
            Analytics.logEvent(String.format("WebRequest %s", requestMediaType));
        }
    };

    private StepView firstStep;
    private StepView secondStep;
    private StepView thirdStep;
    private TextView hintText;
    /**
     * User chosen off state.
     */
    private boolean stoppedByUser = false;
    /**
     * mainLayout holds the steps; offLayout is shown in its place while the service is off, and
     * the receiver and onResume switch between the two.
     */
    RelativeLayout mainLayout;
    private TextView offHintText;
    RelativeLayout offLayout;
    /**
     * Targets TransferService; built in onActivityCreated and reused for every start and stop, so
     * startTransfer and stopTransfer need it set first.
     */
    private Intent transferIntent;

    public static boolean isReady() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps fields such as stoppedByUser across configuration changes,
        // while the views are still rebuilt in onCreateView.
        setRetainInstance(true);
        // Needed for onCreateOptionsMenu to run, which is where the toggle gets its listener.
        setHasOptionsMenu(true);
    }

    /**
     * Null until onCreateOptionsMenu runs; the receiver skips syncing the toggle while it is null.
     */
    Menu menu = null;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_main, menu);
        this.menu = menu;

        // The fragment listens to the toggle from the start; the receiver later detaches and
        // reattaches this same listener when it syncs the toggle.
        CompoundButton tb = (CompoundButton) menu.findItem(R.id.menu_toggle).getActionView();
        tb.setOnCheckedChangeListener(this);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        transferIntent = new Intent(getActivity(), TransferService.class);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Binds the steps, hints and both layouts; each step reports help clicks back to showHelp,
        // and a tap on the off hint reaches onClick.
        View v = inflater.inflate(R.layout.fragment_main, container, false);
        firstStep = (StepView) v.findViewById(R.id.first_text);
        secondStep = (StepView) v.findViewById(R.id.second_text);
        thirdStep = (StepView) v.findViewById(R.id.third_text);
        hintText = (TextView) v.findViewById(R.id.hint_text);
        firstStep.setStepHelpClickedListener(this);
        secondStep.setStepHelpClickedListener(this);
        thirdStep.setStepHelpClickedListener(this);
        mainLayout = (RelativeLayout) v.findViewById(R.id.main_rellayout);
        offLayout = (RelativeLayout) v.findViewById(R.id.off_rellayout);
        offHintText = (TextView) v.findViewById(R.id.off_hint_text);
        offHintText.setOnClickListener(this);
        return v;
    }

    @Override
    public void onStart() {

        super.onStart();
    }

    private void startTransfer() {
        // Turns on the spinner, which the receiver hides once a state other than INITIALISING or
        // STOPPING arrives; the two debug lines record the calling thread around startService.
        getActivity().setProgressBarIndeterminateVisibility(true);
        Logger.logDebug(getClass().getName(), "startListener started thread %s", Thread.currentThread().getName());
        getActivity().startService(transferIntent);
        Logger.logDebug(getClass().getName(), "startListener ended thread %s", Thread.currentThread().getName());
    }

    private void stopTransfer() {
        // The spinner stays up until a broadcast reports a state other than INITIALISING or
        // STOPPING.
        getActivity().setProgressBarIndeterminateVisibility(true);
        getActivity().stopService(transferIntent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering before startTransfer lets the receiver catch state broadcasts sent once the
        // service starts.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TransferService.INTENT_CONNECTIONSTATE);
        intentFilter.addAction(TransferService.INTENT_WEBREQUEST);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(connectionReceiver, intentFilter);
        // The service is started on every resume except when it isn't running and the user
        // switched it off; then only the off layout with its restart link shows. E.g. running and
        // stopped by the user still calls startTransfer, since the first test fails.
        if (!TransferService.isRunning() && stoppedByUser) {
            //show only link to restart
            mainLayout.setVisibility(View.GONE);
            offLayout.setVisibility(View.VISIBLE);
        } else {
            startTransfer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches the registration in onResume, so no broadcast touches the views while paused.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(connectionReceiver);
    }

    /**
     * Maps each connection state to the three step states, their texts and the hint; every state,
     * default included, is also logged to analytics by name.
     */
    private void updateState(ConnectionState state, String url, String wifiSsid) {

        switch (state) {
            // READY: the first two steps are done and the third, showing the URL, is current with
            // the wifi hint as its help; the hint text is filled in but kept invisible because the
            // step carries it.
            case READY:

                firstStep.setStateAndTextResource(StepView.STATE_DONE, R.string.first_on_string);
                // The wifi SSID fills the placeholder of second_on_string, and the URL fills the
                // third step's string the same way.
                secondStep.setStateAndText(StepView.STATE_DONE, String.format(getString(R.string.second_on_string), wifiSsid));
                thirdStep.setStateTextAndHelp(StepView.STATE_CURRENT, String.format(getString(R.string.third_off_string), url), String.format(getString(R.string.hint_string_wifi_ready), wifiSsid));
                hintText.setText(String.format(getString(R.string.hint_string_wifi_ready), wifiSsid));
                hintText.setVisibility(View.INVISIBLE);
                break;
            // RECEIVING: all three steps are done and the receiving hint is shown below them.
            case RECEIVING:

                firstStep.setStateAndTextResource(StepView.STATE_DONE, R.string.first_on_string);
                secondStep.setStateAndText(StepView.STATE_DONE, String.format(getString(R.string.second_on_string), wifiSsid));
                thirdStep.setStateAndText(StepView.STATE_DONE, String.format(getString(R.string.third_on_string), url));
                hintText.setText(R.string.hint_string_wifi_receiving);
                hintText.setVisibility(View.VISIBLE);
                break;
            // WIFI_DISCONNECTED and WIFI_DISABLED make step two or step one current with the
            // matching hint as its help, and clear the later steps to inactive with empty text.
            case WIFI_DISCONNECTED:
                firstStep.setStateAndTextResource(StepView.STATE_DONE, R.string.first_on_string);
                secondStep.setStateTextResourceAndHelpResource(StepView.STATE_CURRENT, R.string.second_off_string, R.string.hint_string_wifi_disconnected);
                thirdStep.setStateAndText(StepView.STATE_INACTIVE, "");
                hintText.setText(R.string.hint_string_wifi_disconnected);
                hintText.setVisibility(View.INVISIBLE);
                break;
            case WIFI_DISABLED:
                firstStep.setStateTextResourceAndHelpResource(StepView.STATE_CURRENT, R.string.first_off_string, R.string.hint_string_wifi_disabled);
                secondStep.setStateAndText(StepView.STATE_INACTIVE, "");
                thirdStep.setStateAndText(StepView.STATE_INACTIVE, "");
                hintText.setText(R.string.hint_string_wifi_disabled);
                hintText.setVisibility(View.INVISIBLE);
                break;
            // BAD_PORT and MEDIASTORE_FAILED blank every step and show only the matching hint,
            // visible.
            case BAD_PORT:
                firstStep.setStateAndText(StepView.STATE_INACTIVE, "");
                secondStep.setStateAndText(StepView.STATE_INACTIVE, "");
                thirdStep.setStateAndText(StepView.STATE_INACTIVE, "");
                hintText.setText(R.string.hint_string_bad_port);
                hintText.setVisibility(View.VISIBLE);
                break;
            case MEDIASTORE_FAILED:
                firstStep.setStateAndText(StepView.STATE_INACTIVE, "");
                secondStep.setStateAndText(StepView.STATE_INACTIVE, "");
                thirdStep.setStateAndText(StepView.STATE_INACTIVE, "");
                hintText.setText(R.string.hint_string_mediastore_failed);
                hintText.setVisibility(View.VISIBLE);
                break;
            // Any other state, such as STOPPED, UNSTARTED or INITIALISING, blanks the steps and
            // sets the off hint without showing it.
            default:
                firstStep.setStateAndText(StepView.STATE_INACTIVE, "");
                secondStep.setStateAndText(StepView.STATE_INACTIVE, "");
                thirdStep.setStateAndText(StepView.STATE_INACTIVE, "");
                hintText.setText(R.string.hint_string_off);
                hintText.setVisibility(View.INVISIBLE);
        }
        Analytics.logEvent(state.toString());
    }

    @Override
    public void onClick(View v) {
        // Only the off hint is wired to this listener; tapping it starts the service from the off
        // layout.
        switch (v.getId()) {
            case R.id.off_hint_text:
            startTransfer();
            break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Fires for user taps: the receiver detaches it while it syncs the toggle.
        switch (buttonView.getId()) {
            case R.id.toggle_button:
                // Switching off records stoppedByUser before stopping, so a later onResume leaves
                // the service stopped instead of restarting it.
                if (isChecked) {
                    Analytics.logEvent("Toggle_ON");
                    startTransfer();
                } else {
                    Analytics.logEvent("Toggle_OFF");
                    stoppedByUser = true;
                    stopTransfer();
                }
                break;
        }
    }

    /**
     * From Honeycomb on, execute runs tasks one at a time, so the thread pool executor is used to
     * let tasks run in parallel; older versions fall back to execute. MediaModel starts
     * SessionsTask through this.
     */
    public static void executeTask(AsyncTask task, Object... objects){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, objects);
        }else {
            task.execute(objects);
        }
    }

    @Override
    public void showHelp(String helpText) {
            // The dialog goes to the activity's support fragment manager under the tag helpalert,
            // and the help text is sent as the HelpText parameter of a single analytics event.
            HelpDialog.newInstance(helpText).show(getSherlockActivity().getSupportFragmentManager(), "helpalert");
        Map<String, String> params = new HashMap<String, String>();
        params.put("HelpText", helpText);
        Analytics.logEvent("Step Help Clicked", params);
    }

}
