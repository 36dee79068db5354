/*
 * Keeps a rolling one-week table of in and out event counts for each hour of the day. Callers bump
 * a small synchronized Counter. A thread started by the constructor drains that Counter once a
 * minute into the cell for the current weekday and hour, and clears a cell on entering its hour so
 * last week's slot is reused. getStats renders the table as XML, and the other getters sum,
 * average or scan it. dispose stops the thread after its current sleep.
 */
package no.dravivio.common;

import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Category;

public class CountStatistics {
    private static Category cat =
        Category.getInstance("bs.fm.apc.Statistics");
    /**
     * Milliseconds the monitor sleeps between drains, so counts reach the table up to a minute
     * late.
     */
    private static int UPDATE_INTERVAL = 60000;  // 1 min
    private static int DAYS_IN_TABLE = 7;
    private static int SEGMENTS_IN_DAY = 24;
    /**
     * Last index of statTable: 0 holds in counts, 1 holds out counts.
     */
    private static int IN_DIMENSION = 0;
    private static int OUT_DIMENSION = 1;
    private int hourCounter = 0;
    private int dayCounter = 0;
    private long totalInSinceStart = 0;
    private long totalOutSinceStart = 0;
    /**
     * Indexed as [day 0 = Sunday to 6][hour 0 to 23][IN or OUT].
     */
    private int[][][] statTable;
    private Monitor monitor;
    private Thread updateThread;
    /**
     * Collects increments between monitor passes so callers never write statTable directly.
     */
    private Counter counter = new Counter();
    private String statName;
    /**
     * Shared with the monitor thread, which sets it to the current time on each pass; access is
     * synchronized on it.
     */
    private GregorianCalendar cal = new GregorianCalendar();
    private String[] daysOfWeek = 
        {"SUNDAY","MONDAY","TUESDAY","WEDNESDAY",
         "THURSDAY","FRIDAY","SATURDAY"};

    public CountStatistics(String statName) {
        this.statName = statName;
        statTable = new int[DAYS_IN_TABLE][SEGMENTS_IN_DAY][2];
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 gives the 0 to 6 index that
        // matches daysOfWeek.
        dayCounter = cal.get(GregorianCalendar.DAY_OF_WEEK)-1;
        hourCounter = cal.get(GregorianCalendar.HOUR_OF_DAY);
        monitor = new Monitor();
        updateThread = new Thread(monitor);
        // The thread runs from construction until dispose is called.
        updateThread.start();
    }
    
    public void incrementIn() {
        counter.incIn();
    }
    
    public void incrementOut() {
        counter.incOut();
    }

    public String getStatName() {
        return statName;
    }
    
    public String getStats() {
        StringBuffer sb = new StringBuffer(2000);
        String time;
        // The time shown is the monitor's last pass, not the moment of the call.
        synchronized (cal) {
            time = cal.getTime().toString();
        }
        sb.append("<statistic-module name=\""
                  +getStatName()+
                  "\" time=\""+time+"\">\n");
        // The week totals add up all seven day rows, which is roughly the last seven days, not the
        // count since start.
        sb.append(" <summary week-in=\"" +getTotalIn()+
                  "\" week-out=\""+getTotalOut()+"\" />\n");
        // Days are listed Sunday first, whatever today is.
        for (int i=0;i<DAYS_IN_TABLE;i++) {
            sb.append(" <day name=\""+daysOfWeek[i]+"\" >\n");
            sb.append("  <summary count-in=\""+getTotIn(i)+"\" count-out=\""
                      +getTotOut(i)+"\" avg-in=\""+getAvgIn(i)
                      +"\" avg-out=\""+getAvgOut(i)+"\" />\n");
            // In per hour of this day
            sb.append("  <in>\n");
            for (int j=0;j<SEGMENTS_IN_DAY;j++) {
                sb.append("   <in hour=\""+j+"\" count=\""
                          +statTable[i][j][IN_DIMENSION]+"\" />\n");
            }
            sb.append("  </in>\n");
            // Out per hour of this day
            sb.append("  <out>\n");
            for (int j=0;j<SEGMENTS_IN_DAY;j++) {
                sb.append("   <out hour=\""+j+"\" count=\""
                          +statTable[i][j][OUT_DIMENSION]+"\" />\n");
            }
            sb.append("  </out>\n");
            sb.append(" </day>\n");
        }
        sb.append("</statistic-module>");
        return sb.toString();
    }
    
    public int getAvgIn(int day) {
        return getAvg(day,IN_DIMENSION);
    }
    
    public int getAvgOut(int day) {
        return getAvg(day, OUT_DIMENSION);
    }
    
    private int getAvg(int day, int dimension) {
        try {
            // Averages over all 24 hours, including hours not yet reached; for example 50 counts
            // gives 50/24 = 2 by integer division.
            return getTot(day,dimension)/SEGMENTS_IN_DAY;
        }
        catch (Exception e) {
            return -1;
        }
    }
    
    public int getTotIn(int day) {
        return getTot(day,IN_DIMENSION);
    }
    
    public int getTotOut(int day) {
        return getTot(day, OUT_DIMENSION);
    }
    
