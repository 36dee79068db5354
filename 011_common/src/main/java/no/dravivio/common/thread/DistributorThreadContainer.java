/*
 * Groups periodic Runnables by type name and spreads them across several DistributorThread
 * workers. Each worker cycles through its own list and starts one task per turn on the type's
 * AxxThreadPool. addDistributorType must come first: for each name it creates one queue and one
 * worker per thread, plus a counter starting at 0, and it schedules every worker. addTask hands
 * tasks round robin to those queues, and each worker drains at most one queued task per turn into
 * its list. removeTask searches only the workers' lists, so it does not find a task that is still
 * waiting in a queue.
 */
package no.dravivio.common.thread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class DistributorThreadContainer {
    /**
     * Upper cap, in milliseconds, on a worker's minimum sleep between turns (see the
     * DistributorThread constructor).
     */
    static long DEFAULT_MIN_SLEEP_TIME = 100;
    static int NUMBER_OF_THREADS = 10;
    /**
     * All three maps are keyed by type name. Index i in a worker list matches index i in the queue
     * list, because both are filled in the same loop.
     */
    HashMap<String, ArrayList<DistributorThread>> distributorMap = new HashMap<String, ArrayList<DistributorThread>>();
    HashMap<String, ArrayList<Queue<Runnable>>> queueListMap = new HashMap<String, ArrayList<Queue<Runnable>>>();
    /**
     * Index of the queue that receives the next task for each name.
     */
    HashMap<String, Integer> queueCounterMap = new HashMap<String, Integer>();
    static DistributorThreadContainer instance;


    public static synchronized DistributorThreadContainer getInstance() {
        if (instance == null) {
            instance = new DistributorThreadContainer();
        }
        return instance;
    }

    /**
     * Precondition: name is registered and threadNumber is below its thread count, or the lookup
     * throws.
     */
    public synchronized DistributorThread getDistributorThread(String name, int threadNumber) {
        ArrayList<DistributorThread> threadList = distributorMap.get(name);
        return threadList.get(threadNumber);
    }

    public synchronized boolean distributorTypeExists(String name) {
        if (distributorMap.get(name) == null) {
            return false;
        }
        return true;
    }

    public synchronized void addDistributorType(DistributorThreadConfig config) {
        addDistributorType(config.getTaskName(), config.getInterval(), config.getMinDelay(), config.getNumberOfThreads());
    }

    /**
     * numThread below 1 is raised to 1. A name that is already registered is left unchanged, so a
     * second call with other settings has no effect. interval and minDelay are used as
     * milliseconds.
     */
    public synchronized void addDistributorType(String name, long interval, long minDelay, int numThread) {
        if (numThread < 1) {
            numThread = 1;
        }
        if (distributorMap.get(name) == null) {
            ArrayList<DistributorThread> distributorThreadList = new ArrayList<DistributorThread>();
            // One pool per type, sized to numThread, runs both the workers' turns and the tasks
            // they start.
            AxxThreadPool axxThreadPool = new AxxThreadPool(name, numThread);
            Object[] queueArray = new Object[numThread];
            ArrayList<Queue<Runnable>> RunnableQueueList = new ArrayList<Queue<Runnable>>(numThread);
            // Create as many threads as numThreads
            for (int i = 0; i < numThread; i++) {
                LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
                queueArray[i] = queue;
                RunnableQueueList.add(queue);
                DistributorThread distThread = new DistributorThread(name, queue, interval, minDelay, axxThreadPool);
                distributorThreadList.add(distThread);
                // Each worker's first turn is scheduled minDelay ms from now, and every later turn
                // is scheduled by the worker itself.
                axxThreadPool.invokeLater(distThread, minDelay);
            }
            queueListMap.put(name, RunnableQueueList);
            distributorMap.put(name, distributorThreadList);
            // Distribution starts at queue 0.
            queueCounterMap.put(name, new Integer(0));
        }
    }

    /**
     * The name must be registered. The counter wraps at the numThreads given here, or at the queue
     * count if that is smaller: with 3 queues and numThreads 2, only queues 0 and 1 get tasks.
     */
    public synchronized boolean addTask(String name, long interval, long minDelay, int numThreads, Runnable task) {
        boolean success = true;
        ArrayList<Queue<Runnable>> queueArray = queueListMap.get(name);

        Integer counterObj = queueCounterMap.get(name);
        int counter = counterObj.intValue();
        if (queueArray != null) {
            queueArray.get(counter).add(task);
        } else {
            success = false;
        }
        counter++;
        if (counter >= numThreads || (queueArray != null && counter >= queueArray.size())) {
            counter = 0;
        }
        counterObj = new Integer(counter);
        queueCounterMap.put(name, counterObj);
        return success;
    }

    /**
     * Puts the task on the queue at the current counter, then advances the counter and wraps it to
     * 0 at the queue count. With 3 queues, successive calls go to queues 0, 1, 2, 0. The name must
     * be registered.
     */
    public synchronized boolean addTask(String name, Runnable task) {

        boolean success = true;
        ArrayList<Queue<Runnable>> queueArray = queueListMap.get(name);
        Integer counterObj = queueCounterMap.get(name);

        if (queueArray != null) {
            Queue<Runnable> queue = queueArray.get(counterObj.intValue());
            queue.add(task);
        } else {
            success = false;
        }

        counterObj = counterObj.intValue() + 1;
        if (counterObj.intValue() >= queueArray.size()) {
            counterObj = 0;
        }
        queueCounterMap.put(name, counterObj);
        return success;
    }

    /**
     * Checks the workers in order and returns at the first removal, so at most one copy is
     * removed. Returns false if the name is unknown or no list held the task.
     */
    public synchronized boolean removeTask(String name, Runnable task) {
        boolean success = false;
        ArrayList<DistributorThread> distThreadList = distributorMap.get(name);
        // Removing it from the List in the DistributorThreads
        if (distThreadList != null) {
            for (int i = 0; i < distThreadList.size(); i++) {
                DistributorThread distThread = distThreadList.get(i);
                success = distThread.remove(task);
                if (success) {
                    return success;
                }
            }
        }
        return success;
    }

    /**
     * This class will collect a list of jobs and run them one by one and sleep between them
     */
    public class DistributorThread implements Runnable {
        String name;
        long interval = 60 * 1000;
        /**
         * Tasks this worker cycles through; position is the index of the next one to start.
         */
        ArrayList<Runnable> runnableList = new ArrayList<Runnable>();
        AxxThreadPool axxThreadPool;
        boolean running = true;
        long minimumSleepTime;
        /**
         * Queue from the Distributor to get new tasks
         */
        Queue<Runnable> taskQueue;
        long sleepTime;
        int position = 0;
        /**
         * UUID of the task this worker started most recently.
         */
        Object id = null;


        public DistributorThread(String name, Queue<Runnable> taskQueue, long interval, AxxThreadPool axxThreadPool) {
            this(name, taskQueue, interval, DEFAULT_MIN_SLEEP_TIME, axxThreadPool);
        }

        /**
         * minimumSleepTime is the smaller of minDelay and DEFAULT_MIN_SLEEP_TIME: minDelay 5000
         * gives 100, and minDelay 20 gives 20.
         */
        public DistributorThread(String name, Queue<Runnable> taskQueue, long interval, long minDelay, AxxThreadPool axxThreadPool) {
            this.name = name;
            this.interval = interval;
            this.axxThreadPool = axxThreadPool;
            this.taskQueue = taskQueue;
            if (minDelay < DEFAULT_MIN_SLEEP_TIME) {
                this.minimumSleepTime = minDelay;
            } else {
                this.minimumSleepTime = DEFAULT_MIN_SLEEP_TIME;
            }
        }

        /**
         * add, remove and run share the worker's monitor, so a list change never interleaves with
         * a turn.
         */
        public synchronized void add(Runnable r) {
            runnableList.add(r);
        }

        public synchronized boolean remove(Runnable r) {
            return runnableList.remove(r);
        }


        /**
         * The current turn still finishes. The worker simply does not reschedule itself
         * afterwards.
         */
        public void stop() {
            running = false;
        }

        /**
         * One turn. The interval is spread over the listed tasks: interval 60000 with 4 tasks
         * gives a 15000 ms sleep, so each task starts about once per interval. With fewer than 2
         * tasks the sleep is the whole interval. The sleep is worked out before a queued task is
         * pulled in, so a new task only counts from the next turn.
         */
        public synchronized void run() {
            if (runnableList.size() < 2) {
                sleepTime = interval;
            } else {
                sleepTime = interval / runnableList.size();
            }
            // check if is less than minimum
            if (sleepTime < minimumSleepTime) {
                sleepTime = minimumSleepTime;
            }

            // At most one queued task is moved per turn, so a burst of additions enters the list
            // one turn at a time.
            if (!taskQueue.isEmpty()) {
                runnableList.add(taskQueue.remove());
            }

            // Wraps to the start after the last task, or after removals have shrunk the list below
            // position.
            if (position >= runnableList.size()) {
                position = 0;
            }

            if (runnableList.size() > 0) {
                Runnable r = runnableList.get(position);
                position++;

                // The task runs as its own pool job, so this turn does not wait for it to finish.
                id = axxThreadPool.invokeLater(r, 0);
            }
            if (running) {
                // The worker reschedules itself, which is what keeps the cycle going.
                axxThreadPool.invokeLater(this, sleepTime);
            }
        }
    }
}
