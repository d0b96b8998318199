/*
 * Requests a first_seen value through FirstSeenRequest and stores it, with the running app
 * version, in SettingsManager. shouldFetchFirstSeen gates each request: a forced call always goes
 * ahead; otherwise a pending request, or a stored version equal to the running one, blocks it.
 * fetchFirstSeen sets the in-progress flag before sending and every callback clears it.
 * fetchFirstSeenFromApplication is the entry point that supplies the application context.
 */
package com.instabug.library.firstseen;

import android.content.Context;

import com.instabug.library.Instabug;
import com.instabug.library.networkv2.request.Request;
import com.instabug.library.settings.SettingsManager;
import com.instabug.library.util.DeviceStateProvider;
import com.instabug.library.util.InstabugSDKLogger;

import org.json.JSONObject;

public class FirstSeenFetcher {

    private static FirstSeenFetcher instance;
    /**
     * Set just before a request is sent and cleared on every callback path; while it is set,
     * unforced calls to shouldFetchFirstSeen return false.
     */
    boolean fetchInProgress;

    /**
     * Creates the single shared instance on first use; synchronized so that two concurrent first
     * calls cannot create two instances.
     */
    public synchronized static FirstSeenFetcher getInstance() {
        if (instance == null) {
            instance = new FirstSeenFetcher();
        }
        return instance;
    }

    /**
     * Synchronized, so the check in shouldFetchFirstSeen and the setting of fetchInProgress happen
     * together, and two unforced calls cannot both send a request.
     */
    public synchronized void fetchFirstSeen(final Context context, boolean shouldForce) {
        if (shouldFetchFirstSeen(context, shouldForce)) {
            fetchInProgress = true;
            FirstSeenRequest.getInstance().sendFirstSeenRequest(context, new Request.Callbacks<JSONObject, Throwable>() {
                @Override
                public void onSucceeded(JSONObject jsonObject) {

                    if (jsonObject != null) {
                        if (jsonObject.has("first_seen")) {
                            // Cleared before parsing, so a malformed value that throws below still
                            // releases the flag.
                            fetchInProgress = false;
                            try {
                                long firstSeen = jsonObject.getLong("first_seen");
                                // A value of -1 is not stored and does not mark the current
                                // version as fetched.
                                if (firstSeen != -1) {
                                    SettingsManager.getInstance().setFirstSeen(firstSeen);
                                    // Recording the version is what makes later unforced calls for
                                    // this same version skip the request.
                                    SettingsManager.getInstance().setLastAppVersion(DeviceStateProvider.getAppVersion(context));
                                }
                            } catch (Exception e) {
                                InstabugSDKLogger.e("IBG-Core", "Something went wrong while parsing first_seen response");
                            }

                        } else {
                            // Cleared on every outcome, so a failed or empty response does not
                            // block later fetches.
                            fetchInProgress = false;
                            InstabugSDKLogger.v("IBG-Core", "first_seen response doesn't has a key first_seen");

                        }
                    } else {
                        fetchInProgress = false;
                        InstabugSDKLogger.e("IBG-Core", "first_seen response is null");
                    }
                }

                @Override
                public void onFailed(Throwable throwable) {
                    fetchInProgress = false;
                    InstabugSDKLogger.e("IBG-Core", "Fetching first seen response ");
                }
            });
        }
    }

    public void fetchFirstSeenFromApplication(boolean shouldForce) {
        try {
            Context context = Instabug.getApplicationContext();
            if (context != null) {
                fetchFirstSeen(context, shouldForce);
            }
        } catch (Exception e) {
            InstabugSDKLogger.e("IBG-Core", "json exception while fetching first_seen request" + e.getMessage());

        }

    }

    public boolean shouldFetchFirstSeen(Context context, boolean shouldForce) {

        if (shouldForce) {
            return true;
        } else {
            if (fetchInProgress) {
                return false;
            } else if (SettingsManager.getInstance().getLastAppVersion() != null &&
                    DeviceStateProvider.getAppVersion(context).equals(SettingsManager.getInstance().getLastAppVersion())) {
                return false;
            } else {
                // Clearing the stored version before fetching means a failed or unusable response
                // leaves it unset, so the next unforced call tries again. For example, after an
                // upgrade from 1.0 to 1.1, the stored 1.0 is dropped here and 1.1 is written only
                // on success.
                SettingsManager.getInstance().setLastAppVersion(null);
                return true;
            }

        }
    }
}
