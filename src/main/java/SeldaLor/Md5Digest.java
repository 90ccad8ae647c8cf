/*
 * An MD5 digest over the given data, using an engine obtained from DigestFactory by algorithm
 * name.
 */
package SeldaLor;

class Md5Digest extends DigestBase {

   public Md5Digest(byte[] data) throws ODataDriverException {
      super("MD5", data);
   }

   @Override
   protected DigestEngine createDigestEngine(String algorithm) throws ODataDriverException {
      return DigestFactory.getEngine(algorithm);
   }
}
