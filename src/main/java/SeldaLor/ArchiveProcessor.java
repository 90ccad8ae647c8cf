/*
 * Provides the shared machinery for archive compression and extraction: option storage, busy
 * checks, output-file preparation, stream copying with progress reporting, and path helpers. A run
 * starts with prepare, which resets the counters and requires the output to go somewhere: an
 * archive path, an output stream or streaming mode. copyStream moves one entry's bytes from an
 * input stream to a file, to the listener, or to both, and calls prepareOutput first to settle
 * overwrite and read-only conflicts. Each decision the user may veto goes through an
 * ArchiveListener hook, which answers by changing a one-element array in place. Errors surface as
 * WrappedException through fail and failWith.
 */
package SeldaLor;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Subclasses supply finishOutput and drive the actual format. This class holds the settings and
 * the per-run counters that copyStream and reportProgress update.
 */
abstract class ArchiveProcessor extends ComponentBase {
   protected long bytesPending = 0L;
   /**
    * Zero means idle. resetOutput returns it to 0, and isBusy treats 2 and 3 as busy.
    */
   protected int state = 0;
   protected String encoding = "";
   protected boolean aborted = false;
   protected boolean deleteOnAbort = true;
   protected boolean closeStreamAfterCompress = true;
   protected boolean closeStreamAfterExtract = true;
   protected boolean writeToFile = true;
   protected boolean preserveModifiedTime = true;
   protected OutputStream outputStream = null;
   protected InputStream inputStream = null;
   protected boolean verifySize = false;
   protected String hashAlgorithm = "";
   protected boolean checkFileLocks = false;
   /**
    * Size of the read buffer that copyStream allocates for each entry; it is static, so every
    * instance shares it.
    */
   protected static int bufferSize = 4096;
   /**
    * When null, every notify and confirm hook does nothing, so confirm then proceeds only if
    * forceOverwrite or its ignore argument is set.
    */
   ArchiveListener listener = null;
   protected static char separatorChar;
   protected static boolean slashSeparator;
   /**
    * Starting value of the overwrite flag handed to the listener in prepareOutput. With no
    * listener, true means an existing file is written over.
    */
   protected boolean retainExisting = true;
   protected boolean forceOverwrite = false;
   protected boolean overwriteReadOnly = false;
   /**
    * Kept within 0..6 by setCompressionLevel.
    */
   protected int compressionLevel = 4;
   protected boolean streaming = false;
   protected long bytesProcessed = 0L;
   /**
    * Zero means unknown; reportProgress then reports 0 percent, and copyStream sends a closing 100
    * percent event.
    */
   protected long totalBytes = 0L;
   protected String archivePath = "";

   protected boolean isBusy() {
      return this.state == 2 || this.state == 3;
   }

   public boolean isPreserveModifiedTime() {
      return this.preserveModifiedTime;
   }

   public boolean isAborted() {
      return this.aborted;
   }

   public ArchiveProcessor(Object owner) {
      super(owner);
      this.setMode(0);
   }

   /**
    * Trusts the caller's directory flag instead of asking the file system.
    */
   protected int attributesOf(File file, boolean directory) {
      return this.attributesOf(file, directory, true);
   }

   // builds DOS-style attribute bits: 0x10 directory, 2 hidden, 1 read-only
   protected int attributesOf(File file, boolean directory, boolean directoryKnown) {
      int attributes = 0;
      // When directoryKnown is false, the directory argument is ignored and the file system is
      // asked instead. Example: a hidden, read-only plain file gives 2 | 1 = 3.
      if(!directoryKnown) {
         directory = file.isDirectory();
      }

      if(directory) {
         attributes |= 16;
      }

      if(file.isHidden()) {
         attributes |= 2;
      }

      if(!file.canWrite()) {
         attributes |= 1;
      }

      return attributes;
   }

   /**
    * Only the read-only bit (1) is acted on. Hidden and directory bits are ignored, and a clear
    * bit does not make the file writable again.
    */
   protected void applyAttributes(File file, int attributes) throws IOException {
      if((attributes & 1) != 0) {
         file.setReadOnly();
      }

   }

   public boolean isWriteToFile() {
      return this.writeToFile;
   }

   public String getHashAlgorithm() {
      return this.hashAlgorithm;
   }

   /**
    * Never returns normally, so callers that need a value still write a return after calling it.
    */
   protected void fail(int code, String message) throws WrappedException {
      this.resetState();
      throw new WrappedException(code, message);
   }

