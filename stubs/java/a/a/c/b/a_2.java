// Stand-in for the support library's ContextCompat (obfuscated a.a.c.b.a_2): hands the lookups on to Context.
package a.a.c.b;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class a_2 {
    /** getColor. */
    public static int a(Context context, int id) {
        return context.getColor(id);
    }

    /** getDrawable. */
    public static Drawable c(Context context, int id) {
        return context.getDrawable(id);
    }
}
