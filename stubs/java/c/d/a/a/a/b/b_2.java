// Stand-in for the image loader's UnlimitedDiskCache (obfuscated c.d.a.a.a.b.b_2): the universal-image-loader one.
package c.d.a.a.a.b;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;

import java.io.File;

public class b_2 extends UnlimitedDiskCache implements c.d.a.a.a.a_2 {
    public b_2(File cacheDir, File reserveCacheDir, c.d.a.a.a.c.a_2 fileNameGenerator) {
        super(cacheDir, reserveCacheDir, fileNameGenerator);
    }
}
