/*
 * Collects alarm and other notifications into an unfiltered table model and a filtered table model
 * for display. Notifications enter through handleNotification and are either processed at once or
 * queued and drained in batches by a background thread every bufferDelay milliseconds. The mode
 * and each notification's SCM code decide whether a row is added, removed or replaced by its
 * previous sequence number. The unfiltered model is capped at maxAlarms rows by dropping the
 * lowest Id. Changes are reported to property listeners as ALARMSTATUS, MAX and NORMAL events.
 */
package no.dravivio.client.appl.nl;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.table.TableModel;

import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.util.GUIMOIDContainer;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.Logger;
import no.dravivio.common.TimerDebug;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationFilter;
import no.dravivio.mgt.notification.NotificationListener;

public class NotificationContainer implements NotificationListener, ICleanUp {
   /**
    * In this mode, and in MODE_GETTING_ACTIVE, the SCM code chooses add, remove or update; in
    * trace and history modes every notification is added.
    */
   public static int MODE_NORMAL = 0;
   public static int MODE_GETTING_ACTIVE = 1;
   public static int MODE_TRACE = 2;
   public static int MODE_HISTORY = 3;
   public static final int UNLIMITED = -1;

   private Logger log;
   /**
    * Holds every accepted notification and tracks alarm instance ids for duplicate checks in trace
    * mode.
    */
   private AxxNotificationTableModel model = new AxxNotificationTableModel();
   /**
    * Holds only rows that pass the current filter; rebuilt from model when the filter changes.
    */
   private AxxTableModel filterModel = new AxxTableModel();
   private NotificationFilter filter;
   /**
    * UNLIMITED (-1) turns off trimming and makes maxReached always false.
    */
   private int maxAlarms = 1000;
   private int mode = MODE_TRACE;
   private boolean useBuffer = false;
   /**
    * Stays null until buffering is first enabled; setMode checks this before touching the buffers.
    */
   private Object bufferLock;
   private Object bufferSleep = new Object();
   /**
    * Holds SCM 1 and 2 notifications that arrive while buffered in MODE_GETTING_ACTIVE until the
    * mode returns to normal.
    */
   private List holdBuffer = new ArrayList();
   /**
    * Swapped with an empty list by the buffer thread on each batch, so arrivals go into a fresh
    * list while the old one is processed.
    */
   private List buffer;
   private int bufferDelay;
   private BufferThread bufferThread;
   private NotificationListener echoListener;
   /**
    * When false, alarms have their Link and AdjacentNe entries removed before use.
    */
   private boolean isOmni = true;

   // the change support to use for property change firing
   protected PropertyChangeSupport changeSupport;


   public NotificationContainer(String name) {
      log = Logger.getLogger("client.appl.ald.AlarmContainer-"+name);
      model.setMonitorAdd(false);
      filterModel.setMonitorAdd(false);
      try {
         isOmni = MgtUtil.getInstance().isFeatureEnabled("topology");
      } catch (Exception ex) {
         log.error("Unable to resolve user info.", ex);
      }
   }

   /**
    * Calls that do not change the buffering state do nothing, so delay only takes effect when
    * buffering is switched on.
    */
   public void setUseBuffer(boolean useBuffer, int delay) {
      if (!this.useBuffer && useBuffer) {
         log.debug("Enabling alarm buffering: "+delay+" ms between updates");
         bufferLock = new Object();
         buffer = new ArrayList(100);
         bufferDelay = delay;
         bufferThread = new BufferThread();
         // The flag is set before start so that the thread's loop runs.
         this.useBuffer = useBuffer;
         bufferThread.start();
      }
      else if (this.useBuffer && !useBuffer) {
         log.debug("Disabling alarm buffering");
         this.useBuffer = useBuffer;
         // Both monitors are notified because the thread may be waiting on either the delay sleep
         // or an empty buffer.
         synchronized (bufferSleep) {
            bufferSleep.notify();
         }
         synchronized (bufferLock) {
            bufferLock.notify();
         }
         // Blocks the caller, polling every 100 ms, until the buffer thread has ended.
         while (bufferThread.isAlive()) {
            try {
               Thread.sleep(100);
            } catch (Exception ex) {}
         }
         bufferThread = null;
      }
   }

   public TableModel getModel() {
      return filterModel;
   }

   public TableModel getUnfilteredModel() {
      return model;
   }

