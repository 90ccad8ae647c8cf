/*
 * Writes content as one block of binary data: writeContent encodes the source with the context's
 * format and options, then writes every resulting byte to the context output, and the content
 * length is reported as unknown.
 */
package SeldaLor;

final class BinaryContentWriter extends ContentWriter
{
    private final BinarySource source;


    public BinaryContentWriter(WriterContext logger,
                               BinarySource source)
    {
        super(logger);

        this.source = source;
    }

    @Override
    public void writeContent()
            throws RuntimeException
    {
        byte[] binaryData = BinaryEncoder.encode(context.getFormat(), source, context.getOptions());
        context.getOutput().write(binaryData, 0, binaryData.length);
    }

    @Override
    public long getContentLength()
    {
        return -1;
    }
}
