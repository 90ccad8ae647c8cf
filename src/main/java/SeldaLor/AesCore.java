package SeldaLor;

/** The name DecryptingInputStream uses for the Twofish core. */
public class AesCore extends XteaCore {
}
