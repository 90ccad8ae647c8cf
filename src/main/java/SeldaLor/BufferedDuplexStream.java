/*
 * Buffers a connection's traffic in two byte queues. write appends outgoing bytes and
 * onDataReceived appends incoming ones, pausing reception once the input queue exceeds
 * flushThreshold. After every event drain sends queued output, hands queued input to processInput,
 * and removes what was consumed; when input falls back below the threshold, reception resumes.
 * Subclasses supply onSpaceChanged, which is told whether output is below the threshold, and
 * processInput. A ProtocolException with code 135 disables that direction instead of propagating.
 */
package SeldaLor;

abstract class BufferedDuplexStream extends ConnectionBase {
  private ByteQueue inputBuffer = new ByteQueue();
  private ByteQueue outputBuffer = new ByteQueue();
  /**
   * 0x1000000 is 16,777,216 bytes; it bounds both the output space signal and the input reception
   * pause.
   */
  private int flushThreshold = 0x1000000;
  private int timeout = 60;
  private boolean draining = false;
  private boolean outputEnabled = true;
  private boolean inputEnabled = true;
  /**
   * 1 means active and 0 inactive, as set by setActive.
   */
  private int mode = 0;

  public BufferedDuplexStream(Object first, Object second) {
    super(first, second);
  }

  public void setActive(boolean isActive) {
    if (isActive) {
      mode = 1;
    } else {
      mode = 0;
    }
  }

  public boolean isActive() {
    return mode == 1;
  }

  public void setFlushThreshold(int threshold) {
    flushThreshold = threshold;
  }

  @Override
  public int getTimeout() {
    return timeout;
  }

  @Override
  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  public void setInputEnabled(boolean enabled) {
    synchronized (lock) {
      inputEnabled = enabled;
    }
  }

  public void setOutputEnabled(boolean enabled) {
    outputEnabled = enabled;
  }

  private void appendOutput(byte[] data) {
    synchronized (outputBuffer) {
      outputBuffer.append(data);
    }
  }

  private void appendInput(byte[] data) {
    synchronized (inputBuffer) {
      inputBuffer.append(data);
    }
  }

  protected void drainOutput() {
    // Guards against re-entry while send() is running, so a nested call does not send the same
    // bytes again.
    if (draining) {
      return;
    }

    if (isConnected() && outputEnabled) {
      draining = true;
      byte[] data = null;

      synchronized (outputBuffer) {
        data = outputBuffer.toArray();
      }

      try {
        if (data != null && data.length > 0) {
          send(data);
        }
      } catch (ProtocolException e) {
        // Code 135 turns output off instead of failing; any other code is rethrown.
        if (e.getCode() != 135) {
          throw e;
        }

        outputEnabled = false;
      } finally {
        draining = false;
      }

      // Only the bytes actually sent are removed from the front: with 100 queued and 60 sent, 40
      // remain.
      int written = getSentCount();

      synchronized (outputBuffer) {
        if (written == outputBuffer.size()) {
          outputBuffer.clear();
        } else {
          outputBuffer.remove(0, written);
        }
      }

      onSpaceChanged(outputBuffer.size() < flushThreshold);
    }
  }

  protected void drainInput() {
    if (inputEnabled) {
      byte[] data = null;
      int processed = -1;

      try {
        synchronized (inputBuffer) {
          data = inputBuffer.toArray();
          processed = data.length;
        }

        if (data != null && data.length > 0) {
          processInput(data);
        }
      } catch (ProtocolException e) {
        if (e.getCode() != 135) {
          throw e;
        }

        inputEnabled = false;
      }

      // The whole snapshot is removed even if processInput stopped with code 135; bytes appended
      // after the snapshot stay queued.
      synchronized (inputBuffer) {
        inputBuffer.remove(0, processed);
      }

      // Reception resumes once input drops below the threshold; it is paused only above it, in
      // onDataReceived.
      if (inputBuffer.size() < flushThreshold
          && isConnected()
          && !isReceiving()) {
        setReceiving(true);
      }
    }
  }

  public void drain() {
    // The fuller buffer is drained first
    if (outputBuffer.size() > inputBuffer.size()) {
      drainOutput();
      drainInput();
    } else {
      drainInput();
      drainOutput();
    }
  }

  public void write(byte[] data) {
    // When neither connected nor connecting, the data is dropped without error.
    if (isConnected() || isConnecting()) {
      appendOutput(data);
      onSpaceChanged(outputBuffer.size() < flushThreshold);
    }
  }

  public boolean isOutputEmpty() {
    return outputBuffer.size() == 0;
  }

  public boolean isInputEmpty() {
    return inputBuffer.size() == 0;
  }

  @Override
  public void onDataReceived(byte[] data, boolean commit) {
    appendInput(data);

    if (inputBuffer.size() > flushThreshold
        && isConnected()
        && isReceiving()) {
      setReceiving(false);
    }

    super.onDataReceived(data, commit);
  }

  @Override
  public void resume() {
    // Re-enables output that a code 135 may have disabled; input stays as it was.
    setOutputEnabled(true);
    super.resume();
  }

  protected abstract void onSpaceChanged(boolean hasSpace);

  protected abstract void processInput(byte[] data);

  @Override
  void onEvent(int eventCode) throws ProtocolException {
    super.onEvent(eventCode);
    // The base class handles the event first; the buffers are drained afterwards.
    drain();
  }
}
