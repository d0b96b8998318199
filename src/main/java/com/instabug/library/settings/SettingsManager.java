/*
 * Process-wide settings behind a lazily made singleton. First seen, last app version and the
 * install id are read from and written to the core SharedPreferences on each call, fetched fresh
 * from the service locator. The remaining values sit in volatile fields or a concurrent map and
 * last only for the process. The persisted accessors fall back to -1 or null, or drop the write,
 * while no core preferences are available. getEarlyCurrentPlatform opens the core preferences
 * through the caller's context instead.
 */
package com.instabug.library.settings;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.instabug.library.internal.servicelocator.CoreServiceLocator;
import com.instabug.library.model.IBGTheme;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's settings. What must outlive the process (first seen, last app version, the install
 * uuid) is kept in the core preferences once the SDK has a context; the rest lives in memory.
 */
public class SettingsManager {

    /**
     * Preference keys; renaming one leaves the value stored under the old key unread.
     */
    private static final String KEY_FIRST_SEEN = "ib_first_seen";
    private static final String KEY_LAST_APP_VERSION = "ib_last_app_version";
    private static final String KEY_UUID = "ib_uuid";
    private static final String KEY_CURRENT_PLATFORM = "ib_current_platform";
    public static final int PLATFORM_NATIVE = 2;

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile SettingsManager instance;

    /**
     * Holds explicit settings only; absent features count as available.
     */
    private final Map<String, Boolean> featuresAvailability = new ConcurrentHashMap<>();
    /**
     * Each volatile field gives readers the latest set from any thread, but a read followed by a
     * write is not one atomic step.
     */
    private volatile String baseUrl;
    private volatile String appToken;
    private volatile boolean v3SessionEnabled = true;
    private volatile boolean shouldCaptureDialog = true;
    private volatile boolean screenshotByMediaProjectionEnabled;
    private volatile boolean screenCurrentlyRecorded;
    private volatile IBGTheme ibgTheme;
    private volatile int primaryColor = 0xFF1D82DC;
    private volatile ReproConfigurations reproConfigurations;
    /**
     * Starts as an empty array rather than null.
     */
    private volatile int[] ignoredViewsIds = new int[0];

    public static SettingsManager getInstance() {
        // The unlocked check skips the lock once the instance exists. The second check, under the
        // lock, keeps two first callers from making two instances.
        if (instance == null) {
            synchronized (SettingsManager.class) {
                if (instance == null) {
                    instance = new SettingsManager();
                }
            }
        }
        return instance;
    }

    @Nullable
    private static SharedPreferences prefs() {
        // Fetched on every call instead of cached; it may be null, and each caller here checks for
        // it.
        return CoreServiceLocator.getCoreSharedPreferences();
    }

    /** The backend's address; the network layer prepends it to every endpoint. */
    @Nullable
    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(@Nullable String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Nullable
    public String getAppToken() {
        return appToken;
    }

    public void setAppToken(@Nullable String appToken) {
        this.appToken = appToken;
    }

    /** One random id for this installation, made on first use and kept in the core preferences. */
    public String getUuid() {
        SharedPreferences prefs = prefs();
        // With no preferences no id is made, since it could not be stored.
        if (prefs == null) return null;
        String uuid = prefs.getString(KEY_UUID, null);
        // The first call stores a random UUID and later calls read it back. apply updates the
        // in-memory preferences at once and writes to disk later.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_UUID, uuid).apply();
        }
        return uuid;
    }

    public long getFirstSeen() {
        SharedPreferences prefs = prefs();
        // -1 stands for both never recorded and no preferences.
        return prefs == null ? -1L : prefs.getLong(KEY_FIRST_SEEN, -1L);
    }

    public void setFirstSeen(long firstSeen) {
        SharedPreferences prefs = prefs();
        if (prefs != null) prefs.edit().putLong(KEY_FIRST_SEEN, firstSeen).apply();
    }

    @Nullable
    public String getLastAppVersion() {
        SharedPreferences prefs = prefs();
        return prefs == null ? null : prefs.getString(KEY_LAST_APP_VERSION, null);
    }

    public void setLastAppVersion(@Nullable String lastAppVersion) {
        SharedPreferences prefs = prefs();
        // A null version removes the key, as putString with null does.
        if (prefs != null) prefs.edit().putString(KEY_LAST_APP_VERSION, lastAppVersion).apply();
    }

    /** The platform the host app runs on (2 = native), readable before the SDK starts. */
    public int getEarlyCurrentPlatform(Context context) {
        // Reads through the caller's context by preferences name instead of prefs().
        SharedPreferences prefs = CoreServiceLocator.getInstabugSharedPreferences(context, CoreServiceLocator.CORE_PREFS_NAME);
        return prefs == null ? PLATFORM_NATIVE : prefs.getInt(KEY_CURRENT_PLATFORM, PLATFORM_NATIVE);
    }

    public boolean isV3SessionEnabled() {
        return v3SessionEnabled;
    }

    public void setV3SessionEnabled(boolean enabled) {
        v3SessionEnabled = enabled;
    }

    public boolean isFeatureAvailable(String feature) {
        Boolean available = featuresAvailability.get(feature);
        // Absent counts as true: with nothing set a feature is available, and after
        // setFeatureAvailable(feature, false) it is not.
        return available == null || available;
    }

    public void setFeatureAvailable(String feature, boolean available) {
        // ConcurrentHashMap throws NullPointerException on a null key, here and in
        // isFeatureAvailable.
        featuresAvailability.put(feature, available);
    }

    public boolean getShouldCaptureDialog() {
        return shouldCaptureDialog;
    }

    public void setShouldCaptureDialog(boolean shouldCaptureDialog) {
        this.shouldCaptureDialog = shouldCaptureDialog;
    }

    public boolean isScreenshotByMediaProjectionEnabled() {
        return screenshotByMediaProjectionEnabled;
    }

    public void setScreenshotByMediaProjectionEnabled(boolean enabled) {
        screenshotByMediaProjectionEnabled = enabled;
    }

    public boolean isScreenCurrentlyRecorded() {
        return screenCurrentlyRecorded;
    }

    public void setScreenCurrentlyRecorded(boolean recorded) {
        screenCurrentlyRecorded = recorded;
    }

    @Nullable
    public IBGTheme getIbgTheme() {
        return ibgTheme;
    }

    public void setIbgTheme(@Nullable IBGTheme ibgTheme) {
        this.ibgTheme = ibgTheme;
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public void setPrimaryColor(int primaryColor) {
        this.primaryColor = primaryColor;
    }

    @Nullable
    public ReproConfigurations getReproConfigurations() {
        return reproConfigurations;
    }

    public void setReproConfigurations(@Nullable ReproConfigurations reproConfigurations) {
        this.reproConfigurations = reproConfigurations;
    }

    /** The ids of the app's views that screenshots never show. */
    public int[] getIgnoredViewsIds() {
        return ignoredViewsIds;
    }

    public void setIgnoredViewsIds(int[] ignoredViewsIds) {
        this.ignoredViewsIds = ignoredViewsIds;
    }
}
