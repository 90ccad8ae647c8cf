/*
 * Decrypts stream data block by block. The constructor expands the key into a 40-entry schedule
 * and lookup tables, and turns on padded and chained handling in the base class. processBlock
 * passes the base buffer through AesCore.decryptBlock.
 */
package SeldaLor;

class DecryptingInputStream extends CipherStreamBase {
    private int[] keySchedule = new int[40];
    private int[] tables = new int[256 * 4];

    DecryptingInputStream(byte[] key, byte[] iv, int hashAlgorithm, int size, int encoding) {
        super(iv, 16, 16, hashAlgorithm, size, encoding);

        AesCore.expandKey(key, keySchedule, tables);

        padded = true;
        chained = true;
    }

    @Override
    protected void processBlock() throws Exception {
        AesCore.decryptBlock(buffer, keySchedule, tables);
    }
}
