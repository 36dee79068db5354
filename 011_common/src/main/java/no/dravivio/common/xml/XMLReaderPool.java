/*
 * Pools SAX readers in a static stack shared by all threads. getReader pops a pooled reader or
 * creates one with a logging error handler. releaseReader resets the reader's content handler,
 * pushes it back, and moves a shared expiry time 30 seconds ahead. A daemon cleaner thread,
 * started by the first getReader call, waits while the pool is empty, sleeps until the expiry
 * passes, and then discards every pooled reader.
 */
package no.dravivio.common.xml;

import java.util.Stack;

import no.dravivio.common.Logger;

import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class XMLReaderPool {
  private static Logger log = Logger.getLogger();
  private static DefaultHandler resetHandler = new DefaultHandler();
  private static Stack readerStack = new Stack();
  private static Object stackLock = new Object();
  private static long INC_TTL = 1000 * 30; //30 seconds
  private static long STACK_TTL = 0;
  private static Thread cleaner = null;


  public static XMLReader getReader() {
    synchronized (XMLReaderPool.class) {
      if (cleaner == null) {
          cleaner = new Thread(new CleanUp(), "XMLReaderPool");
          cleaner.setDaemon(true);
          cleaner.start();
          if (log.isDebugEnabled()) {
              log.debug("Starting cleaning thread....");
          }
      }
    }
    XMLReader r = null;
    synchronized (readerStack) {
      if (readerStack.size() > 0) {
        r = (XMLReader) readerStack.pop();
        if (log.isDebugEnabled()) {
            log.debug("Get reader from stack. Still " + readerStack.size() + " readers in stack....");
        }
      }
    }
    if (r == null) {
      try {
        r = XMLReaderFactory.createXMLReader();
        r.setErrorHandler(new AxxXmlReaderErrorHandler());
        if (log.isDebugEnabled()) {
            log.debug("Created new reader....");
        }
      } catch (Throwable t) {
        // A failure to create a reader is logged, and null is returned instead of an exception
        // being thrown.
        log.error("Unable to get reader!", t);
      }
    }
    return r;
  }

  public static void releaseReader(XMLReader r) {
    // Swapping in a no-op DefaultHandler drops the pooled reader's reference to the previous
    // user's content handler.
    r.setContentHandler(resetHandler);
    readerStack.push(r);
    // Each release restarts the countdown, so the pool is cleared only once 30 seconds pass with
    // no release.
    STACK_TTL = System.currentTimeMillis() + INC_TTL;
    if (log.isDebugEnabled()) {
      log.debug("Released reader....Currently " + readerStack.size() + " readers in stack...");
    }
    synchronized (stackLock) {
        stackLock.notify();
    }
  }

  static class CleanUp implements Runnable {
    public void run() {
      while (true) {
        try {
          synchronized (stackLock) {
            if (readerStack.size() == 0) stackLock.wait();
          }
          boolean doClean = false;
          // Loops because a release during the sleep moves STACK_TTL later; with expiry at t=30s
          // and a release at t=20s, the expiry becomes t=50s and another 20-second sleep follows.
          while (!doClean) {
            long sleep_time = STACK_TTL - System.currentTimeMillis();
            if (sleep_time > 0) {
                Thread.sleep(sleep_time);
            }
            doClean = ((XMLReaderPool.STACK_TTL - System.currentTimeMillis()) < 0);
          }
          synchronized (readerStack) {
            if (log.isDebugEnabled()) {
                log.debug("Clearing pool (" + readerStack.size() + ")");
            }
            // Discards all pooled readers at once; later getReader calls create new ones.
            readerStack.clear();
          }
        }
        catch (InterruptedException ex) {
          return;
        }
        catch (Exception ex) {
          log.error("Error while cleaning reader pool", ex);
        }
      }
    }
  }
}
