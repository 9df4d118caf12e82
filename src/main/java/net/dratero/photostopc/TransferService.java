/*
 * Runs as a started service that brings up the photo web server and reports one combined status.
 * onStartCommand starts a PrefsLoadTask, and its onPreferencesLoaded callback creates the
 * MediaModel, a WebServer on the stored port and the WifiStateMonitor, then asks the monitor to
 * check Wi-Fi. Network, model and server callbacks each update their piece of state and call
 * broadcastState. broadcastState turns that state into a single ConnectionState in currentState
 * and sends it, with the address and SSID, over LocalBroadcastManager. Server and request
 * callbacks arrive on other threads and are posted to the Handler first. onDestroy sets stopping,
 * so the final reports show STOPPING and then STOPPED.
 */
package net.dratero.photostopc;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Formatter;

import net.dratero.photostopc.data.LicenseManager;

/**
 * Runs the web server while started: loads the preferences, checks Wi-Fi, loads the photo list,
 * and broadcasts the resulting ConnectionState to MainFragment.
 */
public class TransferService extends Service implements NetworkStateListener, ModelListener, StatusCallback {
    public static final String INTENT_CONNECTIONSTATE = "net.dratero.photostopc.TransferService.INTENT_CONNECTIONSTATE";
    public static final String INTENT_WEBREQUEST = "net.dratero.photostopc.TransferService.INTENT_WEBREQUEST";

    /**
     * Static and volatile so that isRunning can be asked without the service instance, from any
     * thread. It is set in onCreate and cleared in onDestroy.
     */
    private static volatile boolean running = false;

    // Set by PrefsLoadTask.
    LicenseManager licenseManager = null;
    SharedPreferences prefs = null;
    PrefsLoadTask prefsLoadTask = null;

    private Handler handler;
    private WebServer webServer = null;
    private MediaModel mediaModel = null;
    private WifiStateMonitor wifiStateMonitor = null;
    private NetworkStatus networkStatus = null;
    /**
     * The server flags are cleared whenever a new WebServer is made and set only inside the
     * runnable that onStateUpdate posts. currentState reads them together with the network status
     * and the load state.
     */
    private boolean serverListening = false;
    private boolean serverReceiving = false;
    private boolean serverFailed = false;
    private boolean mediaHistoryReady = false;
    private LoadState loadState = LoadState.NONE;
    private boolean stopping = false;
    private boolean stopped = false;

