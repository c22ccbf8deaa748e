/*
 * Maps automatic-delete periods to stored integers and back.
 */
package com.brisanor.android.lcmn.enums;

public enum AutomaticDeleteValue {
    NONE(0),
    ONE_WEEK(1),
    ONE_MONTH(2),
    TWO_MONTH(3),
    THREE_MONTHS(4),
    SIX_MONTHS(5),
    ONE_YEAR(6);

    private int order;

    AutomaticDeleteValue(int order) {
        this.order = order;
    }

    public int toInt() {
        return order;
    }

    public static AutomaticDeleteValue fromInt(int order) {
        try {
            // Each order equals its declaration index, so the array lookup inverts toInt; an index
            // such as 7 or -1 throws and returns NONE.
            return AutomaticDeleteValue.values()[order];
        } catch (Exception e) {
            e.printStackTrace();
            return NONE;
        } catch (Throwable e) {
            return NONE;
        }
    }

}
