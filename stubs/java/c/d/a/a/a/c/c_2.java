// Stand-in for the image loader's Md5FileNameGenerator (obfuscated c.d.a.a.a.c.c_2): the universal-image-loader one.
package c.d.a.a.a.c;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

public class c_2 extends Md5FileNameGenerator implements a_2 {
}
