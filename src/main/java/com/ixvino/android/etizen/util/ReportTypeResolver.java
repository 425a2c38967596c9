package com.ixvino.android.etizen.util;

import android.content.Context;

import java.util.Locale;

/**
 * Maps a report type's name, such as "power cut", to its resources: the string
 * report_type_power_cut and the drawable ic_type_power_cut.
 */
public class ReportTypeResolver {

    /** The type's label, or 0 when there is none. */
    public static int getTypeStringResId(Context context, String typeName) {
        return getResId(context, "report_type_", typeName, "string");
    }

    /** The type's icon, or 0 when there is none. */
    public static int getIconResId(Context context, String typeName) {
        return getResId(context, "ic_type_", typeName, "drawable");
    }

    private static int getResId(Context context, String prefix, String typeName, String resourceType) {
        // Null or blank names give 0 without a lookup.
        if (typeName == null || typeName.trim().equals("")) {
            return 0;
        }
        // Runs of other characters become one underscore, so " Power Cut! " gives
        // report_type_power_cut_. Locale.US lowers "I" to "i" in any locale.
        String name = prefix + typeName.trim().toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "_");
        // getIdentifier gives 0 when no such resource exists.
        return context.getResources().getIdentifier(name, resourceType, context.getPackageName());
    }
}
