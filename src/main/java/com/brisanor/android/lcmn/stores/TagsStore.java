/*
 * Builds the tag list offered for selection by putting up to three fixed pseudo-tags, which have
 * negative ids and are never stored, ahead of the database Tag rows. It also keeps the last
 * selected tag id in the LibraryCpgManager shared preferences and looks up single Tag rows by
 * record id.
 */
package com.brisanor.android.lcmn.stores;

import android.content.SharedPreferences;

import com.brisanor.android.cmn.AbstractEntity;
import com.brisanor.android.cmn.interfaces.IAbstractEntityProvider;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.models.database.Tag;
import com.brisanor.android.lcmn.models.database.TagDao;

import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

public class TagsStore extends AbstractEntity {

    public TagsStore(IAbstractEntityProvider provider) {
        super(provider);
    }

    /**
     * The pseudo-tags are added in the order sandbox, downloaded, all, with ids -102, -101 and
     * -100. Each tag's Order equals its id. The sandbox tag appears only when a device exists and
     * is flagged as sandbox.
     */
    private List<Tag> makeTagsList() {
        List<Tag> tagList = new ArrayList<>();

        // Add tag SandBox
        boolean hasSandbox = getProvider().getEntity(DeviceStore.class).anyDevice() != null;
        if( hasSandbox && getProvider().getEntity(DeviceStore.class).anyDevice().getIsSandbox() ) {
            long tagId = -102L;
            Tag tagSandbox = new Tag(tagId);
            tagSandbox.setRecordId(tagId);
            tagSandbox.setLocalizationKey("ProjectTag_Sandbox");
            tagSandbox.setName("sandbox");
            tagSandbox.setOrder((int) tagId);
            tagList.add(tagSandbox);
        }
        // Add tag Downloaded
        long tagId = -101L;
        Tag tagDownloaded = new Tag(tagId);
        tagDownloaded.setRecordId(tagId);
        tagDownloaded.setLocalizationKey("ProjectTag_Downloaded");
        tagDownloaded.setName("downloaded");
        tagDownloaded.setOrder((int) tagId);
        tagList.add(tagDownloaded);

        // -100 is also the default that readLastSelectedTagId returns, so with no saved choice the
        // "all" tag is the one selected.
        tagId = -100L;
        Tag tagAll = new Tag(tagId);
        tagAll.setRecordId(tagId);
        tagAll.setLocalizationKey("ProjectTag_All");
        tagAll.setName("all");
        tagAll.setOrder((int) tagId);
        tagList.add(tagAll);

        return tagList;
    }

    public static void saveLastSelectedTagId(long tagId) {
        SharedPreferences preferences = LibraryCpgManager.getInstance().getSharedPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("last_selected_tag_id_key", tagId);
            // apply writes in the background. When the preferences are null, nothing is saved.
            editor.apply();
        }
    }

    /**
     * Returns a boxed Long: null when preferences are unavailable and -100 when no id was saved.
     */
    public static Long readLastSelectedTagId() {
        SharedPreferences preferences = LibraryCpgManager.getInstance().getSharedPreferences();
        if (preferences != null) {
            return preferences.getLong("last_selected_tag_id_key", -100L);
        }
        return null;
    }

    public List<Tag> getAll() {
        // Only rows not logically deleted are listed, sorted by Order with RecordId breaking ties.
        // The pseudo-tags stay in front whatever their Order values.
        QueryBuilder<Tag> builder = Tag.getDao().queryBuilder();
        builder.where(
            TagDao.Properties.DeletedLogical.eq(false)
        );
        builder.orderAsc(TagDao.Properties.Order);
        builder.orderAsc(TagDao.Properties.RecordId);

        List<Tag> result = makeTagsList();
        result.addAll(builder.build().list());
        return result;
    }

    public Tag getRecordWithId(Long id) {
        // Only the database is searched, so the pseudo-tag ids from makeTagsList match only if a
        // stored row has the same RecordId. Returns null on no match.
        Query<Tag> query = Tag.getDao().queryBuilder().where(TagDao.Properties.RecordId.eq(id)).limit(1).build();
        List<Tag> models = query.list();
        return models != null && models.size() > 0 ? models.get(0) : null;
    }
}
