// Stand-in for the image loader's fuzzy memory-cache key comparator (obfuscated c.d.a.c.d_2): hands the work on to
// universal-image-loader's MemoryCacheUtils.createFuzzyKeyComparator().
package c.d.a.c;

import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.util.Comparator;

public class d_2 implements Comparator<String> {
    private final Comparator<String> comparator = MemoryCacheUtils.createFuzzyKeyComparator();

    @Override
    public int compare(String key1, String key2) {
        return comparator.compare(key1, key2);
    }
}
