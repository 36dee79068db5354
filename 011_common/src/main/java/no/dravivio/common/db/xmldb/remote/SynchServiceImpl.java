/*
 * Keeps chains of prioritized collections in step by pairing each collection with the next one in
 * its datasource's list. Each pair is walked recursively through child collections. Resources
 * found on one side only are copied across. An upward copy is skipped or turned into a delete of
 * the local copy when the journal of the current collection shows the resource came from, or was
 * already written to, the next collection. Resources present on both sides are compared by
 * modification time and then by digest. init must run before startup; startup launches a
 * background thread that repeats ensureUpToDate until shutdown.
 */
package no.dravivio.common.db.xmldb.remote;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import no.dravivio.common.Logger;
import no.dravivio.common.StringUtil;
import no.dravivio.common.db.Datasource;
import no.dravivio.common.db.IXmlPersistency;
import no.dravivio.common.db.InitializeException;
import no.dravivio.common.db.PrioritizedCollection;
import no.dravivio.common.db.Storage;
import no.dravivio.common.db.support.DigestProvider;
import no.dravivio.common.db.support.ModificationProvider;

import org.apache.commons.collections.FastArrayList;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.CollectionManagementService;

/**
 * The <code>SynchServiceImpl</code> is used to keep a remote and
 * a local storage consistent after the collection to remote has
 * been established.
 *
 * The algorithm works by checking on interval if the two stores
 * are in sync. If not one side update is carried out and the
 * corresponding modification time is changed.
 * Every resource update should change the modification time for
 * it, i.e. that is where the comparison gets done.
 *
 * The synch interval is dictated by the interval given in the
 * configuration, where the default is 5 seconds.
 */
public class SynchServiceImpl implements ISynchService {
    /**
     * Datasource ids parsed from the comma-separated configuration value; while null,
     * ensureUpToDate does nothing and returns 0.
     */
    private String[] ids = null;
    private Logger   log;
    
    public final static long DEFAULT_INTERVAL = 5 * 1000;
    /**
     * Default for minimumDiff: a time-based copy happens only when the two modification times
     * differ by strictly more than this many milliseconds.
     */
    public final static long MINIMUM_TIME_DIFF = 10 * 1000;

    private long minimumDiff = MINIMUM_TIME_DIFF;
    private PeriodicSynch runner;

    /**
     * Background loop driven by startup; it polls every 500 ms and runs a sync pass once more than
     * sleep ms have passed since the last one ended.
     */
    private class PeriodicSynch implements Runnable {

        long sleep;
        long last = -1;
        volatile boolean die = false;

        public PeriodicSynch(long interval) {
            this.sleep = interval;
        }

        /**
         * Because last starts at -1, the first pass runs at once. The loop ends after a pass that
         * listed no collections, after a single pass when runOnceOnly is set, or after terminate.
         */
        public void run() {
            while (!die) {
                if (((last + sleep) <
                     (System.currentTimeMillis()))) {
                    int count = ensureUpToDate();
                    last = System.currentTimeMillis();
                    if ((0==count) || runOnceOnly) {
                        die = true;
                    }
                }
                try {
                    Thread.sleep(500);
                }
                catch(InterruptedException e) {}
            }
        }

        public void terminate() {
            die = true;
        }
    }

    /**
     * Volatile because isReady can be called from other threads; startup sets it, and a storage
     * initialization failure inside a pass clears it.
     */
    private volatile boolean ready = false;

    private boolean runOnceOnly;

    private static final String COLLECTION_DESCRIPTION_SERVER =
        "Server";

    private static final String COLLECTION_DESCRIPTION_CLIENT =
        "Client";

    private static final String COLLECTION_DESCRIPTION_RDBMS =
        "Database";
    
    public SynchServiceImpl() {
        this.log = Logger.getLogger();
    }

    /**
     * Manually checks if the content between the different
     * storages are out of sync, and if this is the case
     * loads the resources into the most up to date collection.
     *
     * @return int the number of collections synched
     */
    public synchronized int ensureUpToDate() {
        int rc = 0;
        // The returned count is the number of collections listed for all datasources, not the
        // number that changed. The method is synchronized, so a manual call and the background
        // pass never overlap.
        if (null == ids) {
            return rc;
        }
        try {
            IXmlPersistency pers = Storage.getInstance();
            for (int i = 0; i < ids.length; i++) {
                String id = ids[i];
                // An XMLDBException for one datasource is logged, and the loop continues with the
                // next id.
                try {
                    Datasource ds = pers.getDatasource(id);
                    List list = ds.getCollectionsForStorage(id);
                    rc += list.size();
                    synchList(list);
                }
                catch(XMLDBException e) {
                    Logger.getLogger().error(
                            "Exception occurred: (" + e.errorCode + ")" +
                            e.getMessage(),
                            e);
                }
            }
        }
        catch(InitializeException ie) {
            Logger.getLogger().error(
                        "Cannot keep resources up to date - No Storage!",
                        ie);
            this.ready = false;
        }
        return rc;
    }

