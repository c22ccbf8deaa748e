package com.brisanor.android.cmn.ui.dialogs;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisanor.android.cmn.events.InfoScreenCloseEvent;
import com.brisanor.android.cmn.utils.ResourcesUtil;

import de.greenrobot.event.EventBus;

/**
 * Info screen: shows the HTML text given by the subclass in the layout info_screen_layout
 * (TextView info_text). Closing posts InfoScreenCloseEvent.
 */
public abstract class BaseInfoScreenDialogFragment extends BaseDialogFragment {

    /**
     * The HTML text to show; null shows nothing.
     */
    protected abstract String getInfoText();

    @Override
    protected int getLayoutResId() {
        return ResourcesUtil.getResId(getContext(), "info_screen_layout", ResourcesUtil.Type.LAYOUT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = super.onCreateView(inflater, container, bundle);

        if (view != null) {
            TextView textView = view.findViewById(ResourcesUtil.getResId(getContext(), "info_text", ResourcesUtil.Type.ID));
            String text = getInfoText();
            textView.setText(text != null ? Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT) : "");
            // Links in the text open in the browser.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        return view;
    }

    @Override
    public void close(boolean fromUser) {
        super.close(fromUser);

        if (fromUser)
            EventBus.getDefault().post(new InfoScreenCloseEvent());
    }
}
