/*
 * Event that carries, in its final publication field, the publication whose preview is requested.
 */
package com.brisanor.android.lcmn.events;

import com.brisanor.android.lcmn.models.database.Publication;

public class PublicationPreviewEvent {

    public final Publication publication;

    public PublicationPreviewEvent(Publication publication) {
        this.publication = publication;
    }
}
