package com.brisanor.android.lcmn.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.brisanor.android.cmn.ui.BaseActionButton;
import com.brisanor.android.lcmn.R;
import com.brisanor.android.lcmn.models.database.Price;

/**
 * A publication's action button, set up by PublicationActionButtonConfigurator. A tap runs
 * tapCallback (nothing when it is null).
 */
public class PriceActionButton extends BaseActionButton {

    public Runnable tapCallback;

    public PriceActionButton(Context context) {
        super(context);
        init();
    }

    public PriceActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOnClickListener(v -> {
            if (tapCallback != null) {
                tapCallback.run();
            }
        });
    }

    /**
     * True when the button was given the ACCENT style. The configurator never sets ACCENT and
     * leaves the style of such a button alone, so an accented button keeps its look.
     */
    public boolean isAccented() {
        return getStyle() == Style.ACCENT;
    }

    /**
     * Sets a title such as "Buy 1,99 €" from the price's store-formatted value.
     */
    public void setBuyTitleWithPrice(Price price) {
        setText(getContext().getString(R.string.Library_BuyButton_TitleWithPrice, price.getValue()));
    }
}
