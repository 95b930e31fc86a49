// Stand-in for the image loader's DisplayImageOptions (obfuscated c.d.a.b.c_2) and its Builder (c_2.b_2, whose
// fields the app fills itself): builds a real universal-image-loader DisplayImageOptions.
package c.d.a.b;

import android.graphics.BitmapFactory;

import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;

public class c_2 {
    public final DisplayImageOptions options;

    public c_2(DisplayImageOptions options) {
        this.options = options;
    }

    /** Stand-in for DisplayImageOptions.Builder. */
    public static class b_2 {
        /** imageResOnLoading, imageResForEmptyUri, imageResOnFail */
        public int a, b, c_4;
        /** resetViewBeforeLoading */
        public boolean g;
        /** cacheOnDisk */
        public boolean i;
        /** imageScaleType (null: the library's default) */
        public c.d.a.b.k.d_2 j;
        /** decodingOptions */
        public final BitmapFactory.Options k = new BitmapFactory.Options();
        /** considerExifParams */
        public boolean m;
        /** displayer */
        public BitmapDisplayer o = DefaultConfigurationFactory.createBitmapDisplayer();

        /** build(). */
        public c_2 a() {
            DisplayImageOptions.Builder real = new DisplayImageOptions.Builder()
                    .showImageOnLoading(a)
                    .showImageForEmptyUri(b)
                    .showImageOnFail(c_4)
                    .resetViewBeforeLoading(g)
                    .cacheOnDisk(i)
                    .decodingOptions(k)
                    .considerExifParams(m)
                    .displayer(o);
            if (j != null) {
                real.imageScaleType(ImageScaleType.valueOf(j.name()));
            }
            return new c_2(real.build());
        }
    }
}