   public void handleNotification(Notification notification, Object handback) {
      if (!isOmni && notification.getTypeId() == AlarmNotification.TYPE_ID) {
         notification.remove("Link");
         notification.remove("AdjacentNe");
      }

      // The echo listener sees the notification after link data is stripped but before buffering
      // or mode handling.
      if (echoListener != null)
         echoListener.handleNotification(notification, handback);
      if (log.isDebugEnabled())
         log.debug("Notification: "+notification);
      if (useBuffer) {
         synchronized (bufferLock) {
            int scm = notification.getSCM();
            // Updates and clears received while getting active are held back; SCM 0 adds still go
            // to the live buffer.
            if ((scm == 2 || scm == 1) && mode == MODE_GETTING_ACTIVE) {
               holdBuffer.add(notification);
            }
            else
               buffer.add(notification);
            // Wakes the buffer thread if it is waiting for an empty buffer to fill.
            bufferLock.notify();
         }
      }
      else
         processNotification(notification);
   }

   public void processNotification(Notification notification) {
      int scm = notification.getSCM();
      if (mode == MODE_HISTORY) {
         addNotification(notification);
      }
      else if (mode == MODE_TRACE) {
         addNotification(notification);
      }
      else {
         // SCM codes other than 0, 1 and 2 are ignored here. Without buffering, updates and clears
         // in MODE_GETTING_ACTIVE are applied at once rather than held.
         switch (scm) {
            case 0:
               addNotification(notification);
               break;
            case 2:
               removeNotification(notification);
               break;
            case 1:
               updateNotification(notification);
               break;
         }
      }
   }

   public void handleNotifications(List notifications, Object handback) {
      Iterator i = notifications.iterator();
      while (i.hasNext()) {
         Notification n = (Notification)i.next();
         handleNotification(n, handback);
      }
   }

   private synchronized void addNotification(Notification notification) {
      // The duplicate test uses the filtered model, so a notification whose sequence number is
      // already shown there is ignored.
      int idx = filterModel.getRowIndex("Id", ""+notification.getSequenceNumber());
      if (idx == -1) {
         GUIMOIDContainer.getInstance().convert(notification);
         // In trace mode an alarm whose instance id is already in the unfiltered model is not
         // added again.
         if (mode != MODE_TRACE || !model.containsUniqueId(notification)) {
            model.add(notification);
            // ALARMSTATUS carries the notification only when it passed the filter; otherwise the
            // new value is null.
            if (filterAlarm(notification))
               firePropertyChange("ALARMSTATUS", null, notification);
            else
               firePropertyChange("ALARMSTATUS", null, null);

            if (maxAlarms > -1) {
               // Trims whenever the count exceeds the cap: with maxAlarms 1000, adding the 1001st
               // row removes the row with the smallest Id and fires MAX with 1000.
               while (model.getRowCount() > maxAlarms) {
                  long id = findLowestValue("Id");
                  if (id > -1) {
                     removeNotification(id, false);
                     firePropertyChange("MAX", null, new Long(maxAlarms));
                  }
               }
            }
         }
      }
   }

   /**
    * Only alarm notifications are removed, using the sequence number of the alarm they replace;
    * returns whether the unfiltered model held that row.
    */
   private boolean removeNotification(Notification notification) {
      boolean res = false;
      if (notification instanceof AlarmNotification) {
         AlarmNotification an = (AlarmNotification)notification;
         long previd = an.getPreviousSequence();
         res = removeNotification(previd, false);
      }

      return res;
   }

   private synchronized boolean removeNotification(long id, boolean checkCount) {
      boolean res = false;
      // The count is taken before removal, so NORMAL fires when the model was at or above the cap
      // before this removal.
      int count = model.getRowCount();
      int idx = model.getRowIndex("Id", ""+id);
      if (idx > -1) {
         model.removeRow(idx);
         res = true;
      }
      idx = filterModel.getRowIndex("Id", ""+id);
      if (idx > -1) {
         filterModel.removeRow(idx);
      }
      firePropertyChange("ALARMSTATUS", null, null);
      if (checkCount && count >= maxAlarms)
         firePropertyChange("NORMAL", null, new Integer(count));
      return res;
   }

   private void updateNotification(Notification notification) {
      if (notification instanceof AlarmNotification) {
         AlarmNotification an = (AlarmNotification)notification;
         long previd = an.getPreviousSequence();
         // The new notification is added even if its predecessor was not found.
         if (!removeNotification(previd, false)) {
         }
      }
      addNotification(notification);
   }

