package SeldaLor;

/** Supertype of the block cipher cores (XXTEA, XTEA). */
public abstract class BlockCipher {
}
