/*
 * Feeds each block of the inherited stream buffer through a KeyStream seeded from the nonce, key
 * and starting block number.
 */
package SeldaLor;

class BlockCipherStream2 extends CipherStreamBase {

  private KeyStream aes = new KeyStream();
  
  BlockCipherStream2(byte[] nonce, byte[] key, int offset, int length, long block) {
    super(key, 64,64, offset, length, 64);
    aes.init(nonce, key, block);

    initialized = true;
    active = true;
    ready = true;
  } 
  
  //process each block
  @Override
  protected void processBlock() throws Exception {   
    aes.process(blockBuffer);
  }
}
