// Stand-in for the image loader's ImageLoaderConfiguration (obfuscated c.d.a.b.e_2) and its Builder (e_2.b_2, whose
// fields the app fills itself): builds a real com.nostra13 universal-image-loader 1.9.5 ImageLoaderConfiguration.
package c.d.a.b;

import android.content.Context;

import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.decode.ImageDecoder;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.util.concurrent.Executor;

public class e_2 {
    public final ImageLoaderConfiguration configuration;

    /** The configuration of the builder's fields (all filled by the caller). */
    public e_2(b_2 builder, Object unused) {
        ImageLoaderConfiguration.Builder real = new ImageLoaderConfiguration.Builder(builder.a)
                .taskExecutor(builder.g_3)
                .taskExecutorForCachedImages(builder.h)
                .memoryCache(builder.r)
                .diskCache(builder.s)
                .imageDownloader(builder.u)
                .imageDecoder(builder.v)
                .defaultDisplayImageOptions(builder.w.options);
        if (builder.x) {
            real.writeDebugLogs();
        }
        configuration = real.build();
    }

    /** Stand-in for ImageLoaderConfiguration.Builder: its fields in the library's order. */
    public static class b_2 {
        /** context */
        public Context a;
        /** taskExecutor, taskExecutorForCachedImages */
        public Executor g_3, h;
        /** customExecutor, customExecutorForCachedImages */
        public boolean i, j;
        /** threadPoolSize, threadPriority */
        public int k = 3, l = Thread.NORM_PRIORITY - 2;
        /** denyCacheImageMultipleSizesInMemory */
        public boolean m;
        /** tasksProcessingType */
        public c.d.a.b.k.g n = c.d.a.b.k.g.FIFO;
        /** memoryCacheSize */
        public int o;
        /** diskCacheSize */
        public long p;
        /** diskCacheFileCount */
        public int q;
        /** memoryCache */
        public MemoryCache r;
        /** diskCache */
        public c.d.a.a.a.a_2 s;
        /** diskCacheFileNameGenerator */
        public c.d.a.a.a.c.a_2 t;
        /** downloader */
        public ImageDownloader u;
        /** decoder */
        public ImageDecoder v;
        /** defaultDisplayImageOptions */
        public c_2 w;
        /** writeLogs */
        public boolean x;

        public b_2(Context context) {
            a = context.getApplicationContext();
        }
    }
}
