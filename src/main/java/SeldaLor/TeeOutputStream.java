package SeldaLor;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that copies each write to an optional underlying stream and to an optional
 * named sink; flush and close reach only the underlying stream.
 */
class TeeOutputStream extends OutputStream {
  private DataSink sink = null;
  private String sinkName = null;
  private byte[] singleByte = new byte[1];
  private OutputStream out = null;

  public TeeOutputStream(OutputStream out, DataSink sink, String sinkName) {
    this.sink = sink;
    this.sinkName = sinkName;
    this.out = out;
  }

  @Override
  public void write(int value) throws IOException {
    if (out != null) {
      out.write(value);
    }

    if (sink != null) {
      // Only the low eight bits are written, through a reused one-byte buffer.
      singleByte[0] = (byte) (value & 255);
      sink.write(sinkName, singleByte, 0, 1);
    }
  }

  @Override
  public void write(byte[] bytes) throws IOException {
    // Array writes go through the ranged write, so both targets receive them.
    write(bytes, 0, bytes.length);
  }

  @Override
  public void write(byte[] bytes, int offset, int length) throws IOException {
    if (out != null) {
      out.write(bytes, offset, length);
    }

    if (sink != null) {
      sink.write(sinkName, bytes, offset, length);
    }
  }

  @Override
  public void flush() throws IOException {
    if (out != null) {
      out.flush();
    }
  }

  @Override
  public void close() throws IOException {
    if (out != null) {
      out.close();
    }
  }
}