   /**
    * A WrappedException passes through unchanged, which keeps its code; any other exception is
    * wrapped.
    */
   protected void failWith(Exception cause) throws WrappedException {
      this.resetState();
      if(cause instanceof WrappedException) {
         throw (WrappedException)cause;
      } else {
         throw new WrappedException(cause);
      }
   }

   protected void confirm(String message, int code, int index, String path) throws WrappedException {
      this.confirm(message, code, index, path, false);
   }

   /**
    * Proceeds without asking when forceOverwrite or ignore is true, unless the listener clears the
    * flag. Otherwise the listener must set proceed[0] to true, or a WrappedException with the
    * given code is thrown.
    */
   protected void confirm(String message, int code, int index, String path, boolean ignore) throws WrappedException {
      boolean[] proceed = new boolean[]{this.forceOverwrite || ignore};
      this.confirmFileOp(message, code, index, path, proceed);
      if(!proceed[0]) {
         throw new WrappedException(code, message);
      }
   }

   private void resetState() {
   }

   /**
    * Rejected while busy. It then finishes any earlier output through resetOutput and clears
    * archivePath, so the data comes from memory.
    */
   protected void setInput(byte[] data) throws WrappedException {
      if(this.isBusy()) {
         this.fail(125, "Component is busy.");
      }

      this.resetOutput();
      this.inputStream = new ByteArrayInputStream(data);
      this.archivePath = "";
   }

   /**
    * Calls finishOutput only when state is not 0. An IOException from it is swallowed, so state
    * always ends at 0.
    */
   protected void resetOutput() {
      if(this.state != 0) {
         try {
            this.finishOutput();
         } catch (IOException e) {
            ;
         }
      }

      this.state = 0;
   }

   protected abstract void finishOutput() throws IOException;

   @Override
   public void setFinished(boolean done) {
      // finishOutput runs only on the change from unfinished to finished, so repeated true calls
      // don't finish twice. Any exception is ignored before the base class records the flag.
      if(done && !this.finished) {
         try {
            this.finishOutput();
         } catch (Exception e) {
            ;
         }
      }

      super.setFinished(done);
   }

   public long getBytesProcessed() {
      return this.bytesProcessed;
   }

   public void setBytesProcessed(long bytesProcessed) {
      this.bytesProcessed = bytesProcessed;
   }

   public long getTotalBytes() {
      return this.totalBytes;
   }

   public void setTotalBytes(long totalBytes) {
      this.totalBytes = totalBytes;
   }

   public int getCompressionLevel() {
      return this.compressionLevel;
   }

   public void setCompressionLevel(int level) throws WrappedException {
      this.compressionLevel = level;
      // Clamps to the range 0..6; for example, -3 becomes 0 and 9 becomes 6.
      if(this.compressionLevel < 0) {
         this.compressionLevel = 0;
      }

      if(this.compressionLevel > 6) {
         this.compressionLevel = 6;
      }

   }

   public void setOverwriteAll(boolean overwrite) {
      this.forceOverwrite = overwrite;
   }

   public void setStreaming(boolean streaming) throws WrappedException {
      if(this.isBusy()) {
         this.fail(125, "Component is busy.");
      }

      this.streaming = streaming;
   }

   public boolean isStreaming() {
      return this.streaming;
   }

   protected void setEncoding(String encoding) {
      this.encoding = encoding;
   }

   public void setArchivePath(String archivePath) throws WrappedException {
      if(this.isBusy()) {
         this.fail(125, "Component is busy.");
      }

      this.archivePath = archivePath;
   }

   public String getArchivePath() {
      return this.archivePath;
   }

   public void abort() throws WrappedException {
      // Only sets the flag. copyStream reads it once per buffer, stops counting and writing, and
      // may delete the partial file.
      this.aborted = true;
   }

