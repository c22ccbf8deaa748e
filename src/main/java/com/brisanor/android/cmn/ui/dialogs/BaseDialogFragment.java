/*
 * Base dialog fragment that inflates a subclass layout, hooks up an optional close control, and
 * changes behaviour on a resource-driven large-screen flag. On small screens it locks portrait,
 * sets a dialog background and pads the top of the view by the status bar height. On large screens
 * it allows full sensor rotation. The back key, the close button and onDestroyView all lead to
 * close(), which restores the orientation from getOrientationAfterClose() and then either
 * dismisses the dialog or pops the back stack. isPreventBackButton records that close() already
 * ran, so teardown does not repeat it.
 */
package com.brisanor.android.cmn.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.brisanor.android.cmn.BaseAppCompatActivity;
import com.brisanor.android.cmn.utils.ResourcesUtil;

/**
 *
 * Abstract class to show dialog fragments
 *
 */

public abstract class BaseDialogFragment extends DialogFragment {
    /**
     * Set to true just before an explicit close (back key, close button, or subclass code), so
     * onDestroyView skips a second close(true) during teardown.
     */
    protected boolean isPreventBackButton = false;

    /**
     * Layout inflated in onCreateView; subclasses may resolve it by name through ResourcesUtil.
     */
    protected abstract int getLayoutResId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle bundle) {
        View view = inflater.inflate(getLayoutResId(), container, false);
        if (view != null) {
            // The orientation request is repeated each time the view is created, so a small-screen
            // device stays in portrait while the dialog is up; close() later applies
            // getOrientationAfterClose().
            if (!isLargeScreen()) {
                view.setBackgroundResource(ResourcesUtil.getResId(getContext(), "white_dialog_background", ResourcesUtil.Type.DRAWABLE));
                if (getActivity() != null)
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (getActivity() != null) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            }

            // The close control is optional: if the layout has no close_button view, no click
            // handler is attached.
            View closeBtn = view.findViewById(ResourcesUtil.getResId(getContext(), "close_button", ResourcesUtil.Type.ID));
            if (closeBtn != null)
                closeBtn.setOnClickListener(closeButton_onClickListener);

            // Resolved through getIdentifier rather than ResourcesUtil; the accent tint is applied
            // only when an ImageView is found.
            ImageView closeIcon = view.findViewById(getResources().getIdentifier("close_icon", "id", getContext().getPackageName()));
            if (closeIcon != null) {
                int colorId = getResources().getIdentifier("cpg_accent_color", "color", getContext().getPackageName());
                closeIcon.setColorFilter(ContextCompat.getColor(getContext(), colorId), PorterDuff.Mode.SRC_IN);
            }
        }

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only small screens get status-bar padding; large-screen layouts keep their own padding.
        if (!isLargeScreen()) {
            applyStatusBarPadding(view);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // ViewCompat.getRootWindowInsets returns null for a view not yet attached to a window. The
        // value from onViewCreated may therefore come from the activity-frame fallback, so it is
        // computed again once the fragment resumes.
        if (!isLargeScreen() && getView() != null) {
            applyStatusBarPadding(getView());
        }
    }

    /**
     * Only the top padding is replaced, not added to, so repeated calls give the same result. A
     * height of 0 leaves the layout's own top padding in place.
     */
    private void applyStatusBarPadding(@NonNull View view) {
        int statusBarHeight = getStatusBarHeight(view);

        if (statusBarHeight > 0) {
            view.setPadding(view.getPaddingLeft(), statusBarHeight,
                    view.getPaddingRight(), view.getPaddingBottom());
        }
    }

    /**
     * Uses the top system-bar inset first. If insets are missing or zero, it falls back to the top
     * of the activity window's visible frame: a frame of (0, 63, 1080, 2340) gives 63. Returns 0
     * without an activity.
     */
    protected int getStatusBarHeight(View view) {
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(view);

        if (insets != null) {
            int height = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;

            if (height > 0)
                return height;
        }

        if (getActivity() != null) {
            Rect rectangle = new Rect();
            Window window = getActivity().getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            return rectangle.top;
        }

        return 0;
    }

    /**
     * Uses the bottom system-bar inset first, else the decor height minus the visible frame
     * bottom: decor 2400 and frame bottom 2274 give 126. A non-positive difference or no activity
     * yields 0.
     */
    protected int getNavigationBarHeight(View view) {
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(view);

        if (insets != null) {
            int height = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;

            if (height > 0)
                return height;
        }

        if (getActivity() != null) {
            Rect rectangle = new Rect();
            Window window = getActivity().getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            int height = getActivity().getWindow().getDecorView().getHeight() - rectangle.bottom;

            if (height > 0)
                return height;
        }

        return 0;
    }

    @Override
    public void onDestroyView() {
        // Skipped when the back key or close button already called close, so orientation restore
        // and dismissal do not run twice.
        if (!isPreventBackButton)
            close(true);

        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Both dimensions are looked up by name on every start, so the window is resized each time
        // the fragment becomes visible.
        int width = getResources().getDimensionPixelSize(ResourcesUtil.getResId(getContext(), "dialog_default_width", ResourcesUtil.Type.DIMENSION));
        int height = getResources().getDimensionPixelSize(ResourcesUtil.getResId(getContext(), "dialog_default_height", ResourcesUtil.Type.DIMENSION));

        setDialogSize(width, height);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog != null) {
            // A window feature must be requested before the dialog's content is set, which is why
            // it is done as soon as the dialog is created.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(false); //for dialogs

            dialog.setOnKeyListener(dialogOnKeyListener);
        }
        return dialog;
    }

    /**
     * Override to pick the orientation close() restores; the default matches the one requested in
     * onCreateView.
     */
    protected int getOrientationAfterClose() {
        if (isLargeScreen())
            return ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    private DialogInterface.OnKeyListener dialogOnKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Only the release of an uncanceled back press closes. The down event returns false,
            // and consuming the up event stops the dialog's default cancel from also running.
            if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                    isPreventBackButton = true;
                    close(true);
                    return true;
                }
            }
            return false;
        }

    };

    public void close(boolean fromUser) {
        if (getActivity() != null)
            getActivity().setRequestedOrientation(getOrientationAfterClose());

        // With a dialog, the fragment is dismissed. Without one, the top back-stack entry is
        // popped, and any exception from the pop is printed and not rethrown.
        if (getDialog() != null)
            getDialog().dismiss();
        else {
            FragmentManager manager = getActivity().getSupportFragmentManager();
            if (manager != null) {
                try {
                    manager.popBackStackImmediate();
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        }
    }

    /**
     * Does nothing when the fragment has no dialog, such as when it is embedded in a layout.
     */
    protected void setDialogSize(int width, int height) {
        if (getDialog() == null) {
            return;
        }

        getDialog().getWindow().setLayout(width, height);
    }

    private View.OnClickListener closeButton_onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            isPreventBackButton = true;
            close(true);
        }
    };

    /**
     * Reads the boolean resource is_large_layout, so the answer follows whichever resource
     * qualifiers are active.
     */
    protected boolean isLargeScreen() {
        return getResources().getBoolean(ResourcesUtil.getResId(getContext(), "is_large_layout", ResourcesUtil.Type.BOOLEAN));
    }

    /**
     * Returns null when detached or when the host is another activity type; callers must check.
     */
    protected BaseAppCompatActivity getBaseActivity() {
        if (getActivity() != null && getActivity() instanceof BaseAppCompatActivity)
            return (BaseAppCompatActivity) getActivity();

        return null;
    }
}
