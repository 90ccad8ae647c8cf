/*
 * Translates between hash algorithm OIDs and short names, and maps OIDs to RSA encryption and
 * signature scheme names and to cipher key sizes in bits.
 */
package SeldaLor;

class OidUtil
{
  public static String safeHashName(String oid)
  {
    // Any exception, including the WrappedException for an unknown OID or a NullPointerException
    // for a null one, turns into an empty string.
    try {
      return hashNameFromOid(oid);
    }
    catch (Exception e) {
    }
    return "";
  }

  public static String hashNameFromOid(String oid) {
    // Matching is exact string equality; a bare digest OID and the RSA signature OIDs listed with
    // it map to the same name, and any other OID throws.
    if (oid.equals("1.2.840.113549.2.5"))
      return "md5";
    if ((oid.equals("1.3.14.3.2.26")) || (oid.equals("1.2.840.113549.1.1.5")))
      return "sha1";
    if ((oid.equals("2.16.840.1.101.3.4.2.1")) || (oid.equals("1.2.840.113549.1.1.11")) || (oid.equals("2.16.840.1.101.3.4.3.2")))
      return "sha256";
    if ((oid.equals("2.16.840.1.101.3.4.2.2")) || (oid.equals("1.2.840.113549.1.1.12")))
      return "sha384";
    if ((oid.equals("2.16.840.1.101.3.4.2.3")) || (oid.equals("1.2.840.113549.1.1.13")))
      return "sha512";
    if ((oid.equals("2.16.840.1.101.3.4.2.4")) || (oid.equals("1.2.840.113549.1.1.14"))) {
      return "sha224";
    }
    throw new WrappedException("Unknown hash oid:" + oid);
  }

  public static String hashOidFromName(String name)
  {
    // Matching ignores case and accepts the hyphenated form, so "SHA-256" and "sha256" both give
    // "2.16.840.1.101.3.4.2.1"; only digest OIDs are returned, never signature OIDs.
    if (name.equalsIgnoreCase("md5"))
      return "1.2.840.113549.2.5";
    if ((name.equalsIgnoreCase("sha1")) || (name.equalsIgnoreCase("sha-1")))
      return "1.3.14.3.2.26";
    if ((name.equalsIgnoreCase("sha256")) || (name.equalsIgnoreCase("sha-256")))
      return "2.16.840.1.101.3.4.2.1";
    if ((name.equalsIgnoreCase("sha384")) || (name.equalsIgnoreCase("sha-384")))
      return "2.16.840.1.101.3.4.2.2";
    if ((name.equalsIgnoreCase("sha512")) || (name.equalsIgnoreCase("sha-512")))
      return "2.16.840.1.101.3.4.2.3";
    if ((name.equalsIgnoreCase("sha224")) || (name.equalsIgnoreCase("sha-224"))) {
      return "2.16.840.1.101.3.4.2.4";
    }
    throw new WrappedException("Unknown hash oid:" + name);
  }

  public static String encryptionSchemeName(String oid)
  {
    if (oid.equals("1.2.840.113549.1.1.7"))
      return "RSAES-OAEP";
    // Every OID other than the one above, unknown ones included, gets the PKCS#1 v1.5 name.
    return "RSAES-PKCS1-v1_5";
  }

  public static String signatureSchemeName(String oid)
  {
    if (oid.equals("1.2.840.113549.1.1.10"))
      return "RSASSA-PSS";
    return "RSASSA-PKCS1-v1_5";
  }

  public static int cipherKeySize(String oid)
  {
    if (oid.equals("1.2.840.113549.3.2"))
      return 128;
    if (oid.equals("1.2.840.113549.3.7"))
      return 192;
    if (oid.equals("1.3.14.3.2.7"))
      return 64;
    if (oid.equals("1.2.840.113549.3.4"))
      return 128;
    if (oid.equals("2.16.840.1.101.3.4.1.2"))
      return 128;
    if (oid.equals("2.16.840.1.101.3.4.1.22"))
      return 192;
    if (oid.equals("2.16.840.1.101.3.4.1.42")) {
      return 256;
    }
    // Any unlisted OID gives -1 rather than throwing.
    return -1;
  }
}
