/*
 * Builds a one-line text description of an object through chained calls, collecting labelled
 * values as "label [value]" pairs in one shared buffer. Set suppressNullValues before the appends
 * it should affect, because each append checks the flag at the time it runs.
 */
package com.valrinex.common.utils;

public class ToString {
    public static ToString builder() {
        return new ToString();
    }

    private StringBuilder mBuilder = new StringBuilder(512);
    private boolean mSuppressNullValues;

    public ToString suppressNullValues(boolean pEnable) {
        mSuppressNullValues = pEnable;
        return this;
    }

    public ToString append(String pLabel) {
        mBuilder.append(pLabel);
        return this;
    }

    /**
     * A space goes in only when the buffer already holds text. With suppression on, append("id",
     * 5).append("name", null) gives "id [5]".
     */
    public ToString append(String pLabel, Object pObject) {
        if (!mSuppressNullValues || pObject != null) {
            if (mBuilder.length() > 0) {
                mBuilder.append(" ");
            }
            mBuilder.append(pLabel)
            .append(" [")
            .append(pObject)
            .append("]");
        }
        return this;
    }

    public String build() {
        return mBuilder.toString();
    }



}
