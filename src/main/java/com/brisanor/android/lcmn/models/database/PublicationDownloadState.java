package com.brisanor.android.lcmn.models.database;

/**
 * Download state of a publication, stored as its int code.
 */
public enum PublicationDownloadState {
    NONE(0),
    WAITING(1),
    DOWNLOADING(2),
    UNPACKING(3),
    FINISHED(4),
    CANCELED(5),
    PENDING(6),
    DELETING(7),
    ERROR(8);

    private final int value;

    PublicationDownloadState(int value) {
        this.value = value;
    }

    public int toInt() {
        return value;
    }

    /**
     * NONE for an unknown code.
     */
    public static PublicationDownloadState fromInt(int value) {
        for (PublicationDownloadState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return NONE;
    }
}
