/*
 * Shows the coverpage screens (info, feedback, preview, settings, subscription) on whatever
 * activity is current. Each public show method builds a new DialogFragment, adds arguments where
 * needed, and hands it to showSupportDialogFragment together with the current AppCompatActivity
 * and its fragment manager. The activity is looked up before the fragment manager, and fetching
 * the manager pops the top back stack entry first, so each show call closes one stacked screen
 * before opening the next. When the current activity is missing or is not an AppCompatActivity,
 * every show call does nothing.
 */
package com.brisanor.android.lcmn.managers;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.stores.SubscriptionStore;
import com.brisanor.android.lcmn.ui.FeedbackDialogFragment;
import com.brisanor.android.lcmn.ui.InfoScreenDialogFragment;
import com.brisanor.android.lcmn.ui.PreviewDialogFragment;
import com.brisanor.android.lcmn.ui.SettingsDialogFragment;
import com.brisanor.android.lcmn.ui.SubscriptionDialogFragment;

public class CoverpageDialogFragmentsManager {

    public static void showInfoScreen() {
        InfoScreenDialogFragment infoScreenDialogFragment = new InfoScreenDialogFragment();
        showSupportDialogFragment(getSupportActivity(), getSupportFragmentManager(), infoScreenDialogFragment);
    }

    public static void showFeedback() {
        FeedbackDialogFragment feedbackDialogFragment = new FeedbackDialogFragment();
        showSupportDialogFragment(getSupportActivity(), getSupportFragmentManager(), feedbackDialogFragment);
    }

    /**
     * The publication must be non-null; only its product identifier is passed, under the
     * "extra_publication_identifier" key.
     */
    public static void showPreview(Publication publication) {
        PreviewDialogFragment previewDialogFragment = new PreviewDialogFragment();
        Bundle args = new Bundle();
        args.putString("extra_publication_identifier", publication.getProductIdentifier());
        previewDialogFragment.setArguments(args);
        showSupportDialogFragment(getSupportActivity(), getSupportFragmentManager(), previewDialogFragment);
    }

    public static void showSettings() {
        SettingsDialogFragment settingsDialogFragment = new SettingsDialogFragment();
        showSupportDialogFragment(getSupportActivity(), getSupportFragmentManager(), settingsDialogFragment);
    }

    public static void showSubscriptionFragment(Bundle args) {
        SubscriptionDialogFragment subscriptionDialogFragment = new SubscriptionDialogFragment();
        subscriptionDialogFragment.setArguments(args);
        showSupportDialogFragment(getSupportActivity(), getSupportFragmentManager(), subscriptionDialogFragment);
    }

    /**
     * True when the subscription store reports at least one market subscription cleared for sale,
     * for example a count of 1 or more.
     */
    public static boolean isSubscription() {
        return LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class).getCountOfMarketSubscriptionsClearedForSale() > 0;
    }

    /**
     * Returns null when there is no AppCompatActivity; otherwise it pops the top back stack entry
     * synchronously, so a fragment added by an earlier replace is removed before the new one is
     * shown.
     */
    private static FragmentManager getSupportFragmentManager() {
        AppCompatActivity activity = getSupportActivity();
        if (activity == null) {
            return null;
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        fragmentManager.popBackStackImmediate();
        return fragmentManager;
    }

    /**
     * The instanceof test is false for a null activity, so null is returned both when there is no
     * current activity and when it is a different activity type.
     */
    private static AppCompatActivity getSupportActivity() {
        if (ApplicationManager.getInstance().getCurrentActivity() instanceof AppCompatActivity) {
            return (AppCompatActivity)ApplicationManager.getInstance().getCurrentActivity();
        } else {
            return null;
        }
    }

    // Large layouts show a dialog; otherwise the fragment replaces the content view
    private static void showSupportDialogFragment(Activity activity, FragmentManager fragmentManager, DialogFragment dialogFragment) {
        // This check also covers the fragment manager, which is null only when the activity is
        // null.
        if (activity == null) {
            return;
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The flag is resolved by resource name in the activity's own package, so each layout
        // configuration can define its own value.
        int idLayout = activity.getResources().getIdentifier("is_large_layout", "bool", activity.getPackageName());
        if (activity.getResources().getBoolean(idLayout)) {
            dialogFragment.show(fragmentManager, "dialog");
        } else {
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Replacing android.R.id.content makes the screen fill the whole activity, and the
            // back stack entry lets Back, or the pop in getSupportFragmentManager, remove it.
            fragmentTransaction.replace(android.R.id.content, dialogFragment).addToBackStack(null).commit();
        }

    }
}
