// Stand-in for the image loader's LruMemoryCache (obfuscated c.d.a.a.b.b.b_2): the universal-image-loader one.
package c.d.a.a.b.b;

import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;

public class b_2 extends LruMemoryCache {
    public b_2(int maxSize) {
        super(maxSize);
    }
}