   // the listener may replace paths[0] or veto overwriting an existing file
   boolean prepareOutput(String[] paths, int index, boolean append) throws IOException, WrappedException {
      // Returns whether paths[0] may be written. A file that does not exist is always writable.
      // For an existing file, the listener receives the path and an overwrite flag that starts at
      // retainExisting. If the listener renames the target, the new path counts as writable
      // whatever the flag says.
      String originalPath = paths[0];
      boolean writable;
      if(!new File(paths[0]).exists()) {
         writable = true;
      } else {
         boolean[] overwrite = new boolean[]{this.retainExisting};
         this.confirmFile(paths, overwrite);
         writable = !originalPath.equals(paths[0]) || overwrite[0];
      }

      File file = new File(paths[0]);
      // An existing read-only target is deleted when overwriteReadOnly is set. Otherwise the
      // listener must let processing continue, and even then false is returned, so the file is
      // left alone.
      if(file.exists() && writable && !file.canWrite()) {
         if(this.overwriteReadOnly) {
            file.delete();
         } else {
            writable = false;
            this.confirm("File " + paths[0] + " exists and is readonly.", 112, index, paths[0]);
         }
      }

      // Unless appending, the target is created or truncated to zero length here. If that fails,
      // the listener is asked, and false is returned if it lets the run go on.
      if(writable && !append) {
         try {
            (new FileOutputStream(paths[0])).close();
         } catch (IOException e) {
            this.confirm("Unable to write file: " + WrappedException.describe(e), 112, index, paths[0]);
            return false;
         }
      }

      return writable;
   }

   /**
    * Resets bytesProcessed and aborted for a new run. With no archivePath, the output must go to
    * outputStream or to streaming, otherwise error 119 is raised; true is then returned. With a
    * path, the listener may replace it inside prepareOutput, and the result is stored back in
    * archivePath.
    */
   protected boolean prepare() throws IOException, WrappedException {
      if(this.isBusy()) {
         this.fail(125, "Component is busy.");
      }

      this.bytesProcessed = 0L;
      this.aborted = false;
      if(this.archivePath.equals("")) {
         if(this.outputStream == null && !this.streaming) {
            this.fail(119, "No output would be produced. Specify an archive or enable streaming.");
         }

         return true;
      } else {
         try {
            String[] paths = new String[]{this.archivePath};
            // The directories must exist before prepareOutput creates or truncates the archive.
            this.createParentDirs(this.archivePath);
            boolean writable = this.prepareOutput(paths, 0, false);
            this.archivePath = paths[0];
            // The stored path may now differ from the one whose directories were created above, so
            // its directory is checked again.
            if(writable) {
               this.createParentDirs(this.archivePath);
            }

            return writable;
         } catch (IOException e) {
            // failWith always throws; the return is there only to satisfy the method's signature.
            this.failWith(e);
            return false;
         }
      }
   }

   protected void createParentDirs(String path) throws WrappedException {
      // Example: "out/a.zip" gives "out", which is created with mkdirs if missing. A bare name
      // gives an empty string and nothing is done. Failure to create raises 113.
      String directory = this.getDirectory(path);
      if(directory != null && directory.length() != 0) {
         if(!(new File(directory)).exists()) {
            boolean created = this.makeDirs(directory);
            if(!created) {
               this.fail(113, "Failed to create necessary directories.");
            }
         }

      }
   }

   private boolean makeDirs(String directory) {
      return (new File(directory)).mkdirs();
   }

