package com.brisanor.android.cmn.models.interactivity;

/**
 * A document attached to a page: where its zone sits on the page (fractions of the page's width
 * and height) and the file that a tap on the zone opens.
 */
public class AttachedDocumentVO
{
    public float x;
    public float y;
    public float width;
    public float height;
    /** Absolute path of the document file. */
    public String path;
    public String title;
}
