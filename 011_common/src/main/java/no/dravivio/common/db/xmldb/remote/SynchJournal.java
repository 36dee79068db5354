/*
 * Keeps a per-collection journal of sync events for each resource id and stores it as a binary
 * resource named by RESOURCE_NAME inside that collection. The constructor loads the stored journal
 * into an in-memory table. Callers then record events and query each resource's origin and
 * writeback history. close() writes the table back as "id:time:op" lines. Access to each
 * resource's record map goes through getMap, which creates the map on first use; callers lock the
 * map, so one journal can be used from several threads until it is closed.
 */
package no.dravivio.common.db.xmldb.remote;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import no.dravivio.common.db.Storage;

import org.apache.commons.collections.FastArrayList;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.XMLDBException;

/**
 * The <code>SynchJournal</code> keeps track of when synchronization
 * was performed, if the resource originates from the remote
 * database (mirrored) or the client.
 */
public class SynchJournal {
    /**
     * Name of the journal resource in each collection; getPreviouslySynched treats its presence in
     * a collection as proof of an earlier sync.
     */
    public static final String RESOURCE_NAME =
            ".synch_journal";

    /**
     * Operation tags stored as the third field of each journal line; MIRRORED and DISCOVERED
     * record a resource's origin, and WRITEBACK records each push of a local change.
     */
    public static final String OPERATION_MIRRORED =
            "mirrored";

    public static final String OPERATION_DISCOVERED =
            "discovered";

    public static final String OPERATION_WRITEBACK =
            "writeback";

    public static final String OPERATION_UPDATED =
            "updated";

    /**
     * One journal record; toString produces exactly the "id:time:op" line that read() splits on
     * the first two colons.
     */
    private class Entry {
        private String       id;
        private long         time;
        private String       op;

        public Entry(String id, long time, String operation) {
            this.id = id;
            this.time = time;
            this.op = operation;
        }

        public String getId() {
            return this.id;
        }

        public long getTime() {
            return this.time;
        }

        public String getOperation() {
            return this.op;
        }

        public String toString() {
            return this.id + ":" + this.time +
                    ":" + this.op;
        }
    }

    /**
     * Limits the "no journal found" debug message to one per journal instance.
     */
    private boolean reported = false;

    /**
     * Set when the existing journal could not be loaded, so that close() does not replace it.
     */
    private boolean loadFailed = false;

    private Collection col;
    /**
     * Maps a resource id to a TreeMap keyed by Long millisecond time, so records iterate oldest
     * first and two records for one id at the same millisecond overwrite each other.
     */
    private Hashtable entries;
    private static final String ENCODING = "ISO-8859-1";

    /**
     * Loads any existing journal. An XMLDBException from the lookup is logged and the journal
     * starts empty; close() then leaves the stored journal as it was.
     */
    public SynchJournal(Collection subject) {
        this.col = subject;
        this.entries = new Hashtable();
        try {
            // Only an XMLDBException from the resource lookup reaches the catch; parse errors are
            // logged inside read and leave loadFailed false, so close still rewrites the journal
            // from whatever lines were parsed.
            read(this.col);
        }
        catch(XMLDBException e) {
            this.loadFailed = true;
            Storage.fwCat.error(
                    "Failed to load " + RESOURCE_NAME, e);
        }
    }

    /**
     * Looks in the given collection rather than in this journal's entries, so it reflects what is
     * stored there; a lookup failure is reported as not synched.
     */
    public boolean getPreviouslySynched(Collection col) {
        boolean rc = false;
        Resource r = null;
        try {
            r = col.getResource(SynchJournal.RESOURCE_NAME);
        }
        catch(XMLDBException e) {}
        if (null != r) {
            rc = true;
        }
        return rc;
    }

