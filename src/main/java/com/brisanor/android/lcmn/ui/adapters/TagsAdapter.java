package com.brisanor.android.lcmn.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brisanor.android.cmn.utils.ResourcesUtil;
import com.brisanor.android.lcmn.R;
import com.brisanor.android.lcmn.models.database.Tag;

import java.util.List;

/**
 * One TextView per tag. A tag with a localization key (the built-in ones: ProjectTag_All,
 * ProjectTag_Downloaded, ProjectTag_Sandbox) shows the string resource of that name; otherwise, or
 * when there is no such resource, it shows the tag's name. The selected item is drawn by the
 * item layout's "selected" state lists.
 */
public class TagsAdapter extends RecyclerView.Adapter<TagsAdapter.TagViewHolder> {

    private List<Tag> mTags;

    public TagsAdapter(List<Tag> tags) {
        mTags = tags;
    }

    public void refresh(List<Tag> tags) {
        mTags = tags;
        notifyDataSetChanged();
    }

    public Tag getItemData(int position) {
        return mTags.get(position);
    }

    @Override
    public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView textView = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.tags_item_layout, parent, false);
        return new TagViewHolder(textView);
    }

    @Override
    public void onBindViewHolder(TagViewHolder holder, int position) {
        holder.textView.setText(getTitle(holder.textView.getContext(), mTags.get(position)));
    }

    @Override
    public int getItemCount() {
        return mTags.size();
    }

    private static String getTitle(Context context, Tag tag) {
        String key = tag.getLocalizationKey();
        if (key != null && !key.isEmpty()) {
            String title = (String) ResourcesUtil.getResource(context, key, ResourcesUtil.Type.STRING);
            if (title != null) {
                return title;
            }
        }
        return tag.getName();
    }

    static class TagViewHolder extends RecyclerView.ViewHolder {
        final TextView textView;

        TagViewHolder(TextView textView) {
            super(textView);
            this.textView = textView;
        }
    }
}
