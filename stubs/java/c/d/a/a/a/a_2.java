// Stand-in for the image loader's DiskCache (obfuscated c.d.a.a.a.a_2): the universal-image-loader interface.
package c.d.a.a.a;

import com.nostra13.universalimageloader.cache.disc.DiskCache;

public interface a_2 extends DiskCache {
}
