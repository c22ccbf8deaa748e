package com.brisanor.android.cmn.models.publication;

import com.brisanor.android.cmn.models.interactivity.AttachedDocumentVO;

import java.util.List;

/**
 * One page of a publication: its image file, the image's size in pixels (0 when unknown) and the
 * interactive zones laid over it.
 */
public class PageVO
{
    /** Absolute path of the page image. */
    public String imagePath;
    public int width;
    public int height;
    /** The page's attached-document zones; empty when the page has none. */
    public List<AttachedDocumentVO> dataVO;
}