   /**
    * Returns false without reading when there is no target and no streaming, or when prepareOutput
    * refuses the target; otherwise it copies and returns true. With writeToFile off or an empty
    * target, bytes only reach the listener.
    */
   boolean copyStream(String target, String entryName, InputStream input, long modifiedTime, int index, boolean append) throws IOException, WrappedException {
      if(target.equals("") && !this.streaming) {
         return false;
      } else {
         BufferedOutputStream output = null;
         if(!target.equals("") && this.writeToFile) {
            // Comparing canonical paths catches an entry that resolves to the archive being read,
            // even when it is spelled differently or goes through "..".
            if(!this.archivePath.equals("") && (new File(target)).getCanonicalPath().equals((new File(this.archivePath)).getCanonicalPath())) {
               throw new IOException("Archive may not be overwritten when decompressing.");
            }

            String[] paths = new String[]{target};
            if(!this.prepareOutput(paths, index, append)) {
               return false;
            }

            target = paths[0];
            output = new BufferedOutputStream(new FileOutputStream(target, append));
         }

         try {
            byte[] buffer = new byte[bufferSize];
            int written = 0;
            int expected = 0;
            // With verifySize, the value of available() taken before reading is the expected byte
            // count, compared with written after the loop.
            if(this.verifySize) {
               expected = input.available();
            }

            int read;
            // after an abort the rest of the input is still drained
            while((read = input.read(buffer, 0, buffer.length)) > 0) {
               if(!this.aborted) {
                  // A TrackingInputStream supplies its own position as bytesProcessed, unless
                  // isPositionTracked is true; in all other cases each chunk's length is added.
                  if(input instanceof TrackingInputStream && !this.isPositionTracked()) {
                     this.bytesProcessed = ((TrackingInputStream)input).getPosition();
                  } else {
                     this.bytesProcessed += (long)read;
                  }

                  // In streaming mode the listener receives the bytes themselves; otherwise it
                  // gets only a progress tick with no data.
                  if(this.streaming) {
                     this.reportProgress(buffer, read, entryName, this.bytesProcessed);
                  } else {
                     this.reportProgress((byte[])null, 0, entryName, this.bytesProcessed);
                  }

                  written += read;
                  if(output != null) {
                     output.write(buffer, 0, read);
                  }

                  this.processEvents(0);
               }
            }

            // With an unknown total, one closing 100 percent event is sent carrying NO_DATA.
            if(this.totalBytes == 0L) {
               this.notifyProgress(NO_DATA, entryName, 0L, 100);
            }

            // A count that differs from the expected size is error 156, unless the listener sets
            // proceed. Aborted runs skip this check.
            if(this.verifySize && written != expected && !this.aborted) {
               boolean[] proceed = new boolean[]{false};
               String message = "Unexpected EOF in archive.";
               this.confirmFileOp(message, 156, index, target, proceed);
               if(!proceed[0]) {
                  this.fail(156, message);
               }
            }
         } catch (Exception e) {
            // The file is closed before failWith, which always throws, so the steps below run only
            // after a successful loop.
            try {
               if(output != null) {
                  output.close();
               }
            } catch (Exception closeError) {
               ;
            }

            this.failWith(e);
         }

         try {
            // Shared and entry streams are not closed here.
            if(!(input instanceof SharedInputStream) && !(input instanceof EntryInputStream)) {
               input.close();
            }
         } catch (WrappedException e) {
            try {
               if(output != null) {
                  output.close();
               }
            } catch (Exception closeError) {
               ;
            }

            // Of the exceptions from closing, only code 127 is tolerated. Unless the run was
            // aborted, the listener must then agree, or confirm throws.
            if(e.getCode() != 127) {
               throw e;
            }

            if(!this.aborted) {
               this.confirm("The CRC checksum is incorrect.", 127, index, target);
            }
         }

         // output is not null here, because the same condition opened it above.
         if(!target.equals("") && this.writeToFile) {
            output.close();
            // An aborted copy leaves a partial file, which is removed when deleteOnAbort is set.
            // Otherwise the entry's modified time is applied if enabled, and if that fails the
            // listener is asked with error 128.
            if(this.aborted && this.deleteOnAbort) {
               try {
                  (new File(target)).delete();
               } catch (Exception e) {
                  ;
               }
            } else if(this.preserveModifiedTime) {
               try {
                  if(!(new File(target)).setLastModified(modifiedTime)) {
                     this.confirm("Unable to set file date.", 128, index, target);
                  }
               } catch (Exception e) {
                  this.confirm("Unable to set file date.", 128, index, target);
               }
            }
         }

         return true;
      }
   }

   @Override
   protected String getOrSetOption(OptionRequest request) throws WrappedException {
      if(request.hasName("encoding")) {
         if(request.isGet()) {
            return this.encoding;
         } else {
            this.setEncoding(request.getValue());
            return "";
         }
      } else if(request.hasName("overwritereadonlyfiles")) {
         if(request.isGet()) {
            return "" + this.overwriteReadOnly;
         } else {
            this.overwriteReadOnly = request.getBoolean();
            return "";
         }
      } else if(request.hasName("DeleteOnAbort")) {
         if(request.isGet()) {
            return "" + this.deleteOnAbort;
         } else {
            this.deleteOnAbort = request.getBoolean();
            return "";
         }
      } else if(request.hasName("CloseStreamAfterCompress")) {
         if(request.isGet()) {
            return "" + this.closeStreamAfterCompress;
         } else {
            this.closeStreamAfterCompress = request.getBoolean();
            return "";
         }
      } else if(request.hasName("CloseStreamAfterExtract")) {
         if(request.isGet()) {
            return "" + this.closeStreamAfterExtract;
         } else {
            this.closeStreamAfterExtract = request.getBoolean();
            return "";
         }
      } else if(request.hasName("WriteToFile")) {
         if(request.isGet()) {
            return "" + this.writeToFile;
         } else {
            this.writeToFile = request.getBoolean();
            return "";
         }
      } else if(request.hasName("PreserveModifiedTime")) {
         if(request.isGet()) {
            return "" + this.preserveModifiedTime;
         } else {
            this.preserveModifiedTime = request.getBoolean();
            return "";
         }
      } else if(request.hasName("fileHashAlgorithm")) {
         if(request.isGet()) {
            return "" + this.hashAlgorithm;
         } else {
            // Stored from getRawValue, whereas encoding goes through getValue.
            this.hashAlgorithm = request.getRawValue();
            return "";
         }
      } else if(request.hasName("CheckForFileLocks")) {
         if(request.isGet()) {
            return "" + this.checkFileLocks;
         } else {
            this.checkFileLocks = request.getBoolean();
            return "";
         }
      } else {
         return super.getOrSetOption(request);
      }
   }

