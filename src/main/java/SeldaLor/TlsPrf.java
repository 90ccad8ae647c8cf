/*
 * Expands a secret and seed into a requested number of bytes using TLS pseudo-random functions:
 * the TLS 1.2 form with HMAC-SHA256 or HMAC-SHA384, the TLS 1.0 form that XORs MD5 and SHA-1
 * expansions, and a label-based MD5-over-SHA-1 derivation. Each public method first checks
 * CryptoSettings.fipsMode. In that mode the TLS methods hand off to bcTlsPrf, which drives Bouncy
 * Castle FIPS key derivation through reflection, and pbeKdf throws. Otherwise pHash performs the
 * expansion with the given keyed MAC.
 */
package SeldaLor;

import java.lang.reflect.Method;

public class TlsPrf
{
  /**
   * The three mode values serve only to select a branch in bcTlsPrf.
   */
  private static int MODE_TLS10 = 0;

  private static int MODE_TLS12_SHA256 = 1;

  private static int MODE_TLS12_SHA384 = 2;

  public static byte[] prfSha256(byte[] secret, byte[] seed, int length)
    throws ODataDriverException
  {
    if (CryptoSettings.fipsMode) {
      return bcTlsPrf(secret, seed, length, MODE_TLS12_SHA256);
    }
    MacAlgorithm mac = CryptoFactory.createMac("hmacsha256");
    CryptoFactory.initKey(mac, secret);
    return pHash(mac, seed, length);
  }

  public static byte[] prfSha384(byte[] secret, byte[] seed, int length) throws ODataDriverException {
    if (CryptoSettings.fipsMode) {
      return bcTlsPrf(secret, seed, length, MODE_TLS12_SHA384);
    }
    MacAlgorithm mac = CryptoFactory.createMac("hmacsha384");
    CryptoFactory.initKey(mac, secret);
    return pHash(mac, seed, length);
  }

  public static byte[] prfSplitXor(byte[] secret, byte[] seed, int length) throws ODataDriverException
  {
    if (CryptoSettings.fipsMode) {
      return bcTlsPrf(secret, seed, length, MODE_TLS10);
    }
    int secretLength = secret.length;
    // Halves round up, so an odd-length secret shares its middle byte: a 5-byte secret gives
    // 3-byte halves taken from bytes 0–2 and 2–4.
    int halfLength = (int)Math.ceil(secretLength / 2.0D);

    byte[] firstHalf = new byte[halfLength];
    byte[] secondHalf = new byte[halfLength];

    System.arraycopy(secret, 0, firstHalf, 0, halfLength);
    System.arraycopy(secret, secretLength - halfLength, secondHalf, 0, halfLength);

    Md5Digest md5Mac = new Md5Digest(firstHalf);
    Sha1Digest sha1Mac = new Sha1Digest(secondHalf);

    byte[] md5Output = pHash(md5Mac, seed, length);
    byte[] sha1Output = pHash(sha1Mac, seed, length);

    // Both expansions return exactly length bytes, so the XOR pairs every position.
    byte[] output = new byte[md5Output.length];

    for (int k = 0; k < output.length; k++) {
      output[k] = ((byte)(md5Output[k] ^ sha1Output[k]));
    }

    return output;
  }

  public static byte[] pbeKdf(byte[] secret, byte[] seed, int length) throws ODataDriverException
  {
    if (CryptoSettings.fipsMode)
    {
      throw new WrappedException("FIPS does not support this algorithm.");
    }
    DigestAlgorithm md5 = CryptoFactory.createDigest("MD5");
    DigestAlgorithm sha1 = CryptoFactory.createDigest("SHA1");
    int labelLength = 1;
    byte label = 65;

    byte[] output = new byte[length];
    byte[] labelBytes = new byte[100];

    // each round uses the label 'A', 'BB', 'CCC', ...
    int remaining = output.length; for (int offset = 0; remaining > 0; labelLength++) {
      for (int n = 0; n < labelLength; n++) {
        labelBytes[n] = label;
      }
      sha1.reset();
      sha1.updateBlock(labelBytes, 0, labelLength, labelBytes, 0);
      sha1.updateBlock(secret, 0, secret.length, secret, 0);
      sha1.update(seed, 0, seed.length);
      byte[] innerHash = CryptoFactory.finish(sha1);

      md5.reset();
      md5.updateBlock(secret, 0, secret.length, secret, 0);
      md5.update(innerHash, 0, innerHash.length);

      // Each block is the MD5 of the secret followed by the SHA-1 result, so a 40-byte request
      // takes three 16-byte blocks, the last contributing 8 bytes.
      byte[] block = CryptoFactory.finish(md5);
      int count = Math.min(block.length, remaining);
      System.arraycopy(block, 0, output, offset, count);

      remaining -= count;
      offset += count;
      label++;
    }

    return output;
  }

