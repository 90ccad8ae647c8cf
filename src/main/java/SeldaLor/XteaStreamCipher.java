/*
 * Connects XteaCore's key expansion and block functions to CipherStreamBase, with processBlock
 * transforming the base class's current buffer.
 */
package SeldaLor;

class XteaStreamCipher extends CipherStreamBase {
    XteaStreamCipher(byte[] key, byte[] stream, int mode, int sampleBits, int remainder) {
        super(stream, 16, 16, mode, sampleBits, remainder);
        XteaCore.expandKey(key, blockBuffer, keyBuffer);
        padded = true;
        complete = true;
        readable = mode == 3 || mode == 4; // OFB and CFB take a short last block
    }

    @Override
    protected void processBlock() throws Exception {
        // Modes 3 and 4 run the forward block function, and every other mode runs the inverse.
        if (mode == 4 || mode == 3) {
            XteaCore.encryptBlock(buffer, blockBuffer, keyBuffer);
        } else {
            XteaCore.decryptBlock(buffer, blockBuffer, keyBuffer);
        }
    }

    /**
     * These initializers run after super returns but before the constructor body, so both arrays
     * exist when expandKey fills them.
     */
    private int[] blockBuffer = new int[40];
    private int[] keyBuffer = new int[1024];
}
