package SeldaLor;

/** Supertype of the TEA-family cores. */
public abstract class XteaBase extends BlockCipher {
}
