package com.brisanor.android.lcmn.stores;

import com.brisanor.android.cmn.AbstractEntity;
import com.brisanor.android.cmn.interfaces.IAbstractEntityProvider;
import com.brisanor.android.lcmn.models.database.Device;

import java.util.List;

public class DeviceStore extends AbstractEntity {

    public DeviceStore(IAbstractEntityProvider provider) {
        super(provider);
    }

    /**
     * The stored device record (the sync keeps one), or null before the first sync.
     */
    public Device anyDevice() {
        List<Device> list = Device.getDao().queryBuilder().limit(1).list();
        return list.isEmpty() ? null : list.get(0);
    }
}