    private void read(Collection c)
            throws XMLDBException {
        Resource r = c.getResource(SynchJournal.RESOURCE_NAME);
        if (null != r) {
            try {
                String file = new String(
                                    (byte[])r.getContent(), ENCODING);
                StringReader sr = new StringReader(file);
                BufferedReader br = new BufferedReader(sr);
                String line = br.readLine();
                while (null != line) {
                    // For the line "doc1:1200:mirrored", first is 4 and second is 9, giving id
                    // "doc1", time 1200 and operation "mirrored". A line without two colons
                    // throws, and the catch below ends reading but keeps the records already
                    // added.
                    int first = line.indexOf(':');
                    String res = line.substring(0, first);
                    int second = line.indexOf(':', first + 1);
                    String when = line.substring(first + 1, second);
                    String op = line.substring(second + 1);
                    long lwhen = Long.parseLong(when);

                    Entry en = new Entry(res, lwhen, op);
                    Map map = this.getMap(res);
                    synchronized (map) {
                        map.put(new Long(lwhen), en);
                    }

                    line = br.readLine();
                }
            }
            catch(Exception e){
                Storage.fwCat.error(
                        "Exception occurred", e);
            }
        }
        else {
            if (!this.reported) {
                this.reported = true;
                if (Storage.fwCat.isDebugEnabled()) {
                    Storage.fwCat.debug(
                            "No " + RESOURCE_NAME +
                            " found in " +
                            c.getName());
                }
            }
        }
    }

    /**
     * Compares by identity: this journal belongs to col, so a transfer into any other collection
     * instance counts as upward.
     */
    public boolean directionUp(Collection check) {
        return !(this.col == check);
    }

    public boolean directionDown(Collection check) {
        return (this.col == check);
    }

    /**
     * Must be the last call: the entry table is set to null afterwards, so later recording or
     * query methods fail with a NullPointerException.
     */
    public void close() {
        try {
            if (!this.loadFailed) {
                write(this.col, this.entries);
            }
        }
        catch(XMLDBException e) {
            Storage.writeCat.error(
                    "Failed to store " + RESOURCE_NAME, e);
        }
        this.col = null;
        this.entries = null;
    }

    private void write(Collection c, Map data)
            throws XMLDBException {
        // Ids whose maps are empty add no lines. If every map is empty an existing journal
        // resource is replaced by an empty one; without one, nothing is stored.
        FastArrayList listOStrings = new FastArrayList();
        Iterator dataIt = data.keySet().iterator();
        while (dataIt.hasNext()) {
            // Each key already has a map, so getMap only returns it here; lines for one id come
            // out oldest first, while the order of ids follows the Hashtable.
            Map map = getMap((String)dataIt.next());
            synchronized (map) {
                Iterator enIt = map.keySet().iterator();
                while (enIt.hasNext()) {
                    Entry en = (Entry)map.get(enIt.next());
                    listOStrings.add(en.toString());
                }
            }
        }

        if (!listOStrings.isEmpty() || null != c.getResource(RESOURCE_NAME)) {
            StringBuffer sb = new StringBuffer();
            Iterator it = listOStrings.iterator();
            while (it.hasNext()) {
                String s = (String)it.next();
                sb.append(s);
                // Lines are joined with a single newline and no trailing one, matching the
                // readLine loop in read().
                if (it.hasNext()) {
                    sb.append("\n");
                }
            }
            Resource res = c.createResource(
                                RESOURCE_NAME,
                               "BinaryResource");
            res.setContent(sb.toString().getBytes(
                                java.nio.charset.Charset.forName(ENCODING)));
            c.storeResource(res);
        }
    }

    /**
     * Drops any earlier mirrored or discovered records but keeps writebacks, then adds one
     * mirrored record at the current time, so getOrigin returns OPERATION_MIRRORED afterwards.
     */
    public void setStored(String resId) {
        Map map = getMap(resId);
        synchronized (map) {
            long lwhen = System.currentTimeMillis();
            Entry en = new Entry(resId,
                                 lwhen,
                                 OPERATION_MIRRORED);
            removeMirrorsAndDiscovers(map);

            map.put(new Long(lwhen), en);
        }
    }

    /**
     * Synchronized on the journal so that two threads asking for a new id cannot create two maps;
     * the callers then lock the returned map for their own reads and writes.
     */
    private synchronized Map getMap(String resId) {
        Map map = (Map)this.entries.get(resId);
        if (null == map) {
            map = new TreeMap();
            this.entries.put(resId, map);
        }
        return map;
    }

    /**
     * Both records use the same time key, and removeMirrorsAndDiscovers deletes the discovered
     * record just added. The net result is a single writeback record at the current time with no
     * origin record, so getOrigin returns null and getLastWriteback returns that time.
     */
    public void setDiscovered(String resId) {
        Map map = getMap(resId);
        synchronized (map) {
            long lwhen = System.currentTimeMillis();
            Entry en = new Entry(resId,
                                 lwhen,
                                 OPERATION_DISCOVERED);

            map.put(new Long(lwhen), en);

            en = new Entry(resId,
                           lwhen,
                           OPERATION_WRITEBACK);

            removeMirrorsAndDiscovers(map);

            map.put(new Long(lwhen), en);
        }
    }

