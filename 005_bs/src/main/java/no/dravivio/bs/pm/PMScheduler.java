/*
 * Works out when each performance-collection task runs next and hands it to the inherited timed
 * pool. schedule() sets the task's start and end through the G826 or BW calculation. It then
 * either cancels every task under the task's id, once the start is past the expiration, or files
 * the task in taskMap by id, queues it with invokeLater and passes it to the callback. The public
 * methods synchronize on the scheduler, so taskMap and the rolling 24-hour offset only change
 * under one lock.
 */
package no.dravivio.bs.pm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;

import no.dravivio.bs.pm.monitor.BWTask;
import no.dravivio.bs.pm.monitor.G826Task;
import no.dravivio.common.Logger;
import no.dravivio.common.thread.TimedThreadPool;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;

import org.apache.commons.collections.Closure;

/**
 * This is responsible for scheduling a PMTask. Tasks are scheduled based on
 * parameters such as expiration time, interval, etc.
 */

public class PMScheduler extends TimedThreadPool {
	public static final Logger log = Logger.getLogger();

	private static final int INTERVAL_15_MIN = 1000 * 60 * 15;

	private static final int INTERVAL_24_HOUR = 1000 * 60 * 60 * 24;

	public static final int CURRENT_INTERVAL = 0;

	public static final int NEXT_INTERVAL = 1;

	private Map taskMap = new HashMap();

	private Closure callback = null;

	public PMScheduler(Closure callback) {
		super("PMScheduler", 15);
		this.callback = callback;
	}

	/**
	 * Returns a list of NEs that has an active PM collection task.
	 */

	public synchronized MOIDList getScheduledNEs() {
		Set nes = new HashSet();
		Iterator iter = taskMap.values().iterator();

		while (iter.hasNext()) {
			List taskList = (List) iter.next();
			Iterator iterator = taskList.iterator();

			while (iterator.hasNext()) {
				PMTask task = (PMTask) iterator.next();
				MOID ne = task.getNe();
				nes.add(ne);
			}
		}
		MOIDList l = new MOIDList(nes.size());
		l.addAll(nes);
		return l;
	}

	public synchronized boolean schedule(PMTask task) {
		boolean res = false;

		if (task == null || task.isCanceled()) {
			return res;
		}

		if (task instanceof G826Task) {
			scheduleG826Task((G826Task) task);
		} else if (task instanceof BWTask) {
			scheduleBWTask((BWTask) task);
		} else {
			throw new RuntimeException("Could not schedule task : " + task.toString());
		}

		// Check for task expiration...

		Date startTime = task.getStartTime();
		Date exprTime = task.getExpiration();
		MOID id = task.getId();

		// An expiration of 0 ms means no expiry, and getExpiration() must not return null. A start
		// later than a set expiration cancels all tasks with this id instead of queuing this one,
		// and the method returns false.
		if (exprTime.getTime() != 0 && startTime.compareTo(exprTime) > 0) {
			// Cancel if the task has expired.
			cancel(id);

		} else {

			// Schedule any PMTask
			List taskList = (List) taskMap.get(id);

			if (taskList == null) {
				taskList = new ArrayList(10);
				taskMap.put(id, taskList);
			}

			// contains() uses PMTask.equals, which compares sources, so rescheduling a task adds
			// no second entry to its list.
			if (!taskList.contains(task)) {
				taskList.add(task);
			}

			if (task.getNumScheduled() == 0) {
				log.info("Scheduled : " + task.toString());
			} else {
				log.debug("Scheduled : " + task.toString());
			}

			// The counter is raised only after the time calculation above, which reads it for the
			// BW 500 ms first-run delay and the G826 overrun warning.
			task.incrementNumScheduled();
			invokeLater(task);
			callback.execute(task);

			res = true;
		}

		return res;

	}

	/**
	 * Returns false when the id has no tasks. Otherwise each task is canceled, logged and passed
	 * to the callback, after its list has already left taskMap.
	 */
	public synchronized boolean cancel(MOID id) {

		boolean res = false;
		List taskList = (List) taskMap.remove(id);

		if (taskList != null) {
			Iterator iter = taskList.iterator();
			while (iter.hasNext()) {
				PMTask task = (PMTask) iter.next();
				task.cancel();
				log.info("Canceled : " + task.toString());
				taskMap.remove(id);
				callback.execute(task);
			}
			res = true;
		}

		return res;
	}

	/**
	 * Interval is in seconds. Normally the next start is one interval ahead, less the last work
	 * time. After a failure (state bit 2, set by PMTask.run) it is half an interval ahead, at
	 * least 1000 ms. Example: interval 10, first run, work time 0 gives start = now + 10500 and
	 * end = now + 20000.
	 */
	private void scheduleBWTask(BWTask task) {

		long current = System.currentTimeMillis();
		long startOffset = 0;
		if (task.getNumScheduled() == 0) {
			startOffset = 500;
		}

		long interval = task.getInterval() * 1000L;
		long startInMs = 0;

		if ((task.getState() & 2) != 0) {
			long startInterval = interval / 2;
			if (startInterval == 0) {
				startInterval = 1000;
			}
			startInMs = current + startInterval + startOffset;
		} else {
			long workOffset = task.getWorkTime();
			// A work time outside 0..interval-1 ms, such as the -1 set after a failed run, counts
			// as 0, so the start stays after now plus the offset.
			if (workOffset < 0 || workOffset >= interval) {
				workOffset = 0;
			}
			startInMs = current + interval + startOffset - workOffset;

		}

		// Set to maximum interval - .5sec
		long endInMs = startInMs + interval - 500;

		Date start = new Date(startInMs);
		Date end = new Date(endInMs);

		task.setStartTime(start);
		task.setEndTime(end);

	}