    /**
     * Any Wi-Fi state or network change reruns the monitor's check, whose result returns through
     * onNetworkStatus. Before the preferences load there is no monitor, so such broadcasts are
     * ignored.
     */
    private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (wifiStateMonitor != null) {
                wifiStateMonitor.startTask();
            }
        }
    };

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        handler = new Handler();
        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(wifiReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The current state goes out first, so a screen that starts the service gets an answer
        // before any loading finishes.
        broadcastState();
        if (prefsLoadTask == null) {
            prefsLoadTask = new PrefsLoadTask(this);
            MainFragment.executeTask(prefsLoadTask, this);
        }
        // START_STICKY asks the system to recreate the service if its process is killed while
        // started.
        return START_STICKY;
    }

    void onPreferencesLoaded() {
        if (stopping) {
            return;
        }
        int port;
        try {
            // The port preference is stored as a string, and 8000 is used when none is stored.
            port = Integer.parseInt(prefs.getString("pref_port", "8000"));
        } catch (NumberFormatException e) {
            port = -1; // the server fails to open it and reports BAD_PORT
        }
        // The model is created once per service and passed to every later server's RequestRouter.
        if (mediaModel == null) {
            mediaModel = new MediaModel(this, this);
        }
        // A reload with a different port stops and drops the running server, while the same port
        // keeps it. Example: a server runs on 8000 and the preference now reads 9001, so 8000 is
        // stopped and a new server is created on 9001.
        if (webServer != null && webServer.getPort() != port) {
            webServer.stopServer();
            webServer = null;
        }
        if (webServer == null) {
            // The flags are cleared so the new server starts from INITIALISING instead of
            // inheriting the old server's listening, receiving or failed state.
            serverListening = serverReceiving = serverFailed = false;
            webServer = new WebServer(port, getPackageName(), new RequestRouter(mediaModel, this), this);
        }
        if (wifiStateMonitor == null) {
            wifiStateMonitor = new WifiStateMonitor((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE), this);
        }
        // The check runs on every load, even when the monitor already exists, so the new server's
        // state broadcast gets fresh network status.
        wifiStateMonitor.startTask();
        broadcastState();
    }

    @Override
    public void onDestroy() {
        running = false;
        // stopping is set before anything else, so currentState reports STOPPING, a late
        // onPreferencesLoaded returns at once, and the old server's final report counts as the
        // stop.
        stopping = true;
        unregisterReceiver(wifiReceiver);
        if (mediaModel != null && mediaModel.loader != null) {
            // the photo list stays for requests still in flight; its query and observer go
            mediaModel.loader.unregisterListener(mediaModel);
            mediaModel.loader.reset();
        }
        // With a server, STOPPED arrives later, when its loop ends and reports active false.
        // Without one there is nothing to wait for, so STOPPED is set at once.
        if (webServer != null) {
            webServer.stopServer();
        } else {
            stopped = true;
        }
        broadcastState();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onNetworkStatus(NetworkStatus networkStatus) {
        this.networkStatus = networkStatus;
        broadcastState();
    }

    @Override
    public void onModelUpdate(boolean updateComplete, LoadState loadState) {
        // OR-ed so that once a complete update has arrived, the history stays ready through later
        // partial updates.
        mediaHistoryReady |= updateComplete;
        this.loadState = loadState;
        broadcastState();
    }

    // Called on a request handler's thread with the served item's name.
    @Override
    public void onMessage(final String message) {
        // Moves the local broadcast from the request handler's thread onto the main thread, where
        // the state broadcasts are also sent.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(INTENT_WEBREQUEST);
                intent.putExtra("EXTRA_MEDIAITEMTYPENAME", message);
                LocalBroadcastManager.getInstance(TransferService.this).sendBroadcast(intent);
            }
        });
    }

    // Called on the server's thread: (true, false, false) once it listens, (true, true, false)
    // once it has served a request, startFailed when it could not open its port, and active
    // false when its loop has ended.
    @Override
    public void onStateUpdate(final boolean active, final boolean ready, final boolean startFailed) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A failed start wins over everything else. An active report sets listening, and
                // once ready it also sets receiving, which stays set until a new server replaces
                // this one. An inactive report counts only while stopping.
                if (startFailed) {
                    serverFailed = true;
                } else if (active) {
                    serverListening = true;
                    serverReceiving |= ready;
                } else if (stopping) {
                    stopped = true;
                } else {
                    return; // a replaced server has ended
                }
                broadcastState();
            }
        });
    }

    /**
     * Earlier checks take precedence: stopping, then a bad port, then a failed MediaStore, then
     * missing network status or a server that is not yet listening, then the Wi-Fi state. Example:
     * a listening server that has already served, with Wi-Fi now disconnected, gives
     * WIFI_DISCONNECTED. Only with no Wi-Fi problem does serverReceiving choose RECEIVING over
     * READY.
     */
    private ConnectionState currentState() {
        if (stopping) {
            return stopped ? ConnectionState.STOPPED : ConnectionState.STOPPING;
        } else if (serverFailed) {
            return ConnectionState.BAD_PORT;
        } else if (loadState == LoadState.MEDIASTORE_FAILED) {
            return ConnectionState.MEDIASTORE_FAILED;
        } else if (networkStatus == null || !serverListening) {
            return ConnectionState.INITIALISING;
        } else if (networkStatus.state == NetworkState.WIFI_DISABLED) {
            return ConnectionState.WIFI_DISABLED;
        } else if (networkStatus.state == NetworkState.WIFI_DISCONNECTED) {
            return ConnectionState.WIFI_DISCONNECTED;
        }
        return serverReceiving ? ConnectionState.RECEIVING : ConnectionState.READY;
    }

    private void broadcastState() {
        Intent intent = new Intent(INTENT_CONNECTIONSTATE);
        intent.putExtra("EXTRA_CONNECTIONSTATE", currentState());
        // The address and SSID are added only once both network status and a server exist. The URL
        // is built from the Wi-Fi IP, formatted as dotted text.
        if (networkStatus != null && webServer != null) {
            intent.putExtra("EXTRA_CONNECTIONURL", webServer.buildUrl(Formatter.formatIpAddress(networkStatus.ipAddress)));
            intent.putExtra("EXTRA_CONNECTIONWIFI", networkStatus.ssid);
        }
        // Sent in every state, including stopping and failure, so the receiver always learns
        // whether the server listens and the history is ready.
        intent.putExtra("EXTRA_WEBSERVERREADY", serverListening);
        intent.putExtra("EXTRA_MEDIAHISTORYREADY", mediaHistoryReady);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