   public void setMode(int mode) {
      // Entering getting-active mode discards anything held from a previous round.
      if (mode == MODE_GETTING_ACTIVE) {
         // Empty buffer
         holdBuffer.clear();
      }
      else if (mode == MODE_NORMAL && bufferLock != null) {
         synchronized (bufferLock) {
            // Held notifications are queued after those already pending, then the thread is woken
            // to process them.
            buffer.addAll(holdBuffer);
            holdBuffer.clear();
            bufferLock.notify();
         }
      }
      this.mode = mode;
   }

   public synchronized void removeAllAlarms() {
      if (useBuffer) {
         // Holding bufferLock stops new notifications from being queued while both buffers and the
         // current batch are discarded.
         synchronized (bufferLock) {
            holdBuffer.clear();
            buffer.clear();
            // Waits until the buffer thread has stopped iterating its current batch, so no row is
            // added after the models are emptied.
            bufferThread.clear();
            model.removeAll();
            filterModel.removeAll();
         }
      }
      else {
         model.removeAll();
         filterModel.removeAll();
      }
      firePropertyChange("ALARMSTATUS", null, null);
   }

   public int getTotalCount() {
      return model.getRowCount();
   }

   public synchronized int getAckedCount() {
      int ackCnt = 0;
      // Counts only Boolean true values in the Acked column of the unfiltered model; returns 0 if
      // that column does not exist.
      int col = model.getColumnIndex("Acked");
      if (col != -1) {
         int cnt = model.getRowCount();
         for(int i=0; i<cnt; i++) {
            Object o = model.getValueAt(i, col);
            if (o instanceof Boolean) {
               if (((Boolean)o).booleanValue())
                  ackCnt++;
            }
         }
      }

      return ackCnt;
   }

   public int getFilterCount() {
      return filterModel.getRowCount();
   }

   protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
      // Nothing is fired until a listener has been added.
      if (changeSupport == null) {
         return;
      }

