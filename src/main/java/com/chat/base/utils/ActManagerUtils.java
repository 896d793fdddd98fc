package com.chat.base.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/** Tracks the live activities (fed by the lifecycle callbacks that the start registers). */
public class ActManagerUtils implements Application.ActivityLifecycleCallbacks {

    private ActManagerUtils() {
    }

    private static class ActManagerUtilsBinder {
        private static final ActManagerUtils UTILS = new ActManagerUtils();
    }

    public static ActManagerUtils getInstance() {
        return ActManagerUtilsBinder.UTILS;
    }

    private final List<Activity> activities = new ArrayList<>();

    /** The most recently created or resumed activity that is still alive, or null. */
    public synchronized Activity getCurrentActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    public void finishActivities(Class<?>... classes) {
        List<Activity> copy;
        synchronized (this) {
            copy = new ArrayList<>(activities);
        }
        for (Activity activity : copy) {
            for (Class<?> type : classes) {
                if (type.isInstance(activity) && !activity.isFinishing()) activity.finish();
            }
        }
    }

    @Override
    public synchronized void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.remove(activity);
        activities.add(activity);
    }

    @Override
    public synchronized void onActivityResumed(Activity activity) {
        activities.remove(activity);
        activities.add(activity);
    }

    @Override
    public synchronized void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
