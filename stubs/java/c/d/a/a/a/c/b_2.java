// Stand-in for the image loader's HashCodeFileNameGenerator (obfuscated c.d.a.a.a.c.b_2): the universal-image-loader
// one.
package c.d.a.a.a.c;

import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;

public class b_2 extends HashCodeFileNameGenerator implements a_2 {
}
