// Stand-in for the image loader's LruDiskCache (obfuscated c.d.a.a.a.b.c.b_2): the universal-image-loader one.
package c.d.a.a.a.b.c;

import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;

import java.io.File;
import java.io.IOException;

public class b_2 extends LruDiskCache implements c.d.a.a.a.a_2 {
    public b_2(File cacheDir, File reserveCacheDir, c.d.a.a.a.c.a_2 fileNameGenerator, long cacheMaxSize,
               int cacheMaxFileCount) throws IOException {
        super(cacheDir, reserveCacheDir, fileNameGenerator, cacheMaxSize, cacheMaxFileCount);
    }
}
