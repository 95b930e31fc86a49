/*
 * Small helpers for grid spacing on a RecyclerView and for joining strings through a
 * StringBuilder.
 */
package app.util;

import android.support.v7.widget.RecyclerView;

import app.decoration.GridSpacingItemDecoration;

public class ListUtils {

    public static void setupGrid(int spanCount, int spacing, boolean includeEdge, RecyclerView recyclerView) {
        // Each call adds another decoration and RecyclerView sums their offsets, so two calls on
        // one list double the spacing.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, includeEdge));
    }

    public static StringBuilder concat(String... parts) {
        return append(new StringBuilder(), parts);
    }

    public static StringBuilder append(StringBuilder builder, String... parts) {
        for (String part : parts) {
            // A null part is appended as the text null.
            builder.append(part);
        }
        return builder;
    }

    public static String log(String prefix, String message) {
        return prefix + message;
    }
}