  private static byte[] pHash(MacAlgorithm mac, byte[] seed, int length)
    throws ODataDriverException
  {
    byte[] output = new byte[length];
    // previous starts as the seed, and each round replaces it with the MAC of itself, giving
    // MAC(seed), MAC(MAC(seed)) and so on.
    byte[] previous = seed;
    int macLength = mac.getMacLengthBits() / 8;

    byte[] input = new byte[macLength + seed.length];
    // The seed is copied once, after the first macLength bytes; each round overwrites only the
    // front with the current chain value, so input is always chain value followed by seed.
    System.arraycopy(seed, 0, input, macLength, seed.length);

    int remaining = length; for (int offset = 0; remaining > 0; ) {
      previous = mac.compute(previous).clone();

      System.arraycopy(previous, 0, input, 0, previous.length);

      byte[] block = mac.compute(input).clone();
      // With a 32-byte MAC and a length of 80, the rounds copy 32, 32 and 16 bytes.
      int count = Math.min(block.length, remaining);
      System.arraycopy(block, 0, output, offset, count);
      offset += count;
      remaining -= count;
    }

    return output;
  }

  private static byte[] bcTlsPrf(byte[] secret, byte[] seed, int length, int mode)
    throws ODataDriverException
  {
    byte[] output = new byte[length];
    Object builder;
    try
    {
      Class factoryClass = Class.forName("org.bouncycastle.crypto.fips.FipsKDF$TLSOperatorFactory");
      Object factory = factoryClass.getConstructor(new Class[0]).newInstance(new Object[0]);
      Class kdfClass = Class.forName("org.bouncycastle.crypto.fips.FipsKDF");
      Class parametersClass = Class.forName("org.bouncycastle.crypto.fips.FipsKDF$TLSParameters");
      Method createCalculator = factoryClass.getDeclaredMethod("createKDFCalculator", new Class[] { parametersClass });
      builder = new Object();
      Method usingMethod;
      // For TLS 1.0 the static TLS1_0 builder is used directly; for TLS 1.2 the TLS1_2 builder
      // gets a TLSPRF constant, the first for the SHA-256 mode and the second for the SHA-384
      // mode.
      if (mode == MODE_TLS10) {
        builder = kdfClass.getDeclaredField("TLS1_0").get(null);
        Class builderClass = Class.forName("org.bouncycastle.crypto.fips.FipsKDF$TLSParametersBuilder");
        usingMethod = builderClass.getMethod("using", new Class[] { byte[].class, String.class, byte[][].class });
      } else {
        Object tls12Builder = kdfClass.getDeclaredField("TLS1_2").get(null);

        Class prfClass = Class.forName("org.bouncycastle.crypto.fips.FipsKDF$TLSPRF");
        Object[] prfValues = prfClass.getEnumConstants();

        Class prfBuilderClass = Class.forName("org.bouncycastle.crypto.fips.FipsKDF$TLSParametersWithPRFBuilder");
        Method withPrf = prfBuilderClass.getMethod("withPRF", new Class[] { prfClass });
        usingMethod = prfBuilderClass.getMethod("using", new Class[] { byte[].class, String.class, byte[][].class });
        if (mode == MODE_TLS12_SHA256)
          builder = withPrf.invoke(tls12Builder, new Object[] { prfValues[0] });
        else if (mode == MODE_TLS12_SHA384)
          builder = withPrf.invoke(tls12Builder, new Object[] { prfValues[1] });
      }
      // The label is passed as an empty string and the seed as the only seed array; generateBytes
      // then writes the derived bytes into output.
      Object parameters = usingMethod.invoke(builder, new Object[] { secret, "", new byte[][] { seed } });
      Object calculator = createCalculator.invoke(factory, new Object[] { parameters });

      Class calculatorClass = Class.forName("org.bouncycastle.crypto.KDFCalculator");
      Method generateBytes = calculatorClass.getMethod("generateBytes", new Class[] { byte[].class });
      generateBytes.invoke(calculator, new Object[] { output });
    }
    catch (Exception e) {
      // Any reflection or derivation failure, such as a class or method that reflection cannot
      // find, surfaces as an ODataDriverException carrying only the original message.
      throw new ODataDriverException(e.getMessage());
    }
    return output;
  }
}
