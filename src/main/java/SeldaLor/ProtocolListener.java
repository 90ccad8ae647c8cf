/*
 * Callback contract for parsed protocol events. Each method receives one kind of item, such as a
 * status code, header, reply, key/value pair, flag set, record, byte block, count or data chunk at
 * an offset on a channel.
 */
package SeldaLor;

public abstract interface ProtocolListener
{
  public abstract void handleCode(int code, String text);
  
  public abstract void handleHeader(String name, int index, String value);
  
  public abstract void handleReply(int code, String text);
  
  public abstract void handleFlag(int flag);
  
  public abstract void handleError(int code, String message);
  
  public abstract void handlePair(String key, String value);
  
  public abstract void handleTriple(int code, String first, String second);
  
  public abstract void handleFlags(String name, boolean[] flags);
  
  public abstract void handleRecord(String name, String id, String type, String path, String description, boolean enabled);
  
  public abstract void handleBlock(byte[] data, String name, String type, String path, boolean[] flags);
  
  public abstract void handleText(String text);
  
  public abstract void handleCount(int count);
  
  public abstract void handleEntry(String name, int index, String value);
  
  public abstract void handleData(int channel, long offset, int length, byte[] data);
}
