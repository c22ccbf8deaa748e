/*
 * Builds one radio button per AutomaticDeleteValue, checks the stored one, and writes each new
 * choice to shared preferences as the value's int. The buttons carry their enum values as tags,
 * which the change listener reads back. Closing by the user posts SettingsCloseEvent.
 */
package com.brisanor.android.lcmn.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.brisanor.android.cmn.ui.dialogs.BaseDialogFragment;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.R;
import com.brisanor.android.lcmn.enums.AutomaticDeleteValue;
import com.brisanor.android.lcmn.events.SettingsCloseEvent;

import de.greenrobot.event.EventBus;

/**
 * Lets the user choose after how long unread downloaded publications are deleted. The choice is
 * saved at once to the preference read by LibraryCpgManager.performAutomaticDeletePublications().
 */
public class SettingsDialogFragment extends BaseDialogFragment {

    /**
     * Must match the key read by the automatic delete.
     */
    private static final String AUTOMATIC_DELETE_VALUE_KEY = "automatic_delete_value";

    @Override
    protected int getLayoutResId() {
        return R.layout.settings_dialog_layout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = super.onCreateView(inflater, container, bundle);

        if (view != null) {
            final SharedPreferences preferences = LibraryCpgManager.getInstance().getSharedPreferences();
            // With nothing stored, NONE is shown as the current choice.
            AutomaticDeleteValue current = AutomaticDeleteValue.fromInt(preferences.getInt(AUTOMATIC_DELETE_VALUE_KEY, AutomaticDeleteValue.NONE.toInt()));
            // One label per value, in declaration order.
            String[] labels = getResources().getStringArray(R.array.Settings_AutomaticDelete_Values);

            final RadioGroup group = view.findViewById(R.id.automatic_delete_group);
            for (AutomaticDeleteValue value : AutomaticDeleteValue.values()) {
                RadioButton button = new RadioButton(getContext());
                // Labels are matched by ordinal, so the string array needs at least one entry per
                // value in the same order, or this index throws.
                button.setText(labels[value.ordinal()]);
                // The tag carries the enum itself, so the listener needs no mapping from view ids.
                button.setTag(value);
                group.addView(button);
                // The initial check happens before the listener is set, so opening the screen
                // writes nothing.
                if (value == current)
                    button.setChecked(true);
            }

            group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                    // checkedId is -1 when the selection is cleared, findViewById then returns
                    // null, and nothing is saved.
                    View checked = radioGroup.findViewById(checkedId);
                    if (checked == null)
                        return;
                    AutomaticDeleteValue value = (AutomaticDeleteValue) checked.getTag();
                    // apply() saves in the background and returns at once.
                    preferences.edit().putInt(AUTOMATIC_DELETE_VALUE_KEY, value.toInt()).apply();
                }
            });
        }

        return view;
    }

    @Override
    public void close(boolean fromUser) {
        super.close(fromUser);

        // Only a user close posts the event.
        if (fromUser)
            EventBus.getDefault().post(new SettingsCloseEvent());
    }
}