    private void synchUnion(SynchJournal journal,
                            Collection curCol, Collection nxtCol,
                            Set union)
            throws XMLDBException {
        Iterator it = union.iterator();
        while (it.hasNext()) {
            String resId = (String)it.next();
            // A collection that is not a ModificationProvider reports -1, so it always looks older
            // than one that reports a real time.
            long curTime = -1;
            if (curCol instanceof ModificationProvider) {
                curTime = ((ModificationProvider)curCol).
                        getResourceModification(resId);
            }
            long nxtTime = -1;
            if (nxtCol instanceof ModificationProvider) {
                nxtTime = ((ModificationProvider)nxtCol).
                        getResourceModification(resId);
            }

            // With the default 10000 ms, a next time of 30000 and a current time of 15000 copy
            // next to current. A gap of 5000 copies nothing. When the current side is newer and
            // the current collection holds no journal, next is copied down regardless of the gap.
            if (nxtTime != curTime) {
                if (nxtTime > curTime) {
                    // This resource is newer in the next collection,
                    // nxtCol is master
                    long diff = (nxtTime - curTime);
                    if (diff > minimumDiff) {
                        transferSingle(journal, nxtCol, curCol, resId);
                        if (curCol instanceof ModificationProvider) {
                            ((ModificationProvider)curCol).
                                    setResourceModification(resId, nxtTime);
                        }
                    }
                }
                else {
                    // This resource is newer in the current collection
                    // Must check if this is a change that has to be propagated
                    if (journal.getPreviouslySynched(curCol)) {
                        // Previously synched with the master
                        // Do a master (i.e. curCol) update on the nextCol
                        long diff = (curTime - nxtTime);
                        // Only a current collection that already holds a journal may push its
                        // newer copy upward, and only past the minimum gap.
                        if (diff > minimumDiff) {
                            transferSingle(journal, curCol, nxtCol, resId);
                            if (nxtCol instanceof ModificationProvider) {
                                ((ModificationProvider)nxtCol).
                                    setResourceModification(resId, curTime);
                            }
                        }
                    }
                    else {
                        // Not prev. synched!
                        // Should be created in the current
                        transferSingle(journal, nxtCol, curCol, resId);
                        if (curCol instanceof ModificationProvider) {
                            ((ModificationProvider)curCol).
                                    setResourceModification(resId, nxtTime);
                        }
                    }
                }
            }
            else {
                // Empty arrays stand in when a side gives no digest, so two such collections
                // compare equal and nothing is copied.
                byte[] curDigest = new byte[0];
                if (curCol instanceof DigestProvider) {
                    curDigest =
                        ((DigestProvider)curCol).getDigest(resId);
                }
                byte[] nxtDigest = new byte[0];
                if (nxtCol instanceof DigestProvider) {
                    nxtDigest =
                        ((DigestProvider)nxtCol).getDigest(resId);
                }

                if (!Arrays.equals(curDigest, nxtDigest)) {
                    // With equal times but different content, the next collection's copy wins.
                    transferSingle(journal, nxtCol, curCol, resId);
                }
            }
        }
    }

    private void synchCollections(Collection curCol,
                                  Collection nxtCol)
            throws XMLDBException {
        // The journal always belongs to the current, lower-index collection, which defines what
        // directionUp treats as upward.
        SynchJournal journal = new SynchJournal(curCol);
        if (null != curCol &&
            null != nxtCol) {
            String[] curResIds = curCol.listResources();
            String[] nxtResIds = nxtCol.listResources();
            // Find resources that are in Q and not in Q+1
            FastArrayList pushUp = new FastArrayList();
            FastArrayList pullDown = new FastArrayList();
            // StringUtil.diffStringArrays fills pushUp with names copied current to next and
            // pullDown with names copied next to current; the returned set goes to synchUnion.
            Set union = StringUtil.diffStringArrays(
                                        curResIds,
                                        nxtResIds,
                                        pullDown, pushUp);
            transfer(journal, curCol, nxtCol, pushUp);
            transfer(journal, nxtCol, curCol, pullDown);

            synchUnion(journal, curCol, nxtCol, union);
            // Closed before recursing, so each child pair loads and stores its own journal in the
            // child collection.
            journal.close();
            String[] curChildren = curCol.listChildCollections();
            String[] nxtChildren = nxtCol.listChildCollections();
            FastArrayList createCur = new FastArrayList();
            FastArrayList createNxt = new FastArrayList();
            union = StringUtil.diffStringArrays(curChildren,
                                                nxtChildren,
                                                createCur, createNxt);
            ensureChildrenExist(curCol, createCur);
            ensureChildrenExist(nxtCol, createNxt);

            // The children are listed again so that collections created just above are included in
            // the recursion.
            curChildren = curCol.listChildCollections();
            nxtChildren = nxtCol.listChildCollections();

            // Recursion follows the current side's child names and fetches the same name from the
            // next side.
            for (int i = 0; i < curChildren.length; i++) {
                Collection curChild = curCol.getChildCollection(curChildren[i]);
                Collection nxtChild = nxtCol.getChildCollection(curChildren[i]);
                synchCollections(curChild, nxtChild);
            }
        }
    }

