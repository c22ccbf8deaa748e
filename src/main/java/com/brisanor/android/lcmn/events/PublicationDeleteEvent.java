/*
 * Event that carries, in its final publication field, the publication to be deleted.
 */
package com.brisanor.android.lcmn.events;

import com.brisanor.android.lcmn.models.database.Publication;

public class PublicationDeleteEvent {

    public final Publication publication;

    public PublicationDeleteEvent(Publication publication) {
        this.publication = publication;
    }
}
