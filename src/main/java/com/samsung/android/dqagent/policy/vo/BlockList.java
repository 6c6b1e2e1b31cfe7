/*
 * Holds a component name and its feature names, and renders them as one bracketed line of text.
 */
package com.samsung.android.dqagent.policy.vo;

import android.text.TextUtils;

public class BlockList {
    private String cmpnt;
    private String[] ftr;

    @Override
    public String toString() {

        // Yields empty text when either part is missing, so an incomplete entry adds nothing of
        // its own to PolicyVO's text.
        if (TextUtils.isEmpty(cmpnt) || ftr == null || ftr.length == 0) {
            return "";
        }

        StringBuilder ftrBuilder = new StringBuilder();

        for (String value : ftr) {
            if (ftrBuilder.length() != 0) {
                ftrBuilder.append(", ");
            }

            ftrBuilder.append(value);
        }

        return "{" + "component: " + cmpnt + ", feature : [" + ftrBuilder + "]" + "}";
    }
}
