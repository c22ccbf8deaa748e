package com.brisanor.android.lcmn.stores;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.brisanor.android.cmn.AbstractEntity;
import com.brisanor.android.cmn.interfaces.IAbstractEntityProvider;
import com.brisanor.android.cmn.managers.AbstractCpgManager;
import com.brisanor.android.lcmn.models.database.DaoMaster;
import com.brisanor.android.lcmn.models.database.DaoSession;

/**
 * Owns the library database "library.db". Both getters return the same session over one writable
 * database, so writes through the "readable" session work as well, and a row read through either
 * is the same Java object.
 */
public class LibraryPersistentStore extends AbstractEntity {

    private static final String DATABASE_NAME = "library.db";

    private DaoSession session;

    public LibraryPersistentStore(IAbstractEntityProvider provider) {
        super(provider);
    }

    public DaoSession getReadableSession() {
        return getSession();
    }

    public DaoSession getWritableSession() {
        return getSession();
    }

    private synchronized DaoSession getSession() {
        if (session == null) {
            Context context = ((AbstractCpgManager) getProvider()).getApplicationContext();
            DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, DATABASE_NAME, null);
            SQLiteDatabase db = helper.getWritableDatabase();
            session = new DaoMaster(db).newSession();
        }
        return session;
    }
}
