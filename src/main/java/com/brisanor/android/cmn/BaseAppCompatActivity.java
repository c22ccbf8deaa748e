package com.brisanor.android.cmn;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.brisanor.android.cmn.utils.ResourcesUtil;

/**
 * Base activity with action bar helpers and the optional Facebook app id.
 */
public class BaseAppCompatActivity extends AppCompatActivity {

    public void hideActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    public void showActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
    }

    public void setActionBarHomeButtonEnable(boolean enable) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(enable);
            actionBar.setHomeButtonEnabled(enable);
        }
    }

    /**
     * True only when the app sets a non-empty string resource facebook_app_id.
     */
    public boolean isFacebookAppInitialized() {
        String appId = getFacebookAppId();
        return appId != null && !appId.isEmpty();
    }

    /**
     * The string resource facebook_app_id, or null when the app has none.
     */
    public String getFacebookAppId() {
        return (String) ResourcesUtil.getResource(this, "facebook_app_id", ResourcesUtil.Type.STRING);
    }
}
