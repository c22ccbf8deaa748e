/*
 * Runs once per process before any activity: sets up file logging under files/logs, the plain menu
 * icon colour, the ApplicationManager, the LibraryCpgManager and the download notification
 * channel.
 */
package com.brisanor.android.lcmn;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.cmn.utils.DrawableUtil;
import com.brisanor.android.cmn.utils.LoggerConfigurator;

import java.io.File;

/**
 * The program's start: creates the managers, configures logging and the notification channel
 * that PublicationDownloader posts to.
 */
public class LibraryApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        LoggerConfigurator.configure(this, new File(getFilesDir(), "logs").getPath());
        // The colour that DrawableUtil.tintDrawable gives icons that are not highlighted, set
        // before any menu is tinted.
        DrawableUtil.normalColor = ContextCompat.getColor(this, R.color.cpg_menu_icon_color);

        ApplicationManager.initialize(this);
        // The instance is not kept here; its constructor registers it on the default EventBus.
        new LibraryCpgManager(this);

        // Channels exist only from Android 8.0, and notifications must be posted with this same
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("default_channel_id",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }
}
