// Stand-in for the image loader's BaseImageDownloader (obfuscated c.d.a.b.n.a_2): the universal-image-loader one.
package c.d.a.b.n;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

public class a_2 extends BaseImageDownloader {
    public a_2(Context context) {
        super(context);
    }
}
