package no.dravivio.bs.gvp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.EmptyIterator;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.Logger;
import no.dravivio.im.IMLookup;
import no.dravivio.im.common.fabric.IEntityDomainManager;
import no.dravivio.im.tplgy.link.LinkQuery;
import no.dravivio.im.tplgy.link.TrunkQuery;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;

/**
 * This is a helper object for finding links and trunks between a pair of
 * network elements - I.e. Trunks and links from NE one to NE two and viceversa.
 * It loads ALL links in the fabric and caches them for lookups.
 */
class LinkFabricHelper implements ICleanUp {
	
	/**
	 * Shared by every helper.
	 */
	private static IEntityDomainManager fabric;
	/**
	 * Holds each helper under two keys, "one<->two" and "two<->one", so either argument order
	 * finds the same instance.
	 */
	private static HashMap map;
	
	protected MOID neOne;
	protected MOID neTwo;
	private AppendableLinkIterator links;
	private AppendableLinkIterator trunks;
	/**
	 * Incremented by getInstance under the map lock. decRefCount never takes it below zero.
	 */
	private long refCount;
	
	private static Logger log = Logger.getLogger();
	
	static
	{
		fabric = (IEntityDomainManager)IMLookup.getLinkManager();
		map = new HashMap();
	}
	
	/**
	 * Runs the first doQuery on a background thread so the constructor returns at once. If the
	 * query fails, the error is only logged and waiters are still notified.
	 */
	private class InitialQuery extends Thread
	{
		boolean completed = false;
		LinkFabricHelper hlpr;
		
		public InitialQuery(LinkFabricHelper hlp)
		{
			hlpr = hlp;
		}
		
		public void run()
		{
			try
			{
				hlpr.doQuery();
			}
			catch(Exception e)
			{
				log.error("Failed initial query", e);
			}
			
			// notifyAll needs the helper's monitor, the same one ensureInit waits on.
			synchronized(hlpr)
			{
				completed = true;
				hlpr.notifyAll();
			}
		}
		
		public boolean isCompleted()
		{
			return completed;
		}
	}
	
	private InitialQuery initQ;
	
	private LinkFabricHelper(MOID oneNe,
							 MOID otherNe) throws MBeanException
	{
		neOne = oneNe;
		neTwo = otherNe;
		links = new AppendableLinkIterator();
		trunks = new AppendableLinkIterator();
		refCount = 0;
		
		initQ = new InitialQuery(this);
		// A daemon thread, so a pending query does not keep the JVM alive.
		initQ.setDaemon(true);
		initQ.start();
	}
	
	protected long getRefCount()
	{
		return refCount;
	}
	
	protected void incRefCount()
	{
		refCount++;
	}
	
	protected void decRefCount()
	{
		if (0 < refCount)
			refCount--;
	}

	/**
	 * Returns the helper shared by the unordered pair (one, two). A new helper queries in the
	 * background. A reused helper whose ref count is zero is cleared and re-queried synchronously
	 * while the map lock is held, so other callers wait.
	 */
	public final static LinkFabricHelper getInstance(MOID one,
													 MOID two) throws MBeanException
	{
		// The key is built from the MOID strings, in both directions
		LinkFabricHelper rc = null;

		//Do the query 'inside' the synch block
		synchronized(map)
		{
			rc = (LinkFabricHelper)map.get(one.toString() + "<->" + two.toString());
			boolean created = false;

			if (null == rc)
			{
				rc = new LinkFabricHelper(one, two);
				map.put(one.toString() + "<->" + two.toString(), rc);
				map.put(two.toString() + "<->" + one.toString(), rc);
				created = true;
			}
			
			if (0 == rc.getRefCount() && !created)
			{
				rc.clear();
				rc.doQuery();
			}

			// Each call must be balanced by one cleanUp.
			rc.incRefCount();
		}
		return rc;
	}

	private void clear()
	{
		links.close();
		trunks.close();
	}
	
	/**
	 * A global index of every link, shared by all helpers and guarded by the allLinks lock.
	 */
	private static List allLinks = new LinkedList();
	private static HashMap linksByA = new HashMap();
	private static HashMap linksByZ = new HashMap();
	
