package com.brisanor.android.cmn;

import com.brisanor.android.cmn.interfaces.IAbstractEntityProvider;

/**
 * Base of every class obtained through IAbstractEntityProvider.getEntity. Subclasses need a public
 * constructor taking the provider, which the provider calls by reflection.
 */
public abstract class AbstractEntity {

    private final IAbstractEntityProvider provider;

    public AbstractEntity(IAbstractEntityProvider provider) {
        this.provider = provider;
    }

    public IAbstractEntityProvider getProvider() {
        return provider;
    }
}
