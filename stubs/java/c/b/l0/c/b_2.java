// Stand-in for the Facebook SDK's ShareLinkContent (obfuscated c.b.l0.c.b_2) and its Builder (b_2.b_3): the link,
// image, title and description that c.b.l0.d.a_2 shares.
package c.b.l0.c;

import android.net.Uri;

public class b_2 {
    public final Uri contentUrl;
    public final Uri imageUrl;
    public final String title;
    public final String description;

    public b_2(b_3 builder, Object unused) {
        contentUrl = builder.a;
        imageUrl = builder.g;
        title = builder.f;
        description = builder.e;
    }

    /** Stand-in for ShareLinkContent.Builder. */
    public static class b_3 {
        /** contentUrl */
        public Uri a;
        /** imageUrl */
        public Uri g;
        /** contentTitle */
        public String f;
        /** contentDescription */
        public String e;
    }
}
