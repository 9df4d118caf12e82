/*
 * Routes session and event calls straight to the Flurry agent, and each wrapper does nothing when
 * isEnabled returns false.
 */
package net.dratero.photostopc.data;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.Map;

public class Analytics {

	/**
	 * This is the single switch every wrapper checks; it returns true here, so all calls reach
	 * Flurry.
	 */
	protected static boolean isEnabled() {
		return true;
	}

    public static void startSession(Context context, String apiKey) {
    	if (isEnabled()) {
    		FlurryAgent.onStartSession(context, apiKey);
    	}
    }
    
    public static void endSession(Context ctx) {
    	if (isEnabled()) {
    		FlurryAgent.onEndSession(ctx);
    	}
    }

    public static void logEvent(String eventId) {
    	if (isEnabled()) {
    		FlurryAgent.logEvent(eventId);
    	}
    }
    
    public static void logEvent(String eventId, Map parameters) {
    	if (isEnabled()) {
    		FlurryAgent.logEvent(eventId, parameters);
    	}
    }

}
