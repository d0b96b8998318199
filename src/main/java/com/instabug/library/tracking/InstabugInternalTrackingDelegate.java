/*
 * One shared instance turns activity lifecycle calls into app-state events and a current-activity
 * lookup, and forwards each call to the callbacks registered with it. A count of started
 * activities decides the app state: going from zero posts a foreground event, and dropping back to
 * zero posts a background event. A flag carried from the last stop suppresses both events across a
 * configuration change.
 */
package com.instabug.library.tracking;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.library.core.eventbus.AppStateEvent;
import com.instabug.library.core.eventbus.AppStateEventBus;
import com.instabug.library.util.TimeUtils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The one set of activity lifecycle callbacks the SDK registers: it keeps the current (resumed)
 * activity, posts a foreground event when the first activity starts and a background event when
 * the last one stops, and hands every callback on to the callbacks added here.
 */
public class InstabugInternalTrackingDelegate implements Application.ActivityLifecycleCallbacks {

    private static final InstabugInternalTrackingDelegate INSTANCE = new InstabugInternalTrackingDelegate();

    /**
     * A copy-on-write list, so a callback added from another thread doesn't disturb a forwarding
     * loop in progress; the contains check on add means each callback gets each call once.
     */
    private final List<Application.ActivityLifecycleCallbacks> callbacks = new CopyOnWriteArrayList<>();
    /**
     * Held weakly so the delegate doesn't keep a finished activity alive; starts empty, so
     * getCurrentActivity gives null before the first resume.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private int startedActivities;
    /**
     * Set by the last stop, then read and cleared by the next start.
     */
    private boolean changingConfigurations;

    public static InstabugInternalTrackingDelegate getInstance() {
        return INSTANCE;
    }

    @Nullable
    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public void addActivityLifecycleCallbacks(Application.ActivityLifecycleCallbacks lifecycleCallbacks) {
        if (!callbacks.contains(lifecycleCallbacks)) callbacks.add(lifecycleCallbacks);
    }

    @Override
    public void onActivityPreCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        for (Application.ActivityLifecycleCallbacks c : callbacks) c.onActivityPreCreated(activity, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        for (Application.ActivityLifecycleCallbacks c : callbacks) c.onActivityCreated(activity, savedInstanceState);
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // The post-increment compares the old count: 0 becomes 1 and posts, 1 becomes 2 and
        // doesn't. In a rotation the only activity stops (1 to 0, flag true, no background event)
        // and its replacement starts (0 to 1, flag still true, no foreground event).
        if (startedActivities++ == 0 && !changingConfigurations) {
            AppStateEventBus.INSTANCE.post(new AppStateEvent.ForegroundAppStateEvent(TimeUtils.currentTimeMillis()));
        }
        changingConfigurations = false;
        for (Application.ActivityLifecycleCallbacks c : callbacks) c.onActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        currentActivity = new WeakReference<>(activity);
        for (Application.ActivityLifecycleCallbacks c : callbacks) c.onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        // Clears only when the paused activity is the one held, so a pause arriving after another
        // activity has resumed leaves that one in place.
        if (currentActivity.get() == activity) currentActivity = new WeakReference<>(null);
        for (Application.ActivityLifecycleCallbacks c : callbacks) c.onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        // The callbacks see the stop before the count drops and before any background event is
        // posted.
        for (Application.ActivityLifecycleCallbacks c : callbacks) c.onActivityStopped(activity);
        // A stop for a configuration change is followed by a new start: neither is a state change.
        changingConfigurations = activity.isChangingConfigurations();
        // The pre-decrement compares the new count, so only the step from 1 to 0 counts as
        // leaving.
        if (--startedActivities == 0 && !changingConfigurations) {
            AppStateEventBus.INSTANCE.post(new AppStateEvent.BackgroundAppStateEvent(TimeUtils.currentTimeMillis()));
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        for (Application.ActivityLifecycleCallbacks c : callbacks) c.onActivitySaveInstanceState(activity, outState);
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        for (Application.ActivityLifecycleCallbacks c : callbacks) c.onActivityDestroyed(activity);
    }
}
