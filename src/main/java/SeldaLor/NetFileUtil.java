/*
 * Static helpers that wrap JDK calls for time, array copying, waiting and notification, host and
 * address lookup, map access, socket endpoints, file renaming, path joining and reader creation.
 * The address helpers build on one another: getLocalIpv4Address calls getLocalHostAddress, which
 * resolves the local host name and then takes the first address of the requested IP family through
 * resolveAddress. Lookup failures are rethrown as WrappedException, except in resolveAllAddresses,
 * which returns a single empty string instead. No state is kept between calls.
 */
package SeldaLor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

class NetFileUtil
{
  public static long nowMillis()
  {
    return System.currentTimeMillis();
  }
  
  public static void copyBytes(byte[] src, int srcIndex, byte[] dst, int dstIndex, int count)
  {
    System.arraycopy(src, srcIndex, dst, dstIndex, count);
  }
  
  public static Thread currentThread()
  {
    return Thread.currentThread();
  }
  
  /**
   * The caller must hold o's monitor, that is be inside synchronized(o), or Object.notifyAll
   * throws IllegalMonitorStateException.
   */
  public static void notifyAllOn(Object o)
  {
    o.notifyAll();
  }
  
  /**
   * The caller must hold o's monitor, and a millis of 0 waits until notified. An interrupt ends
   * the wait silently, and the thread's interrupt status stays cleared, so callers cannot tell it
   * apart from a timeout.
   */
  public static void waitFor(Object o, int millis)
  {
    try
    {
      o.wait(millis);
    }
    catch (InterruptedException e) {}
  }
  
  public static String getLocalHostName()
    throws WrappedException
  {
    try
    {
      InetAddress addr = InetAddress.getLocalHost();
      String host = addr.getHostName();
      return host;
    }
    catch (UnknownHostException ex)
    {
      throw new WrappedException(ex);
    }
  }
  
  public static boolean isIpv6(InetAddress ipAddress)
  {
    boolean isIPv6Address = ipAddress instanceof Inet6Address;
    return isIPv6Address;
  }
  
  public static InetAddress resolveAddress(String hostName, boolean ipv6)
  {
      InetAddress[] inetAddresses = null;
      try
      {
          inetAddresses = InetAddress.getAllByName(hostName);
      }
      catch (Exception e)
      {
          throw new WrappedException(e);
      }
      for (int i = 0; i < inetAddresses.length; i++)
      {
          if (ipv6 && isIpv6(inetAddresses[i]))
          {
            return inetAddresses[i];
          }
          else if (!ipv6 && !isIpv6(inetAddresses[i]))
          {
            return inetAddresses[i];
          }
      }
      throw new WrappedException(0, "Could not detect an IPv"+ (ipv6 ? "6" : "4") +" address for hostname \""+ hostName +"\".");
  }

  public static String resolveHostAddress(String hostName, boolean ipv6)
    throws WrappedException
  {
    InetAddress address = resolveAddress(hostName, ipv6);
    return address.getHostAddress();
  }

  public static String[] resolveAllAddresses(String hostName)
  {
    // Starts as a one-element array holding an empty string, and that is what the caller gets back
    // if the lookup throws.
    String[] addressesF = { "" };
    try
    {
        InetAddress[] inetAddresses = null;
        inetAddresses = InetAddress.getAllByName(hostName);
        if (inetAddresses.length > 0) { addressesF = new String[inetAddresses.length]; }
        for (int i = 0; i < inetAddresses.length; i++)
        {
            {
                addressesF[i] = inetAddresses[i].getHostAddress();
            }
        }
    }
    catch (Exception e)
    {
    	addressesF = new String[] { "" };
    }
    return addressesF;
  }
  
  public static String getLocalHostAddress(boolean ipv6)
    throws WrappedException
  {
    String hostName = getLocalHostName();
    return resolveHostAddress(hostName, ipv6);
  }
  
  public static String getLocalIpv4Address()
  {
    return getLocalHostAddress(false);
  }
  
  public static Object mapGet(Map<?, ?> m, Object key)
  {
    return m.get(key);
  }
  
  public static void mapPut(Map<?, ?> m, Object key, Object obj)
  {
    ((Map)m).put(key, obj);
  }
  
  public static void mapRemove(Map<?, ?> m, Object key)
  {
    m.remove(key);
  }
  