    /**
     * Creates each missing child in the given collection; when the collection offers no management
     * service, that name is only logged and skipped.
     */
    private void ensureChildrenExist(Collection curCol,
                                     FastArrayList createCur)
            throws XMLDBException {
        Iterator it = createCur.iterator();
        while (it.hasNext()) {
            String name = (String)it.next();
            CollectionManagementService svc =
                (CollectionManagementService)
                    curCol.getService(
                        "CollectionManagementService", "1.0");
            if (null != svc) {
                svc.createCollection(name);
            }
            else {
                log.warn(
                    "No CollectionManagementService " +
                    "associated with " + curCol);
            }
        }
    }

    /**
     * Compares every step (i.e. step + 1) in the given
     * list of storages for equivalence
     *
     * @param list
     * @throws XMLDBException
     */
    private void synchList(List list)
            throws XMLDBException {
        // Fewer than two collections leave nothing to compare. With three, the pairs are (0,1) and
        // then (1,2), in list order.
        if (1 < list.size()) {
            PrioritizedCollection[] pcs =
                new PrioritizedCollection[list.size()];
            list.toArray(pcs);
            for (int i = 0; i < pcs.length - 1; i++) {
                PrioritizedCollection curCol = pcs[i];
                PrioritizedCollection nxtCol = pcs[i+1];

                synchCollections(curCol.getCollection(),
                                 nxtCol.getCollection());
            }
        }
    }

    private void transferSingle(SynchJournal journal,
                                Collection from, Collection to,
                                String resId) {
        // The direction is taken before copying, because the journal update below depends on it.
        boolean isUpstream = journal.directionUp(to);
        String fromDesc = this.getTargetDescription(from);
        String toDesc = this.getTargetDescription(to);
        this.log.info(
            "Transferring resource '" + resId + "' " +
             fromDesc + " -> " + toDesc + "\n " +
             "from '" + from + "'\n" +
             "to '" + to + "'");
        try {
            Resource src = from.getResource(resId);
            Resource dest = to.getResource(resId);
            // A missing destination is created with the source's resource type before the content
            // is copied.
            if (null == dest) {
                dest = to.createResource(resId,
                                         src.getResourceType());
            }
            dest.setContent(src.getContent());
            to.storeResource(dest);
            // Copying the source's modification time makes both sides report equal times, so the
            // next pass compares digests instead of copying again.
            if (from instanceof ModificationProvider &&
                to instanceof ModificationProvider) {
                long mod =
                    ((ModificationProvider)from).getResourceModification(resId);
                ((ModificationProvider)to).setResourceModification(resId, mod);
            }
            // Keep track for the rest of the world
            if (isUpstream) {
                // An upward copy with no recorded origin is logged as discovered. One with an
                // origin is logged as a writeback. A downward copy is logged as mirrored.
                String origin = journal.getOrigin(resId);
                if (null == origin) {
                    // No origin recorded, i.e. the resource was not
                    // mirrored, so this is a discovered addition
                    journal.setDiscovered(resId);
                }
                else {
                    // Ok, this has come from the remote storage but
                    // was changed locally - write changes back
                    journal.addWriteback(resId);
                }
            }
            else {
                journal.setStored(resId);
            }
        }
        catch(XMLDBException e) {
            this.log.error("Exception occurred when transferring resource '" +
                           resId + "' from '" +
                           from + "' to '" + to + "'",
                           e);
        }
    }