	/* Rolling start offset for 24 hour tasks, in 15 minute steps */
	private int g826_start_offset_24_hour = 1;

	/**
	 * Interval 0 means a 15-minute task and anything else a 24-hour one. Bit 2 on a 15-minute task
	 * steps history forward, wrapping, and uses the next slot. Bit 1 or 4 steps back and uses the
	 * current slot, or the next one when already at history start. Exceptions are logged, not
	 * thrown, so schedule() goes on with whatever times the task already has.
	 */
	private void scheduleG826Task(G826Task g826Task) {

		try {

			// Get state
			int state = g826Task.getState();
			// 0 = current interval, 1 = next interval
			int offset = 0;

			// Get the interval (15 min or 24 hour)
			int interval = g826Task.getInterval();

			if ((state & 2) != 0 && interval == 0) {
				// Step forward in history, wrapping to the start at the end.

				if (g826Task.isAtHistoryEnd()) {
					g826Task.resetToHistoryStart();
				} else {
					g826Task.setNextEntryInHistory();
				}
				offset = 1;

			} else if ((state & 5) != 0) {

				// Warn user if collections over shoot their intervals.
				if ((state & 4) != 0 && g826Task.getNumScheduled() > 1) {
					log
							.warn("PM collection could not be executed within timeframe. The number of NEs with PM collection should be reduced."
									+ "(" + g826Task.toString() + ")");
				}

				// Step back in history unless already at its start.

				if (!g826Task.isAtHistoryStart()) {
					offset = 0;
					g826Task.setPreviousEntryInHistory();
				} else {
					offset = 1;
				}
			}

			// Schedule the task and set the start and end time.

			if (interval == 0) {
				calculate15MinExecution(g826Task, offset);
			} else {
				calculate24HourExecution(g826Task, offset);
			}
		} catch (Exception e) {
			log.error("Could not schedule task " + g826Task.toString(), e);
		}
	}

	/**
	 * Slots are quarter hours in the default time zone, shrunk by 15 s at each edge. Example: now
	 * 10:07:42 with offset 0 gives 10:00:15 to 10:14:45, and offset 1 gives 10:15:15 to 10:29:45.
	 */
	private void calculate15MinExecution(G826Task g826Task, int offset) {
		long current = System.currentTimeMillis();
		if (offset == 1) {
			// ... basically set the timer to the next 15 min slot.

			current += INTERVAL_15_MIN;
		}

		long startTime = get15StartTime(current);
		Date start = new Date(startTime + 15000);
		Date end = new Date(get15EndTime(startTime) + -15000);

		g826Task.setStartTime(start);
		g826Task.setEndTime(end);
	}

	/**
	 * Slots are GMT days that end 15 s before the next midnight. The start is midnight plus the
	 * rolling counter times 15 minutes, so successive calls start between 00:15 and 06:00 GMT.
	 * Example: counter 3 starts at 00:45, and the counter returns to 1 after 24.
	 */
	private void calculate24HourExecution(G826Task g826Task, int offset) {
		long current = System.currentTimeMillis();

		if (offset == 1) {
			// ... basically set the timer to the next day.
			current += INTERVAL_24_HOUR;
		}

		long startTime = get24StartTime(current);
		long offsetStart = startTime + g826_start_offset_24_hour * 15 * 60 * 1000;

		Date start = new Date(offsetStart);
		Date end = new Date(get24EndTime(startTime) + -15000);

		g826Task.setStartTime(start);
		g826Task.setEndTime(end);

		if (g826_start_offset_24_hour >= 24) {
			g826_start_offset_24_hour = 1;
		} else {
			g826_start_offset_24_hour++;
		}
	}

	/**
	 * Gives midnight GMT of the given day. Example: 13:27:05 is cleared to 13:00:00, and
	 * subtracting 13 hours gives 00:00:00.
	 */
	private long get24StartTime(long current) {

		Date date = new Date(current);
		SimpleTimeZone zone = new SimpleTimeZone(0, "GMT");
		Calendar calendar = Calendar.getInstance(zone);
		calendar.setTime(date);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		int currentHour = calendar.get(Calendar.HOUR_OF_DAY);

		long start = calendar.getTimeInMillis() - (currentHour * 60 * 1000 * 60);

		return start;
	}

	private long get24EndTime(long startTime) {
		return startTime + INTERVAL_24_HOUR;
	}

	/**
	 * Rounds down to the quarter hour. Example: 10:07:42 has its seconds cleared to 10:07:00,
	 * minute 7 truncates to 0, and subtracting 7 minutes gives 10:00:00.
	 */
	private long get15StartTime(long current) {

		Date date = new Date(current);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		int currentMinutes = calendar.get(Calendar.MINUTE);

		// Truncate
		int newMinutes = (currentMinutes / 15) * 15;

		long startTime = calendar.getTimeInMillis() - ((currentMinutes - newMinutes) * 60 * 1000);

		return startTime;
	}

	/**
	 * Rounds up past startTime's minute, so a quarter-hour start from get15StartTime gets an end
	 * exactly 15 minutes later; minute 45 becomes 60.
	 */
	private long get15EndTime(long startTime) {

		Date date = new Date(startTime);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int minutes = calendar.get(Calendar.MINUTE);

		// Round up
		int newMinutes = ((minutes + 15) / 15) * 15;

		long endTime = startTime + ((newMinutes - minutes) * 60 * 1000);

		return endTime;
	}

	private static final int G826_START_OFFSET_15_MIN = 15 * 1000;

	private static final int G826_END_OFFSET_15_MIN = -15 * 1000;

	private static final int G826_END_OFFSET_24_HOUR = -15 * 1000;

}
