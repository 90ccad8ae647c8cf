/*
 * Moves data between local streams and a socket channel for a TransferSession, which supplies
 * connection settings and receives progress, text and errors. start or resume copies the owner's
 * server, TLS and local-host settings and sets readyForNext, and onReadComplete then waits until
 * clearPending or close. The numeric state picks the path: in state 2 the input stream is read and
 * sent, state 3 writes received bytes to the output stream, states 4 to 6 turn them into text for
 * the owner, and state 1 passes raw buffers with progress. An optional BlockCodec encodes outgoing
 * and decodes incoming blocks.
 */
package SeldaLor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

class LocalFileTransfer extends StreamTransfer {

	private TransferSession owner = null;
	/**
	 * Running total, counted after decoding on receive; only setBytesTransferred resets it.
	 */
	private long bytesTransferred = 0;
	private int state = 0;

	private InputStream input = null;
	private OutputStream output = null;

	/**
	 * While set and the transfer is open, onReadComplete keeps pausing; clearPending releases it.
	 */
	private boolean readyForNext = false;

	private BlockCodec transformer = null;

	/**
	 * Text after the last CRLF of a decoded chunk, held until a later chunk completes the line.
	 */
	private String partialLine = null;
	private boolean appending = false;

	/**
	 * Seconds an appending upload may go without new input before its read loop ends.
	 */
	private int retryCount = 1;

	public LocalFileTransfer(TransferSession fd, Object streamSource) {
		super(streamSource);
		this.owner = fd;
		this.setOutputMode(true);

		// Set the block size to be a medium number.
		setBlockSize(64 * 1024);
	}

	@Override
	public void close(boolean force) {
		// The owner is dropped first, so reportError ignores errors from here on; failures in
		// super.close are swallowed.
		owner = null;

		try {
			super.close(force);
		} catch (Exception ex) {

		}
	}

	public void start() {
		setServer(owner.getServer());
		setSecure(owner.isSecure());

		if (owner.isSecure()) {
			this.setKeyStore(owner.getKeyStore());
			setKeyStorePassword(owner.getKeyStorePassword());
		}

		if (owner.isSecure()) {
			setSslProtocol(owner.getSslProtocol());
		}

		if (!TextUtil.isBlank(owner.localHost))
			setLocalHost(owner.getLocalHost());

		setReceiving(false);

		readyForNext = true;
		super.setTransferring(true, false);
	}

	@Override
	public void resume(boolean startPending) throws WrappedException {
		setServer(owner.getServer());
		if (owner.isSecure()) {
			this.setKeyStore(owner.getKeyStore());
			setKeyStorePassword(owner.getKeyStorePassword());
		}

		if (owner.isSecure()) {
			setSslProtocol(owner.getSslProtocol());
		}

		setLocalHost(owner.getLocalHost());

		setReceiving(false);

		if (startPending) {
			readyForNext = true;
		}

		super.resume(startPending);
	}

	public void clearPending() {
		readyForNext = false;
	}

	@Override
	public void setPriority(int val) {
		super.setPriority(val);
	}

	public void setInput(InputStream input) {
		this.input = input;
	}

	public void setOutput(OutputStream output) {
		this.output = output;
	}

	public void setBytesTransferred(long bytesTransferred) {
		this.bytesTransferred = bytesTransferred;
	}

	@Override
	public void reportError(Exception ex) {
		if (ex == null)
			return;

		if (owner == null)
			return;

		owner.reportError(ex);
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;

		// States 1 to 3 use the read channel with output mode off, 4 to 6 the write channel with
		// it on; any other value only sets the field.
		switch (state) {
		case 1:
		case 2:
		case 3:
			setOutputMode(false);

			selectChannel(readChannel);
			break;

		case 4:
		case 5:
		case 6:
			selectChannel(writeChannel);
			setOutputMode(true);
			break;
		}

	}

	public void setTransformer(boolean isCompressed, int ratio) {

		if (isCompressed) {
			this.transformer = new BlockCodec();

			// Set the block size to 2/3 the fetch size so that the last chunk
			// output will
			// not be so much larger than the ratio size that we are
			// incompatible with the
			// connector.
			ratio = (int) ((ratio / 9.0) * 6);

			// ratio / 9.0 * 6, truncated, gives two thirds: a ratio of 65536 gives a max block
			// size of 43690.
			this.transformer.setMaxBlockSize(ratio);

			setOutputMode(false);
			selectChannel(this.readChannel);

			this.partialLine = null;
		} else if (this.transformer != null) {
			this.transformer.close();
			this.transformer = null;
		}
	}

	public boolean isAppending() {
		return appending;
	}

