// Stand-in for the image loader's FadeInBitmapDisplayer (obfuscated c.d.a.b.m.b_2): the universal-image-loader one.
package c.d.a.b.m;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class b_2 extends FadeInBitmapDisplayer {
    public b_2(int durationMillis) {
        super(durationMillis);
    }
}
