package com.brisanor.android.cmn.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.brisanor.android.cmn.managers.ApplicationManager;

public class NetworkUtil {

    /**
     * True when the active network offers internet. Without one, and when asked to, an alert is
     * shown if the context is an activity. A null context falls back to the application context.
     */
    public static boolean checkInternetConnection(Context context, boolean showAlert) {
        Context checkContext = context != null ? context : ApplicationManager.getInstance().getApplicationContext();
        ConnectivityManager cm = (ConnectivityManager) checkContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        NetworkCapabilities capabilities = network != null ? cm.getNetworkCapabilities(network) : null;
        boolean connected = capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

        if (!connected && showAlert && context instanceof Activity) {
            showAlert((Activity) context, "NoInternetConnectionAlert_Title", "NoInternetConnectionAlert_Body");
        }
        return connected;
    }

    /**
     * Tells the user that the server could not be reached; does nothing without an activity.
     */
    public static void showUnknownConnectionAlert(Activity activity) {
        if (activity != null) {
            showAlert(activity, "UnknownConnectionAlert_Title", "UnknownConnectionAlert_Body");
        }
    }

    private static void showAlert(Activity activity, String titleName, String bodyName) {
        new AlertDialog.Builder(activity)
                .setTitle(ResourcesUtil.getResId(activity, titleName, ResourcesUtil.Type.STRING))
                .setMessage(ResourcesUtil.getResId(activity, bodyName, ResourcesUtil.Type.STRING))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