    private int getTot(int day,int dimension) {
        int sum = 0;
        try {
            for (int i=0;i<SEGMENTS_IN_DAY;i++) {
                sum += statTable[day][i][dimension];
            }
            return sum;
        }
        catch (Exception e) {
            // Reached only when day is outside 0 to 6; the error is logged and -1 is returned.
            cat.error("",e);
            return -1;
        }
    }
    
    public int getTotalIn() { 
        int sum = 0;
        for (int i=0;i<DAYS_IN_TABLE;i++) {
            sum+=getTotIn(i);
        }
        return sum;
    }
    
    public int getTotalOut() {
        int sum = 0;
        for (int i=0;i<DAYS_IN_TABLE;i++) {
            sum+=getTotOut(i);
        }
        return sum;
    }
    
    public long getTotalInSinceStart() {
        return totalInSinceStart;
    }
    
    public long getTotalOutSinceStart() {
        return totalOutSinceStart;
    }
    
    public int minIn(int day) {
        return minHour(day,IN_DIMENSION);
    }
    
    public int minOut(int day) {
        return minHour(day,OUT_DIMENSION);
    }
    
    private int minHour(int day,int dimension) {
        // Starting at Integer.MAX_VALUE lets any cell replace it, so the result is the smallest
        // hourly count, often 0 for quiet hours.
        int minValue = Integer.MAX_VALUE; // init big
        for (int i=0;i<SEGMENTS_IN_DAY;i++) {
            if (minValue > statTable[day][i][dimension]) {
                minValue = statTable[day][i][dimension];
            }
        }
        return minValue;
    }
    
    public int maxIn(int day) {
        return maxHour(day,IN_DIMENSION);
    }
    
    public int maxOut(int day) {
        return maxHour(day,OUT_DIMENSION);
    }
    
    private int maxHour(int day, int dimension) {
        // Starting at 0 means a day whose cells are all zero returns 0.
        int maxValue = 0; // init small
        for (int i=0;i<SEGMENTS_IN_DAY;i++) {
            if (maxValue < statTable[day][i][dimension]) {
                maxValue = statTable[day][i][dimension];
            }
        }
        return maxValue;
    }
    
    public void dispose() {
        monitor.stop();
    }
    
    public String toString() {
        return getStats();
    }

    private class Monitor implements Runnable {
        /**
         * Volatile so that a stop() from another thread is seen by the loop.
         */
        volatile boolean go = true;
        /**
         * Created along with the Monitor and reused on every pass.
         */
        Date date = new Date();
        int oldHourCounter;

        public void run() {
            // Before the first pass, cal is set to the time the Monitor was created.
            synchronized (cal) {
                cal.setTime(date);
            }
            int pendIn = 0;
            int pendOut = 0;
            while (go) {
                synchronized(counter) {
                    pendIn = counter.getIn();
                    // Pending counts are read and reset while the counter lock is held, so no
                    // increment is lost in between. They are added to the cell for the day and
                    // hour computed on the previous pass.
                    if (pendIn > 0) {
                        totalInSinceStart += pendIn; 
                        statTable[dayCounter][hourCounter][IN_DIMENSION]
                            += counter.resetIn();
                    }
                    pendOut = counter.getOut();
                    if (pendOut > 0) {
                        totalOutSinceStart += pendOut;
                        statTable[dayCounter][hourCounter][OUT_DIMENSION]
                            += counter.resetOut();
                    }
                }
                
                // Re-init internal daycounter values
                date.setTime(System.currentTimeMillis());
                synchronized (cal) {
                    cal.setTime(date);
                    oldHourCounter = hourCounter;
                    // Recomputed only after draining, so counts gathered before an hour boundary
                    // are credited to the old hour.
                    dayCounter = cal.get(GregorianCalendar.DAY_OF_WEEK)-1;
                    hourCounter = cal.get(GregorianCalendar.HOUR_OF_DAY);
                }
                // On entering a new hour the cell is cleared, because it still holds the count
                // from the same weekday and hour one week earlier.
                if (oldHourCounter != hourCounter) {
                    statTable[dayCounter][hourCounter][IN_DIMENSION] = 0;
                    statTable[dayCounter][hourCounter][OUT_DIMENSION] = 0;
                }
                
                try {
                    // stop takes effect only when this sleep ends, up to a minute later.
                    Thread.sleep(UPDATE_INTERVAL);
                }
                catch (InterruptedException ie) {
                    cat.error("Thread interrupted in StatMonitor",ie);
                }
            }
        }

        public void stop() {
            go = false;
        }
    }

    /**
     * incIn and incOut lock this object, the same lock the monitor holds while draining. The
     * unsynchronized getters and resets are correct only under that lock.
     */
    private class Counter {
        private int in = 0;
        private int out = 0;

        public synchronized void incIn() { in++; }
        public synchronized void incOut() { out++; }
        public int getIn() { return in; }
        public int getOut() { return out; }
        /**
         * Returns the count and zeroes it; the caller must hold the Counter lock or increments
         * made in between are lost.
         */
        public int resetIn() { 
            int val = in;
            in = 0; 
            return val;
        }
        public int resetOut() { 
            int val = out;
            out = 0; 
            return val;
        }
    }
}
