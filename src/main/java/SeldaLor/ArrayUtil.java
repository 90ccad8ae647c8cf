package SeldaLor;

/** ByteUtil under the name its callers use. */
public class ArrayUtil extends ByteUtil {
}
