/*
 * Owns one listening BulkTransferSocket for the whole process, plus the registry that routes
 * incoming connections to waiting jobs. The first successful getJob binds the first free port in
 * the given range and starts the socket on its own thread; later calls reuse that port whatever
 * range they pass. Callers register a job under its element addresses before triggering the
 * element, and newResponse hands an accepted connection to the job registered for the peer's
 * address, or closes it.
 */
package no.dravivio.im.common.bulk;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Category;

public  class BulkTransferJobFactory {
  
  private static Category cat = Category.getInstance("im.common.bulk.BulkTransferJobFactory");
  
  private static  BulkTransferSocket bulkSocket = null;
  private static  JobRepository jobs = new JobRepository();
  
  private static BulkTransferSocket tryGetSocket(int port)  {
    try {
      return new BulkTransferSocket(port);
    }
    catch (IOException e) {
      cat.debug("Unable to create socket at port " + port);
      return null;
    }
  }

  private static void createSocket(int lower, int upper) {
    // use the first free port in the range
    for (int i = lower; i <= upper && bulkSocket == null; i++) {
      bulkSocket = tryGetSocket(i);
    }
    if (bulkSocket != null) {
      Thread thread = new Thread(bulkSocket, "bulkSocket");
      thread.start();
    }
    if (bulkSocket == null) {
      cat.error("Unable to find a free port in range " + lower +" to " + upper);
    }
  }
  
  /**
   * Synchronized so concurrent first callers cannot bind two sockets; while no port could be bound
   * it returns null, and each later call scans the range again.
   */
  public synchronized static  BulkTransferJob getJob(int lower, int upper, String[] addresses){
    if (bulkSocket == null) {
      createSocket(lower, upper);
    }
    if (bulkSocket == null) {
      return null;
    }
    return new BulkTransferJob(bulkSocket.getPort(), addresses);
  }
  
  public static void addJob(BulkTransferJob job) {
    jobs.addJob(job);
  }
  
  public static void removeJob(BulkTransferJob job) {
    jobs.removeJob(job);
  }

  public static void newResponse(Socket socket) {
    
    cat.debug("newResponse" + socket.getInetAddress());
    // Matching uses the peer's textual IP, so a job is found only if one of its registered
    // addresses has the same textual form.
    BulkTransferJob job = jobs.getJob(socket.getInetAddress().getHostAddress());
    if (job != null) {
      job.activate(socket);
    } else {
      cat.error("newResponse: Did not find job for address:" + socket.getInetAddress().getHostAddress());
      try {
        socket.close();
      } catch (IOException e) {
        cat.debug("Unable to close socket from " + socket.getInetAddress());
      }
    }
  }
  
  static class JobRepository {
    private Set jobs = new HashSet();
    /**
     * Each address maps to the most recently added job; removeJob deletes a mapping only if it
     * still points to the job being removed, so a newer job for the same address stays reachable.
     */
    private Map address2Job = new HashMap();
    
    public JobRepository() {
    }
    
    public synchronized void addJob(BulkTransferJob job) {
      String[] neAddressses = job.getNeAddresses();
      jobs.add(job);
      for (int i = 0; i < neAddressses.length; i++) {
        address2Job.put(neAddressses[i], job);
      }
    }
    public synchronized void removeJob(BulkTransferJob job) {
      String[] neAddressses = job.getNeAddresses();
      jobs.remove(job);
      for (int i = 0; i < neAddressses.length; i++) {
        if (address2Job.get(neAddressses[i]) == job) {
          address2Job.remove(neAddressses[i]);
        }
      }
    }
    public synchronized BulkTransferJob getJob(String address) {
      return (BulkTransferJob)address2Job.get(address);
    }
  } 
  
}
