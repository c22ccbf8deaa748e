/*
 * Returns the info XML of the synced configuration for the base info screen.
 */
package com.brisanor.android.lcmn.ui;

import com.brisanor.android.cmn.ui.dialogs.BaseInfoScreenDialogFragment;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.models.database.ApplicationConfiguration;
import com.brisanor.android.lcmn.stores.ConfigurationStore;

/**
 * Shows the info text of the synced application configuration.
 */
public class InfoScreenDialogFragment extends BaseInfoScreenDialogFragment {

    @Override
    protected String getInfoText() {
        ApplicationConfiguration configuration = LibraryCpgManager.getInstance().getEntity(ConfigurationStore.class).anyApplicationConfiguration();
        // Gives null before the first sync stores a configuration; otherwise the XML text as
        // stored.
        return configuration != null ? configuration.getInfoXML() : null;
    }
}