	public void setAppending(boolean appending) {
		this.appending = appending;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	// Watch the EOL characters
	private void writeChunk(byte[] buffer, int toState) {

		this.owner.lastBuffer = buffer;
		String data = this.owner.getCodec().decode(buffer);

		// Lines are split on CRLF only when a transformer is set: after "ab\r\ncd", "ab" is
		// appended and "cd" held, then prepended to the next chunk's first complete line.
		if (this.transformer != null) {
			String[] lines = TextUtil.split(data,
					"\r\n");

			for (int x = 0; x < lines.length; x++) {
				if (x == lines.length - 1
						&& !data
								.endsWith("\r\n")) {
					this.partialLine = (this.partialLine != null ? this.partialLine : "") + lines[x];
				} else {
					if (x == 0 && this.partialLine != null) {
						lines[x] = this.partialLine + lines[x];
						this.partialLine = null;
					}
					owner.appendText(lines[x], toState);
				}
			}

		} else {
			owner.appendText(data, toState);
		}
	}

	@Override
	protected boolean canContinue() {
		return !isOpen();
	}

	@Override
	protected boolean handleSocket(Socket socket) {
		// When the peer is the requested address but not the server's and the session is secure,
		// the server address is recorded instead of the peer's.
		String remoteHost = NetFileUtil.getRemoteHost(socket);

		// Handles the case where the requestor address is different that the
		// actual IP accessed.
		if (remoteHost.equals(this.owner.getRequestedAddress())
				&& !remoteHost.equals(this.owner.getServerAddress())
				&& this.owner.isSecure()) {
			setRemoteAddress(this.owner
					.getServerAddress());
		} else {
			setRemoteAddress(remoteHost);
		}

		setRemotePort(NetFileUtil.getRemotePort(socket));
		setPassive(false);
		attachSocket(socket);
		super.setTransferring(true, false);
		return true;
	}

	@Override
	public void onReadComplete(int toStatus, String message) {
		// Pauses in a loop until clearPending clears readyForNext or the transfer closes.
		while (readyForNext && this.isOpen()) {
			pause();
		}
		if (!isOpen()) {
			if (toStatus != 0)
				state = 0;
			return;
		}

		// For request type 2, the first completion only moves transferPhase from 0 to 2 and sets
		// status 0.
		if (getRequestType() == 2
				&& transferPhase == 0) {
			transferPhase = 2;
			setStatus(0);
			return;
		}

		if (owner == null)
			return;

		switch (this.state) {
		case 2:

			try {
				owner.beginTransfer(0);

				int bytesRead = 0;

				// Reads chunks of the fetch size, or 65536 bytes when the fetch size is 0.
				int length = this.getFetchSize() == 0 ? 65536 : this.getFetchSize();

				byte[] buffer = new byte[length];
				int streamRetryCount = 0;
				Deadline timer = new Deadline().plusSeconds(
						retryCount);
				int tries = 0;

				while (true) {
					// Each read is encoded if a transformer exists, sent, counted and resets the
					// deadline; appending streams report progress as -1.
					if ((bytesRead = input.read(buffer, 0, buffer.length)) > 0
							&& isOpen()) {

						if (transformer != null) {
							byte[] encoded = transformer.encode(buffer, 0,
									bytesRead);
							this.send(encoded, 0, encoded.length, 3);
						} else
							this.send(buffer, 0, bytesRead,
									3);

						// If we are  reading an endless stream output the total count as
						// -1 (unknown)
						bytesTransferred += bytesRead;
						owner.reportProgress(
								0,
								appending ? -1
										: bytesTransferred,
								readChannel);
						timer = new Deadline()
								.plusSeconds(retryCount);
						continue;
					}

					// An appending stream keeps waiting for data until the
					// retry deadline passes.
					boolean isTrying = appending
							&& bytesRead <= 0
							&& timer
									.compareTo(Deadline
											.now()) > 0;
					// The loop ends on a read of 0 or less or a closed transfer, unless appending
					// and the deadline has not passed; with retryCount 1, that is about one second
					// after the last data.
					if (isTrying)
						owner.pause();
					if (!isTrying)
						break;
				}
			} catch (IOException ex) {
				// IO failures reach the owner as error 303; other exceptions only as info with
				// code 303.
				String message2 = "Could not read LocalFile: "
						+ WrappedException.getDetail(ex);
				owner.reportError((Exception) new WrappedException(
						303, message2));
			} catch (Exception ex2) {
				owner.onInfo(
						303, ex2
								.getMessage());
			} finally {
				// Runs on every exit from the try, calling endTransfer(0) and stopping the
				// transfer.
				owner.endTransfer(0);
				this.setTransferring(false, false);
			}
			break;

		default:
			owner.beginTransfer(1);
			setReceiving(true);
			break;
		}
	}

	@Override
	public void onReadFailed(int toStatus, String message) {

		// State 2 skips endTransfer(1); in every state the codec is closed and state returns to 0.
		switch (this.state) {
		case 2:
			break;
		default:
			owner.endTransfer(1);
			break;
		}

		if (this.transformer != null) {
			this.transformer.close();
			this.transformer = null;
		}

		this.state = 0;
	}

	@Override
	public void onData(byte[] buffers, boolean nextData) {

		int bytesReceived = 0;
		byte[] buffer = buffers;

		if (this.transformer != null) {
			buffer = this.transformer.decode(buffers, 0,
					buffers.length);
		}

		bytesReceived = buffer.length;
		bytesTransferred += bytesReceived;

		switch (state) {
		case 1:

			owner.reportProgress(1,
					bytesTransferred, buffer);
			break;
		case 3:
			try {
				output.write(buffer, 0, buffer.length);
				owner.reportProgress(1,
						bytesTransferred, readChannel);
			} catch (IOException ex) {
				String message = "Can't write to LocalFile: "
						+ WrappedException.getDetail(ex);
				throw new WrappedException(
						304, message);
			}
			break;
		case 4:
		case 5:
		case 6:
			writeChunk(buffer, state);
			break;
		default:
			break;
		}
	}

	@Override
	public void onInfo(int status, String message) {
		owner.onInfo(status, "[DI] " + message);
	}

	@Override
	public void onProgress(int progress) {
		owner.onProgress(progress);
		super.onProgress(progress);
	}

	@Override
	public void onMessage(String message) {
		owner.onMessage("[DI] " + message);
	}
}