   public void reportProgress(byte[] data, int length, String entryName, long processed) {
      // Percent is 100 * processed / totalBytes, or 0 when the total is 0; for example, 1500 of
      // 6000 bytes gives 25.
      long percent = 0L;
      if(this.totalBytes != 0L) {
         percent = 100L * processed / this.totalBytes;
      }

      // A partly filled buffer is copied into an array of exactly length bytes, so listeners never
      // see leftover bytes past the read. A full buffer, or a call with length 0 and null data, is
      // passed on as it is.
      if(length != 0 && length < data.length) {
         byte[] chunk = new byte[length];
         System.arraycopy(data, 0, chunk, 0, length);
         this.notifyProgress(chunk, entryName, processed, (int)percent);
      } else {
         this.notifyProgress(data, entryName, processed, (int)percent);
      }

   }

   /**
    * This and the hooks below forward to the listener when one is set. The array arguments are how
    * the listener answers.
    */
   protected void notifyProgress(byte[] data, String entryName, long processed, int percent) {
      if(this.listener != null) {
         this.listener.onProgress(data, entryName, processed, percent);
      }

   }

   public void confirmFile(String[] paths, boolean[] overwrite) {
      if(this.listener != null) {
         this.listener.onOverwrite(paths, overwrite);
      }

   }

   public void confirmFileOp(String message, int code, int index, String path, boolean[] proceed) {
      if(this.listener != null) {
         this.listener.onError(message, code, index, path, proceed);
      }

   }

   public void confirmStatus(int status, boolean[] result) {
      if(this.listener != null) {
         this.listener.onStatus(status, result);
      }

   }

   public void reportError(int code) {
      if(this.listener != null) {
         this.listener.onFailure(code);
      }

   }

   protected String toNativeSeparators(String path) {
      // On systems that use '/', the string comes back unchanged.
      return path.replace('/', separatorChar);
   }

   // drops any drive prefix and uses forward slashes
   protected String toArchivePath(String path) {
      // Only the text after the last colon is kept. Example on Windows: "C:\dir\a.txt" becomes
      // "\dir\a.txt" and then "/dir/a.txt".
      int colon = path.lastIndexOf(58);
      if(colon != -1) {
         path = path.substring(colon + 1);
      }

      return path.replace(separatorChar, '/');
   }

   protected String getDirectory(String path) {
      // A separator at index 0 keeps the root ("/a" gives "/"), and no separator gives "". A
      // separator right after a colon is kept, so "C:\a" gives "C:\" while "dir/a" gives "dir".
      int separator = this.findSeparatorIndex(path);
      if(separator == 0) {
         return path.substring(0, 1);
      } else if(separator == -1) {
         return "";
      } else {
         return separator > 1 && path.charAt(separator - 1) == 58?path.substring(0, separator + 1):path.substring(0, separator);
      }
   }

   protected String unescapeBrackets(String text) {
      return text.replace("\\[", "[").replace("\\]", "]");
   }

   protected String getFileName(String path) {
      // Example: "a/b\c.txt" gives "c.txt", and a name with no separator is returned whole.
      int separator = this.findSeparatorIndex(path);
      return separator == -1?path:path.substring(separator + 1);
   }

   // index of the last '\' or '/', or -1
   protected int findSeparatorIndex(String path) {
      int backslash = path.lastIndexOf(92);
      int slash = path.lastIndexOf(47);
      if(backslash > slash) {
         slash = backslash;
      }

      return slash;
   }

   /**
    * Subclasses may return true so that copyStream adds read lengths even for a
    * TrackingInputStream.
    */
   protected boolean isPositionTracked() {
      return false;
   }

   static {
      // Read once when the class loads; slashSeparator is true on systems that use '/'.
      separatorChar = File.separatorChar;
      slashSeparator = '/' == separatorChar;
   }
}