	/**
	 * Rebuilds the global index if it is empty or flushed, then collects this pair's links and
	 * trunks into the helper's iterators.
	 */
	private void doQuery() throws MBeanException
	{
		AxxIterator iter = EmptyIterator.getInstance();
		
		long t = System.currentTimeMillis();
		
		//If enough time has passed for us to re-query, flush the cached data
		determineFlush();
		
		if (log.isDebugEnabled())
			log.debug(t - lastQuery + " ms since last query, allLinks.isEmpty(): " + allLinks.isEmpty());
		
		//Only query the LinkManager if 'allLinks' is empty
		if (allLinks.isEmpty())
		{
			//Keep the lock for as long as we need to re-create the list,
			//this blocks both other threads calling doQuery and the queryForLinks calls
			synchronized(allLinks)
			{
				synchronized(fabric)
				{
					//Check again whether 'allLinks' is still empty after acquiring the locks
					if (allLinks.isEmpty())
					{
						lastQuery = System.currentTimeMillis();
						
						String[] sel = {"Id", "TrunkParent", "ANe", "APort", "ZNe", "ZPort", "UserLabel", "PhysicalMedia", "LayerRate"};
						//Query for ALL links in the system
						LinkQuery where = new LinkQuery();
						
						log.debug("%%%%%%%%%%%% NOW QUERY %%%%%%%%%%%%%%%%%%");
						// Query type 1 with the selected attributes. The results are read below in
						// batches of up to 10.
						iter = fabric.query(1, sel, where);
						
						lastQuery = System.currentTimeMillis();
						
						if (log.isDebugEnabled())
						{
							log.debug("LF.Query returned in " + (System.currentTimeMillis() - t) + " ms.");
							t = System.currentTimeMillis();
						}
					}
					
					try
					{
						while (iter.hasNext())
						{
							long startTime = System.currentTimeMillis();
							Object[] o = iter.next_n(10);
							
							if (log.isDebugEnabled())
								log.debug("next_n: " + o.length + " in " + (System.currentTimeMillis() - startTime) + " ms");
							
							for (int i = 0; i < o.length; i++)
							{
								AttributeList atts = (AttributeList)o[i];
								allLinks.add(atts);

								//Add to linksByA
								MOID neMoid = (MOID)atts.getValue("ANe");
								List linkList = (List)linksByA.get(neMoid);
								if (null == linkList)
								{
									linkList = new ArrayList();
									linksByA.put(neMoid, linkList);
								}
								
								linkList.add(atts);
								
								//Add to linksByZ
								neMoid = (MOID)atts.getValue("ANe");
								linkList = (List)linksByZ.get(neMoid);
								if (null == linkList)
								{
									linkList = new ArrayList();
									linksByZ.put(neMoid, linkList);
								}
								
								linkList.add(atts);
							}
						}
					}
					finally
					{
						// When no query ran, iter is still the EmptyIterator, so closing it is
						// harmless. The finally also closes it when reading fails.
						if (null != iter)
							iter.close();
					}
					
					if (log.isDebugEnabled())
					{
						log.debug("query iter completed in " + (System.currentTimeMillis() - t) + " ms.");
						t = System.currentTimeMillis();
					}
				}
			}
		}
		
		//Re-init
		links.reset();
		trunks.reset();
		
		//Now look through the lists to see if we find what we're looking for

		LinkQuery lq = new LinkQuery();
		lq.setA_NE(neOne);
		lq.setZ_NE(neTwo);
		
		// Both directions are searched because each link is stored with a fixed A/Z orientation.
		queryForLinks(lq);
		
		lq = new LinkQuery();
		lq.setA_NE(neTwo);
		lq.setZ_NE(neOne);
		
		queryForLinks(lq);
		
		links.done();
		trunks.done();
	}
	
	/**
	 * 600000 ms, i.e. 10 minutes.
	 */
	private static final long GAP = 600000;
	private static long lastQuery = 0;
	
	/**
	 * Clears the global index when more than GAP ms have passed since the last query. Because
	 * lastQuery starts at 0, this is true on the first call.
	 */
	private static synchronized void determineFlush()
	{
		long t = System.currentTimeMillis();
		if (GAP < t - lastQuery)
		{
			log.debug(t - lastQuery + " ms since last query, invalidating cached info.");
			
			synchronized(allLinks)
			{
				allLinks.clear();
				linksByA.clear();
				linksByZ.clear();
			}
		}
	}
	
