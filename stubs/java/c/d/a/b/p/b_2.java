// Stand-in for the image loader's SimpleImageLoadingListener (obfuscated c.d.a.b.p.b_2): a universal-image-loader
// SimpleImageLoadingListener whose started / complete events come to a(...).
package c.d.a.b.p;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class b_2 extends SimpleImageLoadingListener {
    /** Loading started. */
    public void a(String imageUri, View view) {
    }

    /** Loading complete. */
    public void a(String imageUri, View view, Bitmap loadedImage) {
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        a(imageUri, view);
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        a(imageUri, view, loadedImage);
    }
}
