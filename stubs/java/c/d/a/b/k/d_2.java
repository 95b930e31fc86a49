// Stand-in for the image loader's ImageScaleType (obfuscated c.d.a.b.k.d_2): names of
// com.nostra13.universalimageloader.core.assist.ImageScaleType (mapped by c.d.a.b.c_2).
package c.d.a.b.k;

public enum d_2 {
    EXACTLY
}
