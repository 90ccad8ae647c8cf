package SeldaLor;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream that forwards all writes to the wrapped writer.
 */
class OutputStreamAdapter extends OutputStream
    {
        /**
         * Adapts a ByteWriter to the OutputStream API; all writes go straight to the target.
         */
        private ByteWriter target = null;

        OutputStreamAdapter(ByteWriter target)
        {
            super();
            this.target = target;
        }

        /**
         * Writes a byte to the wrapped writer.
         * @param b the byte to write.
         * @exception IOException I/O error occurs.
         */
        @Override
        public void write(int b) throws IOException
        {
            target.writeByte(b);
        }

        /**
         * Writes a byte[] to the wrapped writer.
         * @param b the byte[] to write.
         * @param offset the offset where to start reading in the byte[].
         * @param len the number of bytes to write.
         */
        @Override
        public void write(byte b[], int offset, int len)
        {
            // Passes offset and length through unchanged; no range check happens here.
            target.write(b, offset, len);
        }
    }
