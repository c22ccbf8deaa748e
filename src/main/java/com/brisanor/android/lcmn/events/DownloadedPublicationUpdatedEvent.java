/*
 * Event that carries, in its final publication field, the downloaded publication that was updated.
 */
package com.brisanor.android.lcmn.events;

import com.brisanor.android.lcmn.models.database.Publication;

public class DownloadedPublicationUpdatedEvent {

    public final Publication publication;

    public DownloadedPublicationUpdatedEvent(Publication publication) {
        this.publication = publication;
    }
}
