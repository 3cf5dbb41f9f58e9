/*
 * Orders ComponentName values with null first, treats two as equal when package and short class
 * names match, and otherwise defers to ComponentName.compareTo.
 */
package com.meizu.atlas.utils;

import android.content.ComponentName;
import android.text.TextUtils;

import java.util.Comparator;

public class ComponentNameComparator implements Comparator<ComponentName> {

    @Override
    public int compare(ComponentName lhs, ComponentName rhs) {
        if (lhs == null && rhs == null) {
            return 0;
        } else if (lhs != null && rhs == null) {
            return 1;
        } else if (lhs == null && rhs != null) {
            return -1;
        }

        if (TextUtils.equals(lhs.getPackageName(), rhs.getPackageName())
                && TextUtils.equals(lhs.getShortClassName(), rhs.getShortClassName())) {
            return 0;
        }
        return lhs.compareTo(rhs);
    }

}
