// Stand-in for the image loader's FileNameGenerator (obfuscated c.d.a.a.a.c.a_2): the universal-image-loader interface.
package c.d.a.a.a.c;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

public interface a_2 extends FileNameGenerator {
}
