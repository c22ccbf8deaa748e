package com.brisanor.android.cmn.parsers.schema;

/**
 * Kinds of hyperlink a coverpage can carry. The int code travels in a bundle as
 * "extra_schema_identifier"; 0 (the value of a missing key) is no kind.
 */
public class CoverpageHyperlinkSchema {

    public enum Type {
        EXTERNAL_URL(1),
        PUBLICATION_PREVIEW(2),
        PUBLICATIONS_PURCHASE(3),
        SUBSCRIPTIONS(4);

        private final int code;

        Type(int code) {
            this.code = code;
        }

        public int toInt() {
            return code;
        }

        /**
         * Null for an unknown code.
         */
        public static Type valueOf(int code) {
            for (Type type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
            return null;
        }
    }
}
