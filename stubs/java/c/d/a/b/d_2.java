// Stand-in for the image loader's ImageLoader (obfuscated c.d.a.b.d_2): hands the work on to the universal-image-loader
// ImageLoader singleton.
package c.d.a.b;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.L;

public class d_2 {
    private static final d_2 instance = new d_2();

    /** getInstance(). */
    public static d_2 a() {
        return instance;
    }

    /** init(configuration). */
    public void a(e_2 configuration) {
        ImageLoader.getInstance().init(configuration.configuration);
    }

    /** displayImage(uri, imageView, options, listener), logging as c.d.a.c.c_2.b says. */
    public void a(String uri, ImageView imageView, c_2 options, c.d.a.b.p.b_2 listener) {
        L.writeLogs(c.d.a.c.c_2.b);
        ImageLoader.getInstance().displayImage(uri, imageView, options.options, listener);
    }
}
