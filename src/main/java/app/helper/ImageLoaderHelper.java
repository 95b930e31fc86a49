package app.helper;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import c.d.a.b.c_2;
import c.d.a.b.k.d_2;

import app.data.ChannelService;

import com.obtario.tvgo_cht_app.R;

/**
 * Process-wide single instance. reset() clears it, and the next getInstance() builds a new one.
 */
public class ImageLoaderHelper {
    public static ImageLoaderHelper instance = null;
    public static ChannelService urlCache = null;

    public static synchronized ImageLoaderHelper getInstance() {
        if (instance == null) {
            instance = new ImageLoaderHelper();
        }

        return instance;
    }

    public final ChannelService getUrlCache() {
        if (urlCache == null) {
            urlCache = new ChannelService();
        }

        return urlCache;
    }

    /**
     * Clears both static fields, so the next getUrlCache() also creates a new ChannelService.
     */
    public void reset() {
        instance = null;
        urlCache = null;
    }


    /**
     * A null imageUrl skips the lookup, and null is passed on to loadImage.
     */
    public void displayImage(final ImageView view, final String imageUrl) {
        String url = null;
        if (imageUrl != null) {
            url = getUrlCache().getImageUrl(imageUrl);
        }
        loadImage(view, url, R.drawable.icon_loading);
    }

    public final void loadImage(final ImageView view, String imageUrl, int resource) {
        c_2.b_2 builder = new c_2.b_2();
        builder.a = resource;
        builder.b = resource;
        builder.c_4 = resource;
        builder.g = true;
        builder.i = true;
        builder.j = d_2.EXACTLY;
        Bitmap.Config config = Bitmap.Config.RGB_565;
        if (config == null) {
            throw new IllegalArgumentException("bitmapConfig can't be null");
        }
        builder.k.inPreferredConfig = config;
        builder.m = true;
        builder.o = new c.d.a.b.m.b_2(300);
        c_2 options = builder.a();

        c.d.a.c.c_2.b = false;
        // Read before the request starts because the first callback changes the scale type, and
        // the second must restore the value from before.
        final ImageView.ScaleType scaleType = view.getScaleType();
        // stretch the placeholder while loading, restore the original scale type once loaded
        c.d.a.b.d_2.a().a(imageUrl, view, options, new c.d.a.b.p.b_2() {
            @Override
            public void a(String imageUri, View target) {
                view.setScaleType(ImageView.ScaleType.FIT_XY);
            }

            @Override
            public void a(String imageUri, View target, Bitmap loadedImage) {
                view.setScaleType(scaleType);
            }
        });
    }
}