	/**
	 * Blocks on the helper's monitor until InitialQuery calls notifyAll. An interrupt ends the
	 * wait silently.
	 */
	private void ensureInit()
	{
		if (!initQ.isCompleted())
		{
			synchronized(this)
			{
				try
				{
					if (log.isDebugEnabled())
						log.debug( this + " ... wait()" );
					
					while (!initQ.isCompleted())
						this.wait();	
				}
				catch(InterruptedException e){}
			}
		}
	}
	
	private void queryForLinks(LinkQuery lq) throws MBeanException
	{
		synchronized(allLinks)
		{
			List aLinks = (List)linksByA.get(lq.getA_NE());
			
			if (null != aLinks)
			{
				Iterator iter = aLinks.iterator();
				while (iter.hasNext())
				{
					AttributeList atts = (AttributeList)iter.next();
					
					Object value = atts.getValue("ZNe");
					
					// Links with no ZNe value are skipped.
					if (null != value && lq.getZ_NE().equals(value))
						addLink(atts);
				}
			}
			
			List zLinks = (List)linksByZ.get(lq.getZ_NE());
			
			if (null != zLinks)
			{
				Iterator iter = zLinks.iterator();
				while (iter.hasNext())
				{
					AttributeList atts = (AttributeList)iter.next();
					Object value = atts.getValue("ANe");
					
					if (null != value && lq.getA_NE().equals(value))
						addLink(atts);
				}
			}		
		}
	}
	
	/**
	 * A link with no TrunkParent goes to links. Otherwise its parent trunk is queried and added to
	 * trunks, once for every member link found.
	 */
	private void addLink(AttributeList list)
	{
		if (log.isDebugEnabled())
			log.debug("adding link: " + list.getValue("ANe") + " <-> " + list.getValue("ZNe") + ": " + links);
		//Determine whether link is trunk
		
		Attribute trunkAtt = list.getAttribute("TrunkParent");
		MOID trunkMoid = (MOID)trunkAtt.getValue();
		if (null == trunkMoid)
			links.add(list);
		else
			loadTrunk(trunkMoid);
	}
	
	private void loadTrunk(MOID trunkMoid)
	{
		AxxIterator trunkQ = null;
		synchronized(fabric)
		{
			TrunkQuery tq = new TrunkQuery();
			tq.setId(trunkMoid);
			// Query type 2 with no attribute selection, run under the fabric lock. The results are
			// read after the lock is released.
			trunkQ = fabric.query(2, null, tq);
		}
		
		if (null != trunkQ)
		{
			try
			{
				while (trunkQ.hasNext())
				{
					Object[] trunkinfo = trunkQ.next_n(1);
					AttributeList al = (AttributeList)trunkinfo[0];
					trunks.add(al);
				}
			}
			finally
			{
				trunkQ.close();
			}
		}
	}
	
	public AxxIterator getLinkIterator()
	{
		ensureInit();
		return links;
	}
	
	public AxxIterator getTrunkIterator()
	{
		ensureInit();
		return trunks;
	}
	
	/**
	 * Equality ignores direction: (a, b) equals (b, a).
	 */
	public boolean equals(Object o)
	{
		boolean rc = false;
		
		if (o instanceof LinkFabricHelper)
		{
			LinkFabricHelper lfh = (LinkFabricHelper)o;
			if (( neOne.equals(lfh.neOne) && neTwo.equals(lfh.neTwo)) ||
				( neOne.equals(lfh.neTwo) && neTwo.equals(lfh.neOne)))
				rc = true;
		}
		
		return rc;
	}
	
	/**
	 * Releases one reference. When no references remain, the iterators are closed and the global index
	 * is cleared, so the next doQuery queries the link manager again.
	 */
	public void cleanUp()
	{
		synchronized(map)
		{
			decRefCount();
			
			if (0 == getRefCount())
			{
				synchronized(links)
				{
					links.close();
				}

				synchronized(trunks)
				{
					trunks.close();
				}

				synchronized(allLinks)
				{
					linksByA.clear();
					linksByZ.clear();
					allLinks.clear();
				}
			}
		}
	}
}