    /**
     * Keys are collected first and removed afterwards because removing through the map while
     * iterating its keySet would throw ConcurrentModificationException; callers already hold the
     * map's lock.
     */
    private void removeMirrorsAndDiscovers(Map map) {
        Iterator it = map.keySet().iterator();
        ArrayList removes = new ArrayList();
        while (it.hasNext()) {
            Object key = it.next();
            Entry en = (Entry)map.get(key);
            if (en.getOperation().equals(OPERATION_MIRRORED) ||
                en.getOperation().equals(OPERATION_DISCOVERED)) {
                removes.add(key);
            }
        }

        if (!removes.isEmpty()) {
            it = removes.iterator();
            while (it.hasNext()) {
                Object key = it.next();
                map.remove(key);
            }
        }
    }

    /**
     * Example: with no records the origin is null and the last writeback is -1, so the result is
     * true. With a mirrored origin it is false. With no origin but one writeback it is false.
     */
    public boolean determineWritebackMissing(String resId) {
        boolean rc = true;
        rc = !OPERATION_MIRRORED.equals(this.getOrigin(resId));
        if (rc) {
            rc = -1 == this.getLastWriteback(resId);
        }
        return rc;
    }

    /**
     * Scans every record for the largest writeback time and returns -1 when there is none.
     */
    public long getLastWriteback(String resId) {
        long rc = -1;
        Map map = getMap(resId);
        synchronized (map) {
            Iterator it = map.keySet().iterator();
            while (it.hasNext()) {
                Entry en = (Entry)map.get(it.next());
                if (OPERATION_WRITEBACK.equals(en.getOperation())) {
                    long l = en.getTime();
                    if (l > rc) {
                        rc = l;
                    }
                }
            }
        }
        return rc;
    }

    /**
     * Returns the operation of the oldest mirrored or discovered record, or null when the id has
     * neither.
     */
    public String getOrigin(String resId) {
        String rc = null;
        Map map = getMap(resId);
        synchronized (map) {
            if (!map.isEmpty()) {
                Iterator it = map.keySet().iterator();
                while (it.hasNext() && (null==rc)) {
                    Entry en = (Entry)map.get(it.next());
                    if (en.getOperation().equals(OPERATION_MIRRORED) ||
                        en.getOperation().equals(OPERATION_DISCOVERED)) {
                        rc = en.getOperation();
                    }
                }
            }
        }
        return rc;
    }

    /**
     * Adds a writeback record without touching the origin records, so a mirrored resource stays
     * mirrored.
     */
    public void addWriteback(String resId) {
        Map map = getMap(resId);
        synchronized (map) {
            long lwhere = System.currentTimeMillis();
            Entry en = new Entry(resId,
                                 lwhere,
                                 OPERATION_WRITEBACK);
            map.put(new Long(lwhere), en);
        }
    }

    /**
     * The loop stops at the first mirrored record, so this is the earliest mirror time, or -1 when
     * there is none.
     */
    public long getMirrorTime(String resId) {
        long rc = -1;
        Map map = getMap(resId);
        synchronized (map) {
            if (!map.isEmpty()) {
                Iterator it = map.keySet().iterator();
                while (it.hasNext() && (0 > rc)) {
                    Entry en = (Entry)map.get(it.next());
                    if (en.getOperation().equals(OPERATION_MIRRORED)) {
                        rc = en.getTime();
                    }
                }
            }
        }
        return rc;
    }

    /**
     * Empties the id's map but leaves it in the table; an empty map adds no lines when the journal
     * is written.
     */
    public void remove(String resId) {
        Map map = getMap(resId);
        synchronized (map) {
            map.clear();
        }
    }

    /**
     * True when the resource was mirrored down, or when at least one writeback was recorded for
     * it.
     */
    public boolean determineDelete(String resId, long resModTime) {
        boolean rc = false;
        rc = OPERATION_MIRRORED.equals(this.getOrigin(resId));
        if (!rc) {
            long l = this.getLastWriteback(resId);
            rc = -1 < l;
        }
        return rc;
    }
}
