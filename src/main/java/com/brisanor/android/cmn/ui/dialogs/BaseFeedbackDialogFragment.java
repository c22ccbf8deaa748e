/*
 * Feedback form dialog that collects a title, email and description, can zip the log directory as
 * diagnostics, and sends it all through a request built by subclasses. Submit checks connectivity
 * and the email, then sendFeedback shows the send overlay, builds the zip and runs the request. On
 * success and on error alike, it deletes the zip, hides the overlay and closes. On small screens a
 * global layout listener measures the soft keyboard and pads the content's bottom to match.
 * close() hides the keyboard and resets the soft-input mode before the base close, then posts
 * FeedbackScreenCloseEvent for user closes.
 */
package com.brisanor.android.cmn.ui.dialogs;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brisanor.android.cmn.events.FeedbackScreenCloseEvent;
import com.brisanor.android.cmn.network.INetworkRequest;
import com.brisanor.android.cmn.network.NetworkRequest;
import com.brisanor.android.cmn.ui.BaseActionButton;
import com.brisanor.android.cmn.utils.LoggerConfigurator;
import com.brisanor.android.cmn.utils.NetworkUtil;
import com.brisanor.android.cmn.utils.ResourcesUtil;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract feedback dialog
 *
 */

public abstract class BaseFeedbackDialogFragment extends BaseDialogFragment {
    private static final Logger logger = LoggerFactory.getLogger(BaseFeedbackDialogFragment.class);

    protected EditText mTitleEditText;
    protected EditText mEmailEditText;
    protected View mRoot;
    protected EditText mDescriptionEditText;
    protected CheckBox mCheckBox;
    protected RelativeLayout mSendOverlay;
    protected View mContent;
    /**
     * Zip built by sendFeedback when diagnostics are requested; kept in a field so the completion
     * handler can delete it. Null when no zip exists.
     */
    protected File diagnosticsFile = null;

    @Override
    protected int getLayoutResId() {
        return ResourcesUtil.getResId(getContext(), "feedback_dialog_layout", ResourcesUtil.Type.LAYOUT);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        // The keyboard listener is removed before teardown so it no longer fires against a root
        // that is being destroyed.
        if (mRoot != null)
            mRoot.getViewTreeObserver().removeOnGlobalLayoutListener(mKeyboardListener);

        if (!isPreventBackButton && !isLargeScreen())
            close(true);

        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getDialog() != null)
            getDialog().getWindow().setBackgroundDrawableResource(ResourcesUtil.getResId(getContext(), "white_dialog_background", ResourcesUtil.Type.DRAWABLE));

