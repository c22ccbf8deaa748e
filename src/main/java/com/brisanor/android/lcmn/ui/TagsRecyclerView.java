package com.brisanor.android.lcmn.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.brisanor.android.cmn.ui.HorizontalSnappingRecyclerView;
import com.brisanor.android.lcmn.models.database.Tag;
import com.brisanor.android.lcmn.ui.adapters.TagsAdapter;

/**
 * The library's tag strip; its adapter is a TagsAdapter.
 */
public class TagsRecyclerView extends HorizontalSnappingRecyclerView {

    public TagsRecyclerView(Context context) {
        super(context);
    }

    public TagsRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Selects the adapter's tag with the same record id as tag; does nothing when there is none.
     */
    public void selectAndScrollToTag(Tag tag) {
        if (tag == null) {
            return;
        }
        TagsAdapter adapter = (TagsAdapter) getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItemData(i).getRecordId() == tag.getRecordId()) {
                selectScrollTo(i);
                return;
            }
        }
    }
}
