/*
 * Tracks live activities in creation order through lifecycle callbacks, adding each on create and
 * removing it on destroy. finishAllActivity finishes all of them. finishTopFromTargetActivity
 * closes those stacked above the newest instance of a given class. Both walk copies of the list,
 * so removals from destroy callbacks can't change the list being iterated.
 */
package com.evterel.component.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * 页面栈: XApp registers it for the activity lifecycle, so it knows every open activity, oldest
 * first.
 */
public class ActManager implements Application.ActivityLifecycleCallbacks {

    private static ActManager instance;

    private final List<Activity> activities = new ArrayList<>();

    private ActManager() {
    }

    /**
     * Lazily created singleton; this same instance must be registered with the application for the
     * list to fill.
     */
    public static ActManager getInstance() {
        if (null == instance) {
            instance = new ActManager();
        }
        return instance;
    }

    /**
     * 关闭所有页面 (退出应用)
     */
    public void finishAllActivity() {
        // Activities already finishing are skipped. The list is cleared at once, and the later
        // destroy callbacks find nothing left to remove.
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }

    /**
     * 关闭目标页面之上的页面: every activity above the newest instance of target is finished,
     * except current (which finishes itself). Without such an instance nothing is closed.
     */
    public void finishTopFromTargetActivity(Activity current, Class<?> target) {
        int targetIndex = -1;
        // Searches from the newest end so the topmost instance wins; matching is on exact class,
        // so subclasses don't count. For example, with a stack A, B, A, C, D and target A, the
        // index is 2, so C and D are finished.
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (activities.get(i).getClass() == target) {
                targetIndex = i;
                break;
            }
        }
        if (targetIndex < 0) {
            return;
        }
        List<Activity> above = new ArrayList<>(activities.subList(targetIndex + 1, activities.size()));
        for (Activity activity : above) {
            // current is skipped, since it finishes itself.
            if (activity != current && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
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

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }
}
