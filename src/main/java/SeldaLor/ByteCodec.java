package SeldaLor;

/**
 * Codec class for binary data.
 * The constructor takes two arguments, a key and an initial state whose
 * values are exactly like the ones used by standard Codec objects.
 */
public class ByteCodec extends Codec
{
   /**
    * Constructs a new Codec.
    * @param key Object.
    * @param initialState Object.
    */
   public ByteCodec(Object key, Object initialState)
   {
      // Key and initial state go to Codec unchanged; only the third argument is fixed here.
      super(key, initialState, 6);

      // This runs after Codec is built and replaces its buffer size.
      setBufferSize(2048);
   }

   /**
    * Encodes binary data.
    * @param   data   byte[], the data to encode.
    * @return  byte[], the encoded data.
    */
   public byte[] encodeBytes(byte[] data)
   {
      // Encode and decode both pass false, so data round-trips through this pair.
      return encode(data, false);
   }

   /**
    * Decodes binary data as encoded with
    * {@link #encodeBytes(byte[]) encodeBytes}.
    * @param  data   byte[], the data to decode.
    * @return  byte[], the decoded data.
    */
   public byte[] decodeBytes(byte[] data)
   {
      return decode(data, false);
   }
}