        // Small screens ask the activity window to show the keyboard and resize around it; close()
        // later switches the mode to hidden.
        if (!isLargeScreen() && getActivity() != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle bundle) {
        View currentDialogView = super.onCreateView(inflater, container, bundle);
        // mRoot is kept for the keyboard listener, onLayoutChanged and setDialogSize.
        mRoot = currentDialogView;

        if (currentDialogView != null) {
            mContent = currentDialogView.findViewById(ResourcesUtil.getResId(getContext(), "feedback_content", ResourcesUtil.Type.ID));

            // The title field, submit button, checkbox and send overlay are used without null
            // checks, so the layout must define these ids.
            mTitleEditText = currentDialogView.findViewById(ResourcesUtil.getResId(getContext(), "title_edit_text", ResourcesUtil.Type.ID));
            mTitleEditText.requestFocus();
            mEmailEditText = currentDialogView.findViewById(ResourcesUtil.getResId(getContext(), "email_edit_text", ResourcesUtil.Type.ID));
            mDescriptionEditText = currentDialogView.findViewById(ResourcesUtil.getResId(getContext(), "description_edit_text", ResourcesUtil.Type.ID));

            BaseActionButton submitButton = currentDialogView.findViewById(ResourcesUtil.getResId(getContext(), "submit_button", ResourcesUtil.Type.ID));
            submitButton.setStyle(BaseActionButton.Style.ACCENT);
            submitButton.setIcon(ResourcesUtil.getResId(getContext(), "ic_feedback", ResourcesUtil.Type.DRAWABLE));
            submitButton.setText(ResourcesUtil.getResId(getContext(), "FeedbackForm_SubmitButton_Title", ResourcesUtil.Type.STRING));
            submitButton.setOnClickListener(submitButton_onClickListener);

            mCheckBox = currentDialogView.findViewById(ResourcesUtil.getResId(getContext(), "checkbox", ResourcesUtil.Type.ID));
            mSendOverlay = currentDialogView.findViewById(ResourcesUtil.getResId(getContext(), "send_overlay", ResourcesUtil.Type.ID));
            // The overlay starts hidden and is shown only while a request is in flight.
            hideSendOverlay();

            showSoftKeyboard(mTitleEditText);
        }

        return currentDialogView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Keyboard padding applies only on small screens; onDestroyView removes this listener
        // again.
        if (!isLargeScreen())
            view.getViewTreeObserver().addOnGlobalLayoutListener(mKeyboardListener);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Subclasses build the request; diagnosticFile is null when no diagnostics zip was made.
     */
    protected abstract NetworkRequest getFeedbackNetworkRequest(String title, String email, String description, File diagnosticFile);

    protected View.OnLayoutChangeListener onLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
        }
    };

    /**
     * The default handler detaches itself from mRoot on the first call, so it runs once per
     * registration.
     */
    protected void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

        mRoot.removeOnLayoutChangeListener(onLayoutChangeListener);
    }


    private View.OnClickListener submitButton_onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Returns without sending if the connectivity check fails.
            if (!NetworkUtil.checkInternetConnection(getActivity(), true))
                return;

            // The email check only needs a non-empty value containing "@": "a@" passes, while
            // "abc" shows the toast. If the string resource is missing, getIdentifier returns 0
            // and no toast is shown.
            if (mEmailEditText.getText() == null || mEmailEditText.getText().toString().length() <= 0 || !mEmailEditText.getText().toString().contains("@")) {
                if (getActivity() != null) {
                    int invalidEmailTextId = getResources().getIdentifier("FeedbackForm_InvalidEmailNotification_Text", "string", getActivity().getPackageName());
                    if (invalidEmailTextId > 0)
                        Toast.makeText(getActivity(), getResources().getString(invalidEmailTextId), Toast.LENGTH_SHORT).show();
                }

                return;
            }

            String title = mTitleEditText.getText().toString();
            String email = mEmailEditText.getText().toString();
            String description = mDescriptionEditText.getText().toString();
            boolean sendDiagnostics = mCheckBox.isChecked();
            sendFeedback(title, email, description, sendDiagnostics);
        }
    };

    /**
     * Click listeners run on the main thread, so the zipping below happens on the UI thread before
     * the request starts.
     */
    protected void sendFeedback(String title, String email, String description, boolean sendDiagnostics) {
        showSendOverlay();

        if (sendDiagnostics) {
            File logDirectory = new File(LoggerConfigurator.getLogPath());

            if (logDirectory.isDirectory()) {
                // The file list is taken before the archive is created, so the new diagnostics.zip
                // is not zipped into itself.
                File[] files = logDirectory.listFiles();

                String[] filesPath = new String[files.length];

                for (int i = 0; i < files.length; i++) {
                    filesPath[i] = files[i].getAbsolutePath();
                }

                diagnosticsFile = zip(filesPath, LoggerConfigurator.getLogPath() + File.separator + "diagnostics.zip");
            }
        }
        // Both outcomes do the same cleanup and close, so a failed send also dismisses the form.
        getFeedbackNetworkRequest(title, email, description, diagnosticsFile).runWithCompletionHandler(new INetworkRequest.CompletionHandler() {
            @Override
            public void onSuccess(Object o) {
                deleteDiagnosticsFile();
                hideSendOverlay();
                // Setting the flag first stops onDestroyView from calling close again.
                isPreventBackButton = true;
                close(true);
            }

            @Override
            public void onError(Exception e) {
                deleteDiagnosticsFile();
                hideSendOverlay();
                isPreventBackButton = true;
                close(true);
            }
        });
    }

    /**
     * Clears the field after deleting, so a later send without diagnostics passes null. Nothing
     * happens when the file is absent.
     */
    protected void deleteDiagnosticsFile() {
        if (diagnosticsFile != null && diagnosticsFile.exists()) {
            boolean isDeleted = diagnosticsFile.delete();
            logger.debug("Diagnostics file was deleted " + isDeleted);
            diagnosticsFile = null;
        }
    }

    /**
     * Each path becomes an entry named by the text after its last "/", so "/logs/app.log" becomes
     * "app.log". Data is copied through a 512-byte buffer. A duplicate entry name makes
     * putNextEntry throw, and any error is logged and stops further entries. A File for zipFile is
     * returned even then, so the archive may be partial or missing.
     */
    protected File zip(String[] files, String zipFile) {
        logger.debug("Compress started: " + zipFile);

        BufferedInputStream origin = null;
        ZipOutputStream out = null;
        try {
            FileOutputStream dest = new FileOutputStream(zipFile);
            out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            byte data[] = new byte[512];

            for (int i = 0; i < files.length; i++) {
                FileInputStream fi = new FileInputStream(files[i]);
                origin = new BufferedInputStream(fi, 512);

                ZipEntry entry = new ZipEntry(files[i].substring(files[i].lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, 512)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }

            // Closing the zip stream writes the archive's central directory. If an earlier step
            // threw, the finally block closes it instead.
            out.close();
        } catch (Exception e) {
            logger.error("Compress error", e);
        } finally {
            try {
                if (origin != null) origin.close();
                if (out != null) out.close();
            } catch (IOException e) {
                logger.error("Compress error", e);
            }
        }
        logger.debug("Compress completed: " + zipFile);
        return new File(zipFile);
    }

    protected void hideSendOverlay() {
        mSendOverlay.setVisibility(View.GONE);
    }

    protected void showSendOverlay() {
        mSendOverlay.setVisibility(View.VISIBLE);
    }

    /**
     * On large screens, also forces the root's height to the default dialog height, through its
     * layout params or, when it has none, as a minimum height. The base onStart calls this with
     * the same dimension.
     */
    @Override
    protected void setDialogSize(int width, int height) {
        if (getDialog() == null) {
            return;
        }

        getDialog().getWindow().setLayout(width, height);

        if (isLargeScreen() && mRoot != null) {
            int height_ = getResources().getDimensionPixelSize(ResourcesUtil.getResId(getContext(), "dialog_default_height", ResourcesUtil.Type.DIMENSION));

            ViewGroup.LayoutParams layoutParams = mRoot.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.height = height_;

                mRoot.setLayoutParams(layoutParams);
            } else {
                mRoot.setMinimumHeight(height_);
            }
        }
    }

    @Override
    public void close(boolean fromUser) {
        // The keyboard is hidden before the base close dismisses the dialog, while the edit texts
        // still return the window tokens that hideSoftInputFromWindow needs.
        hideSoftKeyboard();

        if (getActivity() != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        }

        super.close(fromUser);

        // The event is posted only for user-initiated closes; every call inside this class passes
        // true.
        if (fromUser)
            EventBus.getDefault().post(new FeedbackScreenCloseEvent());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only a switch to portrait resets the window to the default size; landscape keeps its
        // current layout.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && getDialog() != null) {
            getDialog().getWindow().setLayout(getResources().getDimensionPixelSize(ResourcesUtil.getResId(getContext(), "dialog_default_width", ResourcesUtil.Type.DIMENSION)),
                    getResources().getDimensionPixelSize(ResourcesUtil.getResId(getContext(), "dialog_default_height", ResourcesUtil.Type.DIMENSION)));
        }
    }

    /**
     * Estimates keyboard height as the root view height minus the visible frame bottom. For
     * example, a height of 2400 and a frame bottom of 1500 give 900, which is above 100 px, so the
     * content's bottom padding becomes 900. Values of 100 or less count as no keyboard and use the
     * navigation bar height instead.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener mKeyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (mRoot == null || getActivity() == null)
                return;

            Rect rect = new Rect();
            mRoot.getWindowVisibleDisplayFrame(rect);
            int screenHeight = mRoot.getRootView().getHeight();
            int keypadHeight = screenHeight - rect.bottom;

            // Looked up again on each layout; a layout without feedback_content gets no padding
            // change.
            View content = mRoot.findViewById(ResourcesUtil.getResId(getContext(), "feedback_content", ResourcesUtil.Type.ID));
            if (content == null)
                return;

            if (keypadHeight > 100) {
                content.setPadding(content.getPaddingLeft(), content.getPaddingTop(),
                        content.getPaddingRight(), keypadHeight);
            } else {
                int height = getNavigationBarHeight(mRoot);
                content.setPadding(content.getPaddingLeft(), content.getPaddingTop(),
                        content.getPaddingRight(), height);
            }
        }
    };

    /**
     * Protected hook, called after the delay in showSoftKeyboard, that asks the input method to
     * show implicitly for the given view.
     */
    protected void showSoftKeyboardFinished(View view) {
        if (getActivity() != null) {
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).
                    showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Every non-null field's window token is tried, and the returned value reflects only the last
     * one tried, the email field.
     */
    private boolean hideSoftKeyboard() {
        if (getActivity() != null) {
            InputMethodManager iManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            boolean res = false;

            if (mDescriptionEditText != null)
                res = iManager.hideSoftInputFromWindow(mDescriptionEditText.getWindowToken(), 0);

            if (mTitleEditText != null)
                res = iManager.hideSoftInputFromWindow(mTitleEditText.getWindowToken(), 0);

            if (mEmailEditText != null)
                res = iManager.hideSoftInputFromWindow(mEmailEditText.getWindowToken(), 0);

            return res;
        }
        return false;
    }

    private void showSoftKeyboard(final View view) {
        if (view == null)
            return;

        view.requestFocus();
        // The 150 ms delay defers the request until after onCreateView returns, giving the view
        // time to be attached and focused before the input method is asked.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                showSoftKeyboardFinished(view);
            }
        }, 150);
    }
}
