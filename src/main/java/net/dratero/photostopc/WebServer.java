/*
 * A server thread that starts itself when constructed. It opens a ServerSocket on the given port
 * and hands each accepted connection to a RequestHandler on a cached thread pool. A weakly held
 * StatusCallback gets a state report at start, once when ready first turns true, and on exit.
 * stopServer clears running and closes the socket, which unblocks accept.
 */
package net.dratero.photostopc;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WebServer extends Thread {

	protected RequestRouter router;
	protected ServerSocket serverSocket;

	protected String serverName;
	protected int port;

	private ExecutorService executor; // thread pool for request handlers
	private boolean running = true;
	/**
	 * Written by handler threads and read by the accept loop, hence volatile.
	 */
	volatile boolean ready = false;
	private boolean readyNotified = false;
	private boolean startFailed = false;
	private final Object socketLock = new Object();
	/**
	 * Held weakly so the server does not keep the listener alive; callbacks are skipped once it
	 * has been collected.
	 */
	private WeakReference<StatusCallback> listenerRef = null;

	public WebServer(int port, String webappName, RequestRouter router, StatusCallback listener) {
		this.port = port;
		this.serverName = webappName;
		this.router = router;
		executor = Executors.newCachedThreadPool();
		if (listener != null)
			listenerRef = new WeakReference<StatusCallback>(listener);
		start();
	}

	public String buildUrl(String ip) {
		return "http://" + ip + (port == 80 ? "" : ":" + port) + "/";
	}

	// stop webserver
	public void stopServer() {
		running = false;
		// Closing makes the blocked accept throw, and the loop then sees running false.
		closeSocket();
	}

	@Override
	public void run() {
		openSocket();
		Logger.logDebug(getClass().getName(), "New WebServer.run");
		// When already ready, the accept loop does not notify a second time.
		if (MainFragment.isReady()) {
			ready = true;
			readyNotified = true;
		}
		// Sent even if opening failed; startFailed then reports the failure and the loop is
		// skipped because serverSocket is null.
		notifyReadyListener(true);
		while (running && serverSocket != null) {
			try {
				ServerSocket listeningSocket;
				synchronized (socketLock) {
					listeningSocket = serverSocket;
				}
				if (listeningSocket != null) {
					Socket socket = listeningSocket.accept(); // blocking
					executor.submit(new RequestHandler(this, socket));
					// Checked right after each accept, so a ready flag set by a handler is
					// reported when the next connection arrives.
					if (!readyNotified && ready) {
						readyNotified = true;
						notifyReadyListener(true);
					}
				}
			} catch (IOException e) {
				Logger.logError(getClass().getName(), "IO Exception in run", e);
			}
		}
		closeSocket();
		Logger.logDebug(getClass().getName(),
				"Just out of webserver loop, calling notifyReadyListener(false), on thread %s",
				Thread.currentThread().getName());
		// Cleared first so the final report carries active false and ready false.
		ready = false;
		notifyReadyListener(false);
	}

	private void openSocket() {
		synchronized (socketLock) {
			try {
				serverSocket = new ServerSocket(port);
			} catch (IOException e) {
				serverSocket = null;
				Logger.logError(getClass().getName(), "Exception starting ServerSocket", e);
				startFailed = true;
			} catch (IllegalArgumentException e) {
				serverSocket = null;
				Logger.logError(getClass().getName(), "IllegalArgumentException starting ServerSocket",
						e);
				startFailed = true;
			}
		}
	}

	private void closeSocket() {
		synchronized (socketLock) {
			if (serverSocket != null && !serverSocket.isClosed()) {
				try {
					serverSocket.close();
				} catch (IOException e) {
					// Dropping the reference ends the loop, which requires a non-null socket.
					serverSocket = null;
				}
			}
		}
	}

	private void notifyReadyListener(boolean active) {
		if (listenerRef != null) {
			StatusCallback listener = listenerRef.get();
			if (listener != null)
				listener.onStateUpdate(active, ready, startFailed);
		}
	}

	void notifyPathServed(String msg) {
		if (listenerRef != null) {
			StatusCallback listener = listenerRef.get();
			if (listener != null)
				listener.onMessage(msg);
		}
	}

	public boolean isRunning() {
		return running;
	}

	public boolean hasStartFailed() {
		return startFailed;
	}

	public int getPort() {
		return port;
	}

	/**
	 * Codes not listed map to "501 Not Implemented".
	 */
	static String getStatusText(int code) {

		String rc;
		switch (code) {
			case 200:
				rc = "200 OK";
				break;
			case 400:
				rc = "400 Bad Request";
				break;
			case 403:
				rc = "403 Forbidden";
				break;
			case 404:
				rc = "404 Not Found";
				break;
			case 302: // Forwarding!
				rc = "302 Moved Temporarily";
				break;
			case 500:
				rc = "500 Internal Server Error";
				break;
			case 501:
			default:
				rc = "501 Not Implemented";
				break;

		}
		return rc;
	}

}
