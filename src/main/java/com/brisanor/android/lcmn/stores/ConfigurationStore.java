/*
 * Reads the single synced application configuration row from the DAO and gives the app's label
 * from the package manager.
 */
package com.brisanor.android.lcmn.stores;

import android.content.Context;

import com.brisanor.android.cmn.AbstractEntity;
import com.brisanor.android.cmn.interfaces.IAbstractEntityProvider;
import com.brisanor.android.lcmn.models.database.ApplicationConfiguration;

import java.util.List;

public class ConfigurationStore extends AbstractEntity {

    public ConfigurationStore(IAbstractEntityProvider provider) {
        super(provider);
    }

    /**
     * The stored configuration (the sync keeps one), or null before the first sync.
     */
    public ApplicationConfiguration anyApplicationConfiguration() {
        // limit(1) without an ordering returns whichever row the database yields first.
        List<ApplicationConfiguration> list = ApplicationConfiguration.getDao().queryBuilder().limit(1).list();
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The application's label.
     */
    public static String getApplicationName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
