/*
 * Receives one bulk transfer from a network element on a connection handed over by the factory.
 * The constructor picks the local address the element should connect back to. activate starts
 * XferThread on the accepted socket, which sends four zero bytes, reads a header, and then sends a
 * four-byte packet number before each read until the stream ends. The collected bytes are inflated
 * when the header names a .gz file and appended to data, and trasferred is set last; that flag is
 * what the polling caller in BulkTransfer waits on. kill interrupts the thread and closes the
 * socket.
 */
package no.dravivio.im.common.bulk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import no.dravivio.common.util.NetworkUtil;
import no.dravivio.il.snmp.SnmpConstants;
import no.dravivio.im.common.IPAddress;

import org.apache.log4j.Category;

public class BulkTransferJob {
  
  private static Category cat = Category.getInstance("im.common.bulk.BulkTransferJob");
  
  int port;
  
  Socket socket = null;
  InputStream input = null;
  private String[] neaddress = null;
  /**
   * Packet size advertised to the element; it stays 1430 unless the three-argument constructor is
   * used.
   */
  private int tuSize = 1430;
  private Thread xferThread = null;
  /**
   * Written by XferThread and read by the polling thread, hence volatile; it is set after data is
   * complete, whether or not the transfer succeeded.
   */
  private volatile boolean trasferred = false;
  private StringBuffer data = new StringBuffer();
  private IPAddress localAddress;
  
  /**
   * Tries each element address in order and returns the first local address NetworkUtil reports
   * for reaching it on the SNMP default port, or null if none is found.
   */
  private IPAddress getLocalAddress(String[] neaddress) {
    for (int i = 0; i < neaddress.length; i++) {
      if (cat.isDebugEnabled()) 
        cat.debug("try finding local address for:" + neaddress[i]);
      String localAddr = NetworkUtil.getLocalAddress(neaddress[i], SnmpConstants.DEFAULT_PORT);
      if (localAddr != null) {
        IPAddress localIp = new IPAddress(localAddr);
        if (cat.isDebugEnabled())
          cat.debug("found local address:" + localIp);
        return localIp;
      }
    }
    cat.error("Did not find local address");
    return null;
  }
  

  public BulkTransferJob(int port, String[] neaddress){
    this.port = port;
    this.neaddress = neaddress;
    localAddress = getLocalAddress(neaddress) ;
    // Falls back to the host's own address; if that lookup also fails, localAddress stays null.
    if (localAddress == null) {
      try {
        localAddress = new IPAddress(InetAddress.getLocalHost().getHostAddress());
      } 
      catch (UnknownHostException e) {
        cat.error("BulkTransferJob", e);
      }
    }
  }
  
  public BulkTransferJob(int port,int tuSize, String[] neaddress) throws IOException {
    this(port, neaddress);
    this.tuSize = tuSize;
  }
  
  /**
   * Called by the factory when a connection from a registered address arrives; the transfer then
   * runs on its own thread.
   */
  public void activate(Socket socket) {
    this.socket = socket;
    xferThread = new Thread(new XferThread(), "XferThread@" + socket.getInetAddress());
    xferThread.start();
  }
  
  
  public void kill()
  {
    // Before activate both fields are still null, so kill then only writes the debug log line.
    if (xferThread != null)
      xferThread.interrupt();
    try 
    {
      if (socket != null)
        socket.close();
      cat.debug("Connection (server_socket) closed by client");
    } 
    catch(IOException e) 
    {
      cat.error("server_socket.close()", e);
    }
  }
  
  public boolean isFinished() {
    return trasferred;
  }
  
  public String getData() {
    return data.toString();
  }
  
  public IPAddress getLocalAddress() {
    return localAddress;
  }
  
  public int getPort() {
    return port;
  }
  
  public int getMTUSize() {
    return tuSize;
  }
  
