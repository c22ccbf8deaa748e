package com.brisanor.android.cmn.managers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brisanor.android.cmn.interfaces.IAbstractEntityProvider;
import com.brisanor.android.cmn.utils.NotificationSupport;

import java.util.HashMap;
import java.util.Map;

/**
 * Application-wide entity provider. The last constructed manager is the instance.
 */
public abstract class AbstractCpgManager implements IAbstractEntityProvider {

    private static final String PREFERENCES_NAME = "LibraryPreferences";

    private static AbstractCpgManager instance;

    private final Context applicationContext;
    private final Map<Class<?>, Object> entities = new HashMap<>();

    protected AbstractCpgManager(Context context) {
        Context appContext = context.getApplicationContext();
        applicationContext = appContext != null ? appContext : context;
        instance = this;
    }

    public static AbstractCpgManager getInstance() {
        return instance;
    }

    /**
     * Creates the entity on first request through its (IAbstractEntityProvider) constructor and
     * returns that same object on every later request.
     */
    @Override
    public synchronized <T> T getEntity(Class<T> cls) {
        Object entity = entities.get(cls);
        if (entity == null) {
            try {
                entity = cls.getConstructor(IAbstractEntityProvider.class).newInstance(this);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create entity " + cls.getName(), e);
            }
            entities.put(cls, entity);
        }
        return cls.cast(entity);
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public SharedPreferences getSharedPreferences() {
        return applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * From Android 13 on, posting notifications needs a runtime permission; asks for it once it is
     * not granted.
     */
    public void handleNotificationPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    NotificationSupport.POST_NOTIFICATION_PERMISSION_REQUEST_CODE);
        }
    }

    public abstract void performSync();
}
