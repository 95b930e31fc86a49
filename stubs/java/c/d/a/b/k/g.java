// Stand-in for the image loader's QueueProcessingType (obfuscated c.d.a.b.k.g): names of
// com.nostra13.universalimageloader.core.assist.QueueProcessingType.
package c.d.a.b.k;

public enum g {
    FIFO, LIFO
}
