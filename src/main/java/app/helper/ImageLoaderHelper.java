/*
 * Keeps one static ImageLoaderHelper and one lazily created ChannelService, and displays images
 * into ImageViews through Universal Image Loader. displayImage resolves an image reference to a
 * full URL through the ChannelService, then loadImage shows the loading drawable while fetching,
 * for an empty URI and on failure. reset clears both static fields so that both objects are
 * rebuilt on next use. ImageLoader must already be initialized before loading.
 */
package app.helper;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import app.data.ChannelService;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.L;
import com.obtario.tvgo_cht_app.R;

public class ImageLoaderHelper {
    public static ImageLoaderHelper instance = null;
    public static ChannelService channelService = null;

    public static synchronized ImageLoaderHelper getInstance() {
        if (instance == null) {
            instance = new ImageLoaderHelper();
        }

        return instance;
    }

    /**
     * The service lives in a static field, so all helper instances share it until reset.
     */
    public final ChannelService getChannelService() {
        if (channelService == null) {
            channelService = new ChannelService();
        }

        return channelService;
    }

    /**
     * Clears both static fields, so the next getChannelService() also creates a new ChannelService.
     */
    public void reset() {
        instance = null;
        channelService = null;
    }


    /**
     * A null reference skips the ChannelService and passes a null URL, which makes the loader show
     * the loading drawable as the empty-URI image.
     */
    public void displayImage(final ImageView view, final String imageUrl) {
        String url = null;
        if (imageUrl != null) {
            url = getChannelService().getImageUrl(imageUrl);
        }
        loadImage(view, url, R.drawable.icon_loading);
    }

    /**
     * The same drawable covers loading, empty URI and failure. RGB_565 uses 2 bytes per pixel
     * instead of 4 and has no alpha channel.
     */
    public final void loadImage(final ImageView view, String imageUrl, int resource) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(resource);
        builder.showImageForEmptyUri(resource);
        builder.showImageOnFail(resource);
        builder.resetViewBeforeLoading(true);
        builder.cacheOnDisk(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        builder.considerExifParams(true);
        builder.displayer(new FadeInBitmapDisplayer(300));
        DisplayImageOptions options = builder.build();

        // Turns off the library's logging globally on every call, not just for this request.
        L.writeLogs(false);
        // Saved before the listener switches the view to FIT_XY, so onLoadingComplete can put the
        // original scale type back.
        final ImageView.ScaleType scaleType = view.getScaleType();
        // stretch the placeholder while loading, restore the original scale type once loaded
        ImageLoader.getInstance().displayImage(imageUrl, view, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View target) {
                view.setScaleType(ImageView.ScaleType.FIT_XY);
            }

            @Override
            public void onLoadingComplete(String imageUri, View target, Bitmap loadedImage) {
                view.setScaleType(scaleType);
            }
        });
    }
}
