/*
 * An abstract connection record that declares the charsets, sizes, protocol, row store and
 * statement and transaction contexts its subclasses must supply. It keeps a one-byte sequence
 * counter.
 */
package SeldaLor;

import java.nio.charset.Charset;

abstract class CharsetRecord
  extends ConnectionRecord
{
  private byte sequence;
  
  protected CharsetRecord(String user, String log, ConnectionProperties info)
  {
    super(user, log, info);
  }
  
  public abstract Charset getCharset();
  
  public abstract int getFetchSize();
  
  public abstract Charset getOutputCharset();
  
  public abstract int getBufferSize();
  
  public abstract ProtocolHandler getProtocol();
  
  public abstract RowStore getRowStore();
  
  public abstract StatementContext getStatement();
  
  public abstract TransactionContext getTransaction();
  
  /**
   * Increments before returning, so after setSequence(0) the first call gives 1. The byte wraps
   * from 127 to -128.
   */
  public byte nextSequence()
  {
    this.sequence = ((byte)(this.sequence + 1));
    return this.sequence;
  }
  
  public void setSequence(byte sequence)
  {
    this.sequence = sequence;
  }
}
