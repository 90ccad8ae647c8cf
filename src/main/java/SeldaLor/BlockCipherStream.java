/*
 * Wraps the shared cipher stream so that each block it fills is passed to a CipherEngine, which is
 * set up from the salt and cookie before the stream is marked usable.
 */
package SeldaLor;

class BlockCipherStream
  extends CipherStreamBase
{
  private CipherEngine engine = new CipherEngine();
  
  BlockCipherStream(byte[] salt, byte[] cookie, int serviceId, int maximumBlockSize, long securityLevel, int math, int compression)
    throws ODataDriverException
  {
    super(cookie, 64, 64, serviceId, maximumBlockSize, 64);
    // The engine is set up before the flags are set, so an exception here leaves no stream that
    // reports itself readable or writable.
    engine.init(salt, cookie, securityLevel, math, compression);
    initialized = true;
    readable = true;
    writable = true;
  }
  
  @Override
  protected void processBlock()
    throws Exception
  {
    engine.process(block);
  }
}
