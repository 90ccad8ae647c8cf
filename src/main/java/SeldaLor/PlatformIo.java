/*
 * Groups the socket, datagram and file operations whose behaviour depends on the platform behind
 * one interface. Only the signatures and the exceptions each call may throw are fixed here, so
 * every implementation decides how a call maps onto java.net and java.io.
 */
package SeldaLor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * Abstracts platform-specific socket, datagram and file I/O.
 */
interface PlatformIo
{
   boolean isDatagramSocketBound(DatagramSocket socket);

   void setSocketTimeout(Socket socket, int response) throws SocketException;
   void setSocketBufferSize(Socket socket, int size) throws SocketException;

   /**
    * Opens a datagram socket on the given local address and receive port; what the boolean flag
    * changes is left to the implementation.
    */
   DatagramSocket openDatagramSocket(InetAddress local, int receive, boolean option) throws IOException;
   void connectDatagramSocket(DatagramSocket datagram, InetAddress remote, int transmit) throws IllegalArgumentException, SecurityException;
   void setDatagramTimeout(DatagramSocket datagram, int timeout) throws SocketException;
   void setDatagramBufferSize(DatagramSocket datagram, int size) throws SocketException;
   void setPacketData(DatagramPacket packet, byte[] data, int offset, int length);

   File getDefaultDirectory() throws WrappedException;
   File getDirectory(String cacheURI) throws WrappedException;
   File[] listRootDirectories();
   RandomAccessFile openRandomAccessFile(String file, long cachesize) throws IOException;
}