  public static Enumerator enumerate(Map<?, ?> ht)
  {
    // A Hashtable is cloned before its keys are enumerated, so the enumerator walks a snapshot
    // rather than the live table; other maps are enumerated directly.
    if ((ht instanceof Hashtable)) {
      ht = (Map)((Hashtable)ht).clone();
    }
    return enumerate(ht.keySet());
  }
  
  public static Enumerator enumerate(Collection<?> coll)
  {
    return new IteratorEnumerator(coll.iterator());
  }
  
  public static int mapSize(Map<?, ?> m)
  {
    return m.size();
  }
  
  public static int getLocalPort(ServerSocket ss)
  {
    return ss == null ? 0 : ss.getLocalPort();
  }
  
  public static String getBoundHostAddress(ServerSocket ss)
  {
    return ss == null ? "" : ss.getInetAddress().getHostAddress();
  }
  
  public static boolean renameFile(File srcP, File dstP)
  {
    String src = srcP.getAbsolutePath();String dst = dstP.getAbsolutePath();
    return renameFile(src,dst);
  }
  /**
   * Tries File.renameTo first, and if dstP is an existing directory the file keeps its name inside
   * it. If the rename fails, the bytes are copied and the source deleted, and the result is
   * whether that delete succeeded; any exception during the copy yields false.
   */
  public static boolean renameFile(String srcP, String dstP)
  {
    boolean success = false;
    File dstFile = new File(dstP);File srcFile = new File(srcP);
    if (dstFile.isDirectory()) {
      File target = new File(dstFile, srcFile.getName());
      success = srcFile.renameTo(target);
    } else {
      success = srcFile.renameTo(dstFile);
    }
    if (!success)
    {
      // Fall back to copying the file and deleting the source.
      FileInputStream fis = null;
      FileOutputStream fos = null;
      try
      {
        fis = new FileInputStream(srcFile);
        // Like the rename, the fallback writes into dstFile/name when dstFile is a directory.
        fos = new FileOutputStream(dstFile.isDirectory() ? new File(dstFile, srcFile.getName()) : dstFile);
        byte[] buf = new byte[4096];
        int i = 0;
        while ((i = fis.read(buf)) != -1) {
          fos.write(buf, 0, i);
        }
        // The input is closed before the delete, because an open file may not be deletable on some
        // platforms; the second close in finally does no harm.
        fis.close();
        success = srcFile.delete();
      }
      catch (Exception e)
      {
        success = false;
      }
      finally
      {
        if (fis != null) {
          try
          {
            fis.close();
          }
          catch (IOException e1) {}
        }
        if (fos != null) {
          try
          {
            fos.close();
          }
          catch (IOException e1) {}
        }
      }
    }
    return success;
  }
  
  /**
   * A null or empty side returns the other side, and a path2 starting with a slash or backslash is
   * returned unchanged. Otherwise both sides are turned to forward slashes, joined with exactly
   * one slash, and every slash becomes File.separator, so "a\\b" plus "c" gives "a/b/c" on Unix
   * and "a\\b\\c" on Windows.
   */
  public static String joinPath(String path1, String path2)
  {
    if ((path1 == null) || (path1.length() == 0)) {
      return path2;
    }
    if ((path2 == null) || (path2.length() == 0)) {
      return path1;
    }
    if ((path2.startsWith("\\")) || (path2.startsWith("/"))) {
      return path2;
    }
    path1 = path1.replaceAll("\\\\", "/");
    path2 = path2.replaceAll("\\\\", "/");
    if (!path1.endsWith("/")) {
      path1 = path1 + "/";
    }
    String fullPath = path1 + path2;
    // The separator is escaped because a lone backslash in a replaceAll replacement string acts as
    // an escape character.
    fullPath = fullPath.replaceAll("/", File.separator.replaceAll("\\\\", "\\\\\\\\"));
    return fullPath;
  }
  
  public static String getRemoteHost(Socket soc)
  {
    return soc == null ? "" : soc.getInetAddress().getHostAddress();
  }
  
  public static int getRemotePort(Socket soc)
  {
    return soc == null ? 0 : soc.getPort();
  }
  
  /**
   * An unknown encoding name falls back to the platform default charset rather than failing.
   */
  public static BufferedReader openReader(InputStream is, String enc)
  {
    InputStreamReader reader = null;
    try
    {
      reader = new InputStreamReader(is, enc);
    }
    catch (UnsupportedEncodingException e)
    {
      reader = new InputStreamReader(is);
    }
    return new BufferedReader(reader);
  }
}