      try {
         changeSupport.firePropertyChange(propertyName, oldValue, newValue);
      } catch (Exception ex) {
         // Listener failures are printed and swallowed so the model update that fired the event
         // still completes.
         ex.printStackTrace();
      }
   }

   public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
      if (changeSupport == null) {
         changeSupport = new PropertyChangeSupport(this);
      }
      changeSupport.addPropertyChangeListener(listener);
   }

   public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
      if (changeSupport == null) {
         return;
      }
      changeSupport.removePropertyChangeListener(listener);
   }


   private boolean filterAlarm(Notification notification) {
      boolean addIt = true;
      // With no filter set, every notification passes.
      if (filter != null) {
         if (!filter.match(notification))
            addIt = false;
      }
      if (addIt)
         filterModel.add(notification);
      return addIt;
   }

   public synchronized void filterModel() {
      TimerDebug.start("AlarmFilter");
      // Rebuilds the filtered model in the unfiltered model's row order.
      filterModel.removeAll();
      int cnt = model.getRowCount();
      for (int i=0; i<cnt; i++) {
         Notification notification = (Notification)model.getRow(i);
         filterAlarm(notification);
      }
      TimerDebug.stop("AlarmFilter");
      firePropertyChange("ALARMSTATUS", null, null);
   }

   public void setFilter(NotificationFilter filter) {
      // Setting a null filter makes the filtered model show all rows.
      this.filter = filter;
      filterModel();
   }

   /**
    * Reads the named column as Long, Integer or numeric String and returns the smallest value, or
    * -1 on an empty model. Because -1 also means no value yet, a row with a missing or other-typed
    * value resets the search: Ids 5, 3, 8 give 3.
    */
   public synchronized long findLowestValue(String id) {
      long min = -1;
      int cnt = model.getRowCount();
      for (int i=0; i<cnt; i++) {
         Map alarmData = model.getRow(i);
         Object o = alarmData.get(id);
         long v = -1;
         if (o instanceof Long)
            v = ((Long)o).longValue();
         else if (o instanceof Integer)
            v = ((Integer)o).intValue();
         else if (o instanceof String)
            v = Long.parseLong((String)o);
         if (min == -1 || v < min)
            min = v;
      }

      return min;
   }

   /**
    * Returns the row with the largest Id other than ignore, or null when there is no such row.
    */
   public synchronized Map findWithHighestId(long ignore) {
      long max = -1;
      Map minMap = null;
      int cnt = model.getRowCount();
      for (int i=0; i<cnt; i++) {
         Map alarmData = model.getRow(i);
         Object o = alarmData.get("Id");
         long v = -1;
         if (o instanceof Long)
            v = ((Long)o).longValue();
         else if (o instanceof Integer)
            v = ((Integer)o).intValue();
         else if (o instanceof String)
            v = Long.parseLong((String)o);
         if ((max == -1 || v > max) && v != ignore) {
            max = v;
            minMap = alarmData;
         }
      }

      return minMap;
   }

   public void setMaxAlarms(int max) {
      maxAlarms = max;
   }

   public boolean maxReached() {
      // True at the cap, not only above it, because addNotification trims down to exactly
      // maxAlarms rows.
      return (maxAlarms != -1 && model.getRowCount() >= maxAlarms);
   }

   public NotificationListener getEchoListener() {
      return echoListener;
   }

   public void setEchoListener(NotificationListener listener) {
      this.echoListener = listener;
   }

   /**
    * Keeps the set of alarm instance ids in step with every add, row removal and clear, so
    * containsUniqueId is a set lookup.
    */
   private static class AxxNotificationTableModel extends AxxTableModel {
      private Set uniqueIds = new HashSet();

      public int add(Map row) {
         if (row instanceof AlarmNotification) {
            Object uid = ((AlarmNotification)row).getNotificationInstanceId();
            uniqueIds.add(uid);
         }
         return super.add(row);
      }

      public void removeRow(int row) {
         // A row index of -1 skips the id bookkeeping but is still passed on to the superclass.
         if (row != -1) {
            Map rowData = super.getRow(row);
            if (rowData instanceof AlarmNotification) {
               Object uid = ((AlarmNotification)rowData).getNotificationInstanceId();
               uniqueIds.remove(uid);
            }
         }
         super.removeRow(row);
      }

      public void removeAll() {
         uniqueIds.clear();
         super.removeAll();
      }


      public boolean containsUniqueId(Notification notification) {
         if (notification instanceof AlarmNotification) {
            Object uid = ((AlarmNotification)notification).getNotificationInstanceId();
            // Notifications that are not alarms, or have no instance id, never count as
            // duplicates.
            return (uid!=null && uniqueIds.contains(uid));
         }
         else
            return false;
       }

   }

   private class BufferThread extends Thread {
      /**
       * Set by clear to stop the current batch early; the rest of that batch is dropped.
       */
      private volatile boolean clearing = false;
      /**
       * Tells clear that a batch is in progress; reset under the container's monitor with
       * notifyAll to release a waiting clear.
       */
      private volatile boolean iterating = false;

      public BufferThread() {
         super("ClientNotificationContainer");
      }

      public void clear() {
         clearing = true;
         synchronized (NotificationContainer.this) {
            while(iterating) {
               try {
                  // wait releases the container's monitor, so the buffer thread can finish its
                  // synchronized processing calls and reset the flag.
                  NotificationContainer.this.wait();
               } catch (InterruptedException ex) {}
            }
         }
         clearing = false;
      }

      public void run() {
         List oldBuffer = null;
         List newBuffer = new ArrayList(100);

         while (useBuffer) {
            try {
               synchronized (bufferSleep) {
                  // Sleeps bufferDelay ms between batches; disabling buffering wakes it early.
                  bufferSleep.wait(bufferDelay);
               }
               synchronized (bufferLock) {
                  if (useBuffer) {
                     // Blocks until a notification arrives, setMode moves held ones in, or
                     // buffering is disabled.
                     if (buffer.size() == 0)
                        bufferLock.wait();
                     oldBuffer = buffer;
                     // The swap happens under bufferLock so producers never add to a list that is
                     // being processed.
                     buffer = newBuffer;
                  }
               }
            } catch (Exception ex) {
               ex.printStackTrace();
            }
            if (useBuffer) {
               if (log.isDebugEnabled())
                  log.debug("Processing alarm buffer with "+oldBuffer.size()+" alarms");
               Iterator i = oldBuffer.iterator();
               iterating = true;
               // Each notification is processed outside bufferLock, so new arrivals are not
               // blocked during a batch.
               while (i.hasNext() && !clearing) {
                  Notification n = (Notification)i.next();
                  processNotification(n);
               }
               synchronized (NotificationContainer.this) {
                  iterating = false;
                  NotificationContainer.this.notifyAll();
               }
            }
            // Old buffer now ready
            if (oldBuffer != null) {
               // The processed list is emptied and reused as the next replacement buffer.
               newBuffer = oldBuffer;
               newBuffer.clear();
            }
         }
      }
   }

   public void cleanUp() {
      // Stops the buffer thread and waits for it to end; the delay argument is ignored when
      // disabling.
      setUseBuffer(false, 1000);
      changeSupport = null;
   }


}
