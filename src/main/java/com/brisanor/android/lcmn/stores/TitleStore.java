/*
 * Looks up single Title rows by record id and clears the whole Title table, both through Title's
 * static DAO.
 */
package com.brisanor.android.lcmn.stores;

import com.brisanor.android.cmn.AbstractEntity;
import com.brisanor.android.cmn.interfaces.IAbstractEntityProvider;
import com.brisanor.android.lcmn.models.database.Title;
import com.brisanor.android.lcmn.models.database.TitleDao;

import de.greenrobot.dao.query.Query;

import java.util.List;

public class TitleStore extends AbstractEntity {

    public TitleStore(IAbstractEntityProvider provider) {
        super(provider);
    }

    public  Title getRecordWithId(Long id) {
        // Returns the first row with this RecordId, or null when none exists.
        Query<Title> query = Title.getDao().queryBuilder().where(TitleDao.Properties.RecordId.eq(id)).limit(1).build();
        List<Title> models = query.list();
        return models != null && models.size() > 0 ? models.get(0) : null;
    }

    public void clean() {
        // deleteAll removes every Title row.
        Title.getDao().deleteAll();
    }
}
