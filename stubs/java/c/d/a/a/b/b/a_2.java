// Stand-in for the image loader's FuzzyKeyMemoryCache (obfuscated c.d.a.a.b.b.a_2): the universal-image-loader one.
package c.d.a.a.b.b;

import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.cache.memory.impl.FuzzyKeyMemoryCache;

import java.util.Comparator;

public class a_2 extends FuzzyKeyMemoryCache {
    public a_2(MemoryCache cache, Comparator<String> keyComparator) {
        super(cache, keyComparator);
    }
}
