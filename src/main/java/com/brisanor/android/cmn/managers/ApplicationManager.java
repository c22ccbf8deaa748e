package com.brisanor.android.cmn.managers;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

/**
 * Application-wide state: application context, current activity and foreground state.
 */
public class ApplicationManager {

    private static ApplicationManager instance;

    private final Context applicationContext;
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private int resumedActivities;
    private boolean forceResetLastReadForDownloadedPublications;

    private ApplicationManager(Context context) {
        Context appContext = context.getApplicationContext();
        applicationContext = appContext != null ? appContext : context;
    }

    public static ApplicationManager initialize(Context context) {
        instance = new ApplicationManager(context);
        return instance;
    }

    public static ApplicationManager getInstance() {
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * Null when no activity was set or the last one set has been collected.
     */
    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    public void activityResumed() {
        resumedActivities++;
    }

    public void activityPaused() {
        resumedActivities--;
    }

    public boolean isApplicationInForeground() {
        return resumedActivities > 0;
    }

    /**
     * Keeps the screen of the current activity on, or lets it turn off again.
     */
    public void keepScreenOn(boolean keepOn) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            return;
        }
        if (keepOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public boolean getForceResetLatReadForDownloadedPublications() {
        return forceResetLastReadForDownloadedPublications;
    }

    public void setForceResetLastReadForDownloadedPublications(boolean forceReset) {
        forceResetLastReadForDownloadedPublications = forceReset;
    }

    public String getApplicationCacheDirPath() {
        return applicationContext.getCacheDir().getAbsolutePath();
    }
}