  class XferThread implements Runnable
  {
    public void run()
    {
        long pkts = 0;
        try
        {
          if (cat.isDebugEnabled())
            cat.debug("XferThread waiting for client @ " +
                          socket.getInetAddress() + "," +
                          socket.getLocalPort());
                          
          // Each read takes at most 256000 bytes; holder collects all chunks and grows when
          // needed.
          int BUFFER_SIZE = 256000;
          byte[] buffer = new byte[BUFFER_SIZE];
          byte[] holder = new byte[BUFFER_SIZE];
           
          input = socket.getInputStream();
          
          // Header
          socket.getOutputStream().write(new byte[]{0,0,0,0});

          // The header comes from a single read; if the peer closes first, len is -1, the String
          // constructor throws, and the catch-all still closes the socket and marks the job
          // finished with no data.
          int len = input.read(buffer);
          String header = new String(buffer, 0, len);
          boolean compressed = header.indexOf(".gz") != -1;
          if (cat.isDebugEnabled()) {
            cat.debug("Expecting compressed:" + compressed + ", " + header);
          }
          

          // A 32-bit packet number kept as four bytes, most significant first, starting at 1 and
          // sent before each read.
          byte pktNum3=0;
          byte pktNum2=0;
          byte pktNum1=0;
          byte pktNum0=1;

          int byteCounter = 0;
          while (true)
          {
            socket.getOutputStream().write(new byte[]{pktNum3,pktNum2,pktNum1,pktNum0});

            len = input.read(buffer);
            if (len == -1)
              break;
            
            // Doubling once is enough because one read never exceeds the buffer size, and holder
            // is never smaller than that; for example 250000 stored plus 10000 new grows holder to
            // 512000.
            if (byteCounter + len > holder.length) {
              byte[] tmp = new byte[holder.length];
              System.arraycopy(holder, 0, tmp, 0, holder.length);
              holder = new byte[2* tmp.length];
              System.arraycopy(tmp, 0, holder, 0, tmp.length);
            }
            System.arraycopy(buffer, 0, holder, byteCounter, len);
            byteCounter += len;
              
            pkts += 1;
            
            // Bytes carry as unsigned values: pktNum0 goes from 127 to -128 without a carry and
            // wraps to 0 only after -1 (255), so 255 increments from 1 give 0,0,1,0, that is 256.
            pktNum0++;
            if (pktNum0 == 0) {
              pktNum1++;
              if (pktNum1 == 0) {
                pktNum2++;
                if (pktNum2 == 0) {
                  pktNum3++;
                }
              }
            }
            
          }
          

          if (compressed) {
            try {
              Inflater decompresser = new Inflater();
              decompresser.setInput(holder, 0, byteCounter); 
              // Output is capped at 100 times the compressed size: 10000 compressed bytes yield at
              // most 1000000 bytes, and anything beyond is cut off.
              long maxResult = (long) byteCounter * 100;
              ByteArrayOutputStream result = new ByteArrayOutputStream(byteCounter);
              try {
                while (!decompresser.finished() && result.size() < maxResult) {
                  int n = decompresser.inflate(buffer);
                  // A zero-byte inflate that needs more input or a dictionary means the stream
                  // cannot go on, and stopping here keeps the loop from spinning.
                  if (n == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) {
                    break;
                  }
                  long remaining = maxResult - result.size();
                  result.write(buffer, 0, (int) Math.min(n, remaining));
                }
              }
              finally {
                // end releases the Inflater's native memory even when inflate throws.
                decompresser.end();
              }
              data.append(new String(result.toByteArray())); 
            } 
            catch (DataFormatException dfe) {
              cat.error("Unable to inflate compressed data.", dfe);
            }
          }
          else {
            data.append(new String(holder, 0, byteCounter));
          }
         }
         catch (IOException e)
         {
           cat.error("transfer", e);
         }
         catch (Throwable t)
         {
           cat.error("Throwable", t);
         }

         // Runs after every outcome, and trasferred is set only after it, so the caller never sees
         // a finished job with its socket still open.
         if (null != socket)
         {
             try
             {
                 int p = socket.getPort();
                 socket.close();
                 cat.debug("Connection closed by client (" + p + ")");
             }
             catch(IOException e)
             {
                 cat.error("socket.close()", e);
             }
         }
         trasferred = true;
     }


  }

  public String[] getNeAddresses() {
    return neaddress;
  }
}
