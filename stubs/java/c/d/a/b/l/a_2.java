// Stand-in for the image loader's BaseImageDecoder (obfuscated c.d.a.b.l.a_2): the universal-image-loader one.
package c.d.a.b.l;

import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;

public class a_2 extends BaseImageDecoder {
    public a_2(boolean loggingEnabled) {
        super(loggingEnabled);
    }
}
