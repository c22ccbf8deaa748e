/*
 * Event that carries, in its final publication field, the publication to be read.
 */
package com.brisanor.android.lcmn.events;

import com.brisanor.android.lcmn.models.database.Publication;

public class PublicationReadEvent {

    public final Publication publication;

    public PublicationReadEvent(Publication publication) {
        this.publication = publication;
    }
}