    /**
     * Used only to label the transfer log message.
     */
    private String getTargetDescription(Collection c) {
        String rc = null;
        if (c instanceof no.dravivio.common.db.xmldb.remote.CollectionImpl) {
            rc = COLLECTION_DESCRIPTION_SERVER;
        }
        else if (c instanceof no.dravivio.common.db.xmldb.remote.ChildCollectionImpl) {
            rc = COLLECTION_DESCRIPTION_SERVER;
        }
        else if (c instanceof no.dravivio.common.db.xmldb.local.CollectionImpl) {
            rc = COLLECTION_DESCRIPTION_CLIENT;
        }
        else if (c instanceof no.dravivio.common.db.xmldb.rdbms.CollectionImpl) {
            rc = COLLECTION_DESCRIPTION_RDBMS;
        }
        else {
             rc = "<unknown? [" + c.getClass().getName() + "]>";
        }
        return rc;
    }

    /**
     * Copies each listed resource that exists only in from. An upward copy happens only when the
     * journal shows no writeback is missing.
     */
    private void transfer(SynchJournal journal, Collection from,
                          Collection to,
                          FastArrayList resourceIds) {
        boolean isUpstream = journal.directionUp(to);
        if (!resourceIds.isEmpty()) {
            Iterator it = resourceIds.iterator();
            while (it.hasNext()) {
                String resId = (String)it.next();
                boolean doTransfer = true;
                // A resource that is new locally has no records, so determineWritebackMissing is
                // true and it is pushed up.
                if (isUpstream) {
                    doTransfer =
                        journal.determineWritebackMissing(resId);
                }
                if (doTransfer) {
                    transferSingle(journal, from, to, resId);
                }
                else {
                    // No transfer, but might be deleted while wb
                    // was called -> mirror delete to 'from'
                    long resModTime = 0;
                    try {
                        if (from instanceof ModificationProvider) {
                            resModTime = ((ModificationProvider)from).
                                           getResourceModification(resId);
                        }
                        // A resource that was mirrored down or already written back, but is now
                        // absent upstream, is deleted from the local collection, and its journal
                        // records are cleared.
                        if (journal.determineDelete(resId, resModTime)) {
                            this.log.info(
                                "Mirroring delete of resource '" + resId + "'");
                            Resource res = from.getResource(resId);
                            from.removeResource(res);
                            journal.remove(resId);
                        }
                    }
                    catch(XMLDBException e) {
                        this.log.error("Exception occurred when mirroring delete of resource '" +
                                       resId + "' in '" + from + "'",
                                       e);
                    }
                }
            }
        }
    }

    /**
     * Without the datasources property, ids and runner stay null, so startup starts no thread and
     * sync passes do nothing.
     */
    public void init(Properties properties) {
        String val =
            properties.getProperty(
                "ResourceSynchService.datasources");
        if (null != val) {
            StringTokenizer st = new StringTokenizer(val, ",");
            this.ids = new String[st.countTokens()];
            int i = 0;
            while (st.hasMoreTokens()) {
                this.ids[i] = st.nextToken();
                ++i;
            }
            String s = properties.getProperty(
                            "ResourceSynchService.minTimeDiff");
            if (null != s) {
                try {
                    // An unparsable value is logged, and the 10000 ms default stays in effect.
                    this.minimumDiff = Long.parseLong(s);
                }
                catch(NumberFormatException e) {
                    this.log.error("Exception occurred when reading " +
                            "ResourceSynchService.minTimeDiff", e);
                }
            }
            s = properties.getProperty("ResourceSynchService.interval");
            long tmp = DEFAULT_INTERVAL;
            if (null != s) {
                try {
                    // An unparsable interval is logged, and the 5000 ms default is used.
                    tmp = Long.parseLong(s);
                }
                catch(NumberFormatException e) {
                    this.log.error("Exception occurred when reading " +
                                   "ResourceSynchService.interval", e);
                }
            }
            
            s = properties.getProperty("ResourceSynchService.runOnce",
                                       "false");
            // Matched case-insensitively, so "TRUE" also selects a single pass.
            this.runOnceOnly = "true".equals(s.toLowerCase()) ? true : false;
            this.runner = new PeriodicSynch(tmp);
        }
    }

    /**
     * The daemon thread at minimum priority does not keep the JVM alive. ready is set even when no
     * runner exists.
     */
    public void startup() {
        if (null != this.runner) {
            Thread thr = new Thread(this.runner, "ResourceSynch-Runner");
            thr.setDaemon(true);
            thr.setPriority(Thread.MIN_PRIORITY);
            thr.start();
        }
        ready = true;
    }

    /**
     * Only sets the stop flag: a pass already running finishes first, the loop then exits within
     * one 500 ms sleep, and ready stays true.
     */
    public void shutdown() {
        if (null != this.runner) {
            this.runner.terminate();
        }
    }

    public boolean isReady() {
        return ready;
    }
}
