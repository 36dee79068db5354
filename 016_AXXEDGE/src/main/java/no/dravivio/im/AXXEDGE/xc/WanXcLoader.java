package no.dravivio.im.AXXEDGE.xc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.ChainedAxxIterator;
import no.dravivio.common.StringUtil;
import no.dravivio.common.cache.CacheEntry;
import no.dravivio.common.cache.CacheMap;
import no.dravivio.common.cache.NumberValidityStamp;
import no.dravivio.common.cache.ValidityStamp;
import no.dravivio.common.cache.ValidityStampFactory;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpResource;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.il.snmp.SnmpTableIterator;
import no.dravivio.im.common.CBKLM;
import no.dravivio.im.common.SPCBKLM;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.RID;

import org.apache.log4j.Category;

/**
 * Loader for the WANXCs
 */
public class WanXcLoader extends no.dravivio.im.AXXEDGE.xc.XcLoader
	implements XcConstants
{
	static Category cat = Category.getInstance( "im.AXXEDGE.xc.WanXcLoader" );
    /** the column indexes for the protection/hairpins columns */
	protected final int IDX_SLOTA = 0;
	protected final int IDX_PORTA = 1;
	protected final int IDX_CBKLMA = 2;
	protected final int IDX_SLOTB = 3;
	protected final int IDX_PORTB = 4;
	protected final int IDX_CBKLMB = 5;
	protected final int IDX_DESCR = 6;
	protected final int IDX_PROT = 7;
	protected final int IDX_SLOTP = 8;
	protected final int IDX_PORTP = 9;
	protected final int IDX_CBKLMP = 10;
	protected final int IDX_LABEL = 11;
	/**
	 * Shares index 11 with IDX_LABEL. The twelfth column is AChannel in WAN table rows and Label
	 * in Pp table rows.
	 */
	protected final int IDX_ACHANNEL = 11;

	/** The column indexes for the VC table */
	protected final int IDX_VC_A_CHANNEL = 3;
	protected final int IDX_WITHIN = 4;
	protected final int IDX_RX = 5;


	/** the remotely accessible OID for the VC table, still missing layer specifier*/
	protected String VC_TABLE_OID = "Entry";
	
	/** the names of the vc-table columns */
	protected String[] VC_COLS = { "SlotNumber", "PortNumber", "CBKLM", "WanChannel", "WithinCapUpstream", "RxSeqNumber" };
	
	/**
	 * the oid of the object whose value identifies the number of changes in the WANXCs
	 * of a given slot.
	 */
	protected String slotCountCounterOid = "axxEdgeSdhXcChangeCount";
	/**
	 * the oid of the object whose value identifies the number of changes in the WANXCs
	 * of a given slot and port.
	 */
	protected String slotPortCountCounterOid = "axxEdgeSdhXcChangeCountTu12Vc12";
	private static final SPCBKLM zeroSPCBKLM = new SPCBKLM("0/0/0.0.0.0.0");
	
	
	// Don't change these, they are used to compute various OIDs
	private static final String vcPrefix = "axxEdgeWan";

	/**
	 * the column OIDs for this specific table.
	 * @see #columnOids
	 * @see #invColumnOids
	 */
	protected String[] wanColumnOids;

	/** the OID of the protection table entry for this layer */
	protected String ppTableOid = null;
	/** the OID of the inverted protection table entry for this layer */
	protected String ppInvTableOid = null;

	/** static creation method for WanXcLoader */
	public static WanXcLoader createLoader(int type)
	{
		WanXcLoader loader = null;

		switch(type)
		{
			case 1:
				loader = new WanXcLoader( prefix, "Tu12Vc12", 1 );
				break;
			case 2:
				loader = new WanXcLoader( prefix, "Tu3Vc3", 2 );
				break;

			case 3:
				loader = new WanXcLoader( prefix, "Au4Vc4", 3 );
				break;

			case 4:
				// Au44cVc44c uses layer 3, the same as Au4Vc4.
				loader = new WanXcLoader( prefix, "Au44cVc44c", 3 );
				break;
				
			default:
			// Only types 1 to 4 are accepted.
			throw new IllegalArgumentException( "Unkonwn WANX type " + type );
		}

		return loader;
	}

	/** protected constructor */
	protected WanXcLoader()
	{
		// Class name used when building xc MOIDs.
		xcClname = WANXC.class.getName();
	}

	/**
	 * the layer-specific constructor
	 * @param prefix the SNMP-prefix
	 * @param type the end point type, eg Tu12Vc12
	 * @param layer the layer of target objects
	 */
	public WanXcLoader( String prefix, String type, int layer )
	{
		this();
		columnOids = new String[] 
		{ 	"ASlotNumber",
		 	"APortNumber",
		 	"ACBKLM",
		 	"BSlotNumber",
		 	"BPortNumber",
		 	"BCBKLM",
		 	"Description",
		 	"ProtectedTp",
		 	"ProtectionTpSlotNumber",
		 	"ProtectionTpPortNumber",
	 	 	"ProtectionTpCBKLM",
	 	 	"Label",
		};

		invColumnOids = new String[] 
		{ 	"ASlotNumber",
		 	"APortNumber",
		 	"ACBKLM",
		 	"BSlotNumber",
		 	"BPortNumber",
		 	"BCBKLM",
		 	"Description",
		 	"ProtectedTp",
		 	"ProtectionTpSlotNumber",
		 	"ProtectionTpPortNumber",
	 	 	"ProtectionTpCBKLM",
		};

		wanColumnOids = new String[] 
		{ 	"ASlotNumber",
		 	"APortNumber",
		 	"ACBKLM",
		 	"BSlotNumber",
		 	"BPortNumber",
		 	"BCBKLM",
		 	"Description",
		 	"ProtectedTp",
		 	"ProtectionTpSlotNumber",
		 	"ProtectionTpPortNumber",
	 	 	"ProtectionTpCBKLM",
	 	 	"AChannel",
		};

		for( int i = 0; i < columnOids.length; i++ )
		{
			// Only the first eleven names get the layer and the "Pp"/"PpInv" parts. invColumnOids
			// has exactly eleven entries, so this bound keeps the loop inside it. The twelfth
			// name, Label, gets only the prefix. Example: prefix p with type Tu12Vc12 gives
			// pTu12Vc12PpASlotNumber and pLabel.
			if( i < 11 )
			{
				invColumnOids[i] = prefix + type + "PpInv" + invColumnOids[i];
				columnOids[i] = prefix + type + "Pp" + columnOids[i];
			}
			else
			{
				columnOids[i] = prefix + columnOids[i];
			}
		}

		for( int i = 0; i < wanColumnOids.length; i++ )
		{
			wanColumnOids[i] = prefix + type + "Wan" + wanColumnOids[i];
		}

		for( int i = 0; i < VC_COLS.length; i++ )
		{
			// VC_COLS is a per-instance array, so each loader rewrites its own copy. The part of
			// type from "Vc" on selects the VC table: Tu12Vc12 gives axxEdgeWanVc12SlotNumber. A
			// type without "Vc" makes substring throw.
			VC_COLS[i] = vcPrefix + type.substring( type.indexOf( "Vc" )) + VC_COLS[i];

		}
		
		// e.g. axxEdgeWanVc12Entry for Tu12Vc12, axxEdgeWanVc44cEntry for Au44cVc44c.
		VC_TABLE_OID = vcPrefix + type.substring( type.indexOf( "Vc" )) + VC_TABLE_OID;

		rowStatusOid = prefix + type + "WanRowStatus";
		tableOid = prefix + type + "WanEntry";
		ppTableOid = prefix + type + "PpEntry";
		ppInvTableOid = prefix + type + "PpInvEntry";
		slotPortCountCounterOid = prefix + "ChangeCount" + type;
		// The ':' separates the table OID from the xc index in MOID oid strings.
		oidPrefix = tableOid + ":";

		this.layer = layer;
		layerEnum = new AxxEnum( layer, "LayerRate" );
		moidContext = "<Wan>";

		groupOid = moidContext + "wanMapping";
	}

	/**
	 * Enables or disables caching of the xc lists, validated by the change counters
	 * @param use whether to use the cache
	 */
	public void useCache( boolean use )
	{
		if( use )
		{
			// The cache is keyed by filter and validated by stamps from CounterFactory.
			cache = new CacheMap( new CounterFactory() );
		}
		else
		{
			cache = null;
		}
	}

	/** Check if the current resource contains LABEL column */
	protected void ensureCorrectLabelStatus( MBeanContext ctx  )
	{
		// Checked before each read that uses columnOids, since the features belong to the resource
		// of the call.
		boolean isEnabled = ctx.getResource().getFeatures( true ).isEnabled( "xc_label" );
		if ( !isEnabled && columnOids.length > 11 ) 
		{
			String[] newOids = new String[columnOids.length - 1];
			System.arraycopy(columnOids, 0, newOids, 0, columnOids.length - 1);
			columnOids = newOids;
		}
	}
	
	public AttributeList readXc( MBeanContext context, MOID moid )
	{
		ensureCorrectLabelStatus( context );
		AttributeList result = super.readXc( wanColumnOids, context, moid );
		if( result != null )
		{
			ManagedResource mr = context.getResource();
			SnmpAdapter adapter = ((SnmpResource)mr).getAdapter();

			SPCBKLM tpA = (SPCBKLM)(result.getAttribute( "A" ).getValue());
			// The VC table index is the end point text with '/' replaced by '.', e.g.
			// 3/1/1.0.2.1.1 becomes 3.1.1.0.2.1.1.
			String idx = tpA.toString().replace( '/', '.' );
			List oids = new ArrayList();
			oids.add( appendIdx( VC_COLS[IDX_WITHIN], idx ));
			oids.add( appendIdx( VC_COLS[IDX_RX], idx ));

			// The returned map is looked up by bare column name, without the index.
			Map atts = adapter.getAttributes( oids, null );
			Boolean within = (Boolean)(atts.get( VC_COLS[IDX_WITHIN] ));
			// Positions depend on the order super.readXc returns. The second insert counts the
			// attribute already added at 4.
			result.add(4, new Attribute( "WithinCapacity", within ));
			result.add(6, new Attribute( "RxSeqNumber", atts.get( VC_COLS[IDX_RX] )));
		}

		return result;
	}
	
    /**
    * Read attributes for the WanXcs of this layer from the resource
    */
	public AttributeList readUnidirXc( MBeanContext context, MOID moid, boolean upstream )
	{
		ensureCorrectLabelStatus( context );
		AttributeList result = super.readXc( columnOids, context, moid );
		if( result != null )
		{
			ManagedResource mr = context.getResource();
			SnmpAdapter adapter = ((SnmpResource)mr).getAdapter();

			SPCBKLM vctp;
			// Upstream rows look up VC data for the B end point, downstream rows for A.
			if( upstream ) 	vctp = (SPCBKLM)(result.getValue( "B" ));
			else			vctp = (SPCBKLM)(result.getValue( "A" ));
			String idx = vctp.toString().replace( '/', '.' );
			List oids = new ArrayList();
			oids.add( appendIdx( VC_COLS[IDX_WITHIN], idx ));
			oids.add( appendIdx( VC_COLS[IDX_RX], idx ));
			oids.add( appendIdx( VC_COLS[IDX_VC_A_CHANNEL], idx ));
			Map atts = adapter.getAttributes( oids, null );
			Boolean within = (Boolean)(atts.get( VC_COLS[IDX_WITHIN] ));
			Integer chnl = (Integer)(atts.get( VC_COLS[IDX_VC_A_CHANNEL] ));

			result.add( "Channel", chnl );
			result.add( new Attribute( "WithinCapacity", within ));
			result.add( new Attribute( "RxSeqNumber", atts.get( VC_COLS[IDX_RX] )));
		}
		return result;
	}

	/**
	 * Deletes the WAN-xc and returns the resulting unmapped row of its A end point.
	 */
	public AttributeList deleteXc( MBeanContext context, MOID xcMoid )
		throws MBeanException
	{
		// The row is read after deletion so it reflects the now unmapped A end point.
		super.deleteXc(context, xcMoid);
		AttributeList newRow = readChannel(context, xcMoid);
		return newRow;
	}

	/** 
	 * Reads the unmapped row of the A end point of the given xc, including the data
	 * which depends on the config of the WAN-link.
	 * @param context the mbeancontext for the operation 
	 * @param xcMoid the xc
	 */
	protected AttributeList readChannel( MBeanContext context, MOID xcMoid )
	{
		ManagedResource mr = context.getResource();
		SnmpAdapter adapter = ((SnmpResource)mr).getAdapter();

		no.dravivio.mgt.AttributeList newRow = new no.dravivio.mgt.AttributeList();

		String idx = getIndex( xcMoid );
		// The xc index holds the A end point followed by the B end point, as built in
		// appendMappingData. Only the first seven dot-separated parts, the A end point, are kept.
		idx = StringUtil.substring( idx, '.', 7 );
		StringBuffer idxA = new StringBuffer( idx );
		// Turning the first and second dot back into '/' rebuilds the SPCBKLM text form, e.g.
		// 3.1.1.0.2.1.1 becomes 3/1/1.0.2.1.1.
		idxA.setCharAt(StringUtil.indexOf( idx, '.', 1), '/');
		idxA.setCharAt(StringUtil.indexOf( idx, '.', 2), '/');

		SPCBKLM tpA = new SPCBKLM( idxA.toString() );
		List oids = new ArrayList();
		// The VC table is indexed by the all-dotted form.
		oids.add( appendIdx( VC_COLS[IDX_WITHIN], idx ));
		oids.add( appendIdx( VC_COLS[IDX_RX], idx ));

		Map atts = adapter.getAttributes( oids, null );
		Boolean within = (Boolean)(atts.get( VC_COLS[IDX_WITHIN] ));

		newRow.add( "A", tpA );
		// B and Protection are zero end points, as WanXcIterator fills in for unmapped rows.
		newRow.add( "B", ZERO_SPCBKLM );
		newRow.add( "Protection", ZERO_SPCBKLM );
		newRow.add( "ProtectedTp", new AxxEnum(1, "WanProtectedTp"));
		newRow.add( "Description", "" );
		newRow.add( "WithinCapacity", within );
		newRow.add( "RxSeqNumber", atts.get( VC_COLS[IDX_RX] ));
		
		return newRow;
	}

	/**
	 * Get an iterator over the wanxcs matching the given filter. Will ensure that the caches are updated.
	 * @param filter the filter
	 * @return the iterator
	 */
	public AxxIterator readXcs( MBeanContext context, String filter )
	{
		ManagedResource mr = context.getResource();
		SnmpAdapter adapter = ((SnmpResource)mr).getAdapter();

		AxxIterator result = null;
		CacheEntry entryToUpdate = null;
		// Caching needs a filter, because stamps are read from per-filter change counters.
		if( cache != null && filter != null )
		{
			((CounterFactory)cache.getStampFactory()).setAdapter( adapter );
			ValidityStamp currentStamp = cache.getCurrentStamp( filter );
			Collection resultCol = (Collection)cache.get( filter, currentStamp );
			if( resultCol != null )
			{
				result = new AxxIteratorWrapper( resultCol );
			}
			else
			{
				// On a miss the iterator appends its rows to this entry as they are read.
				entryToUpdate = new CacheEntry( currentStamp, new ArrayList() );
			}
		}

		if( result == null )
		{
			SnmpTableIterator vcIter = adapter.getSnmpTableIterator( VC_TABLE_OID, VC_COLS, filter, null );
			ChainedAxxIterator chain = new ChainedAxxIterator();
			RID rid = mr.getRID();
			
			SnmpTableIterator wanxcIter = adapter.getSnmpTableIterator( tableOid, wanColumnOids, filter, null );
			// bidir true and upstream false: rows come from the WAN table under its own OID
			// prefix.
			chain.add( new WanXcIterator( context, vcIter, wanxcIter, rid, filter, entryToUpdate, layer, true, false ));
			result = chain;
		}

		return result;
	}
	
	/**
	 * Get an iterator over either upstream or downstream-protection WANXCs
	 * @param context the context of the call
	 * @param filter the filter
	 * @param upstream whether to get upstream or downstream rows
	 * @return the iterator for the wanxcs
	 */
	public AxxIterator readUnidirXcs( MBeanContext context, String filter, boolean upstream )
	{
		ensureCorrectLabelStatus( context );
		ManagedResource mr = context.getResource();
		SnmpAdapter adapter = ((SnmpResource)mr).getAdapter();

		SnmpTableIterator vcIter = adapter.getSnmpTableIterator( VC_TABLE_OID, VC_COLS, filter, null );
		RID rid = mr.getRID();
		SnmpTableIterator wanxcIter;
		// Downstream reads the Pp table and upstream the inverted PpInv table. readNextMapping
		// swaps A and B for upstream rows.
		if( ! upstream )
		{
			wanxcIter = adapter.getSnmpTableIterator( ppTableOid, columnOids, filter, null );
		} 
		else
		{
			wanxcIter = adapter.getSnmpTableIterator( ppInvTableOid, invColumnOids, filter, null );
		}
		
		// Passes no cache entry, so unidirectional reads are never cached.
		return new WanXcIterator( context, vcIter, wanxcIter, rid, filter, null, layer, false, upstream );
	}

	/**
	 * Get an iterator over the mapped WANXCs only
	 * @param context the context of the call
	 * @param filter the filter
	 * @return the iterator
	 */
	public AxxIterator readMappedOnly( MBeanContext context, String filter )
	{
		ensureCorrectLabelStatus( context );
		ManagedResource mr = context.getResource();
		SnmpAdapter adapter = ((SnmpResource)mr).getAdapter();

		SnmpTableIterator wanxcIter = adapter.getSnmpTableIterator( tableOid, wanColumnOids, filter, null );
		RID rid = mr.getRID();
		
		// Walks only the WAN table, so end points without a mapping are not returned.
		MappedWanXcIterator xciter = new MappedWanXcIterator( context, wanxcIter, rid );
		
		return xciter;
	}
	
	/**
	 * Adds the given List's values to a HashMap with the proper oids for adapter.setAttributes. Those with a Value
	 * of <code>null</code> will not be added. The valid elements of the given list will include:
	 * <ul>
	 * 	<li><code>Description</code> 
	 * 	<li><code>Protection</code> 
	 * 	<li><code>ProtectedTp</code> 
	 * </ul>
	 * @param list the list of values to write to the resource
	 * @param idx the index of the object to write to
	 * @return the hashmap of oids and attributes for use in a set operation
	 */
	protected HashMap toMap( no.dravivio.mgt.AttributeList list, String idx )
	{
		// Only attributes present and non-null in the list are written, so absent ones leave their
		// columns unchanged.
		Map values = new HashMap();
		SPCBKLM p = (SPCBKLM)getValue(list, "Protection", false);
		AxxEnum protTp = (AxxEnum)getValue(list, "ProtectedTp", false );
		String descr = (String)getValue(list, "Description", false );

		if( p != null )
		{
			// One Protection end point is written as three columns: slot, port and CBKLM.
			addWithIdx( values, wanColumnOids[IDX_SLOTP], idx, p.getSlot() );
			addWithIdx( values, wanColumnOids[IDX_PORTP], idx, p.getPort() );
			addWithIdx( values, wanColumnOids[IDX_CBKLMP], idx, p.getCbklm() );
		}

		if( protTp != null )
		{
			addWithIdx( values, wanColumnOids[IDX_PROT], idx, protTp.getValue() );
		}

		if( descr != null )
		{
			addWithIdx( values, wanColumnOids[IDX_DESCR], idx, descr );
		}

		return (HashMap)values;
	}

	/**
	 * Fills the given list (or a new one if <code>null</code>) with the values of a WANXC table row.
	 * @param list the list to add to
	 * @param row the table row
	 * @return the filled list
	 */
	protected AttributeList createList( AttributeList list, List row )
	{
		if( list == null )
		{
			list = new AttributeList();
		}

		Integer slotA = (Integer)(row.get(IDX_SLOTA));
		Integer portA = (Integer)(row.get(IDX_PORTA));
		CBKLM cbklmA = (CBKLM)(row.get(IDX_CBKLMA));
		Integer slotB = (Integer)(row.get(IDX_SLOTB));
		Integer portB = (Integer)(row.get(IDX_PORTB));
		CBKLM cbklmB = (CBKLM)(row.get(IDX_CBKLMB));
		String descr = (String)(row.get(IDX_DESCR));
		Integer protTp = (Integer)(row.get(IDX_PROT));
		Integer slotP = (Integer)(row.get(IDX_SLOTP));
		Integer portP = (Integer)(row.get(IDX_PORTP));
		CBKLM cbklmP = (CBKLM)(row.get(IDX_CBKLMP));
		// The channel column is only present in the WAN table rows
		Integer chnl = row.size() > IDX_ACHANNEL ? (Integer)(row.get(IDX_ACHANNEL)) : null;

		SPCBKLM spcbklmA = new SPCBKLM( slotA, portA, cbklmA );
		SPCBKLM spcbklmB = new SPCBKLM( slotB, portB, cbklmB );
		SPCBKLM spcbklmP = new SPCBKLM( slotP, portP, cbklmP );
		// ProtectedTp must be present in the row, since a null value throws here.
		AxxEnum pTpEnum = new AxxEnum( protTp.intValue(), "WanProtectedTp" );

		list.add( "A", spcbklmA );
		if( chnl != null )
		{
			list.add( "Channel", chnl );
		}
		list.add( "B", spcbklmB );
		list.add( "Description", descr );
		list.add( "Protection", spcbklmP );
		list.add( "ProtectedTp", pTpEnum );
		return list;
	}

	public class WanXcIterator extends AbstractXcIterator
	{
		private SnmpTableIterator vcIter;
		private SnmpTableIterator wanxcIter;
		private transient Collection buffer = new ArrayList();
		private SPCBKLM nextWanMapping = null;
		private boolean endOfWanMappings = false;
		private AttributeList nextMappingList = new AttributeList();
		private transient Collection readMoids = new ArrayList();
		private boolean upstream;
		boolean bidir;

		public WanXcIterator( 
			MBeanContext context, 
			SnmpTableIterator vcIter, 
			SnmpTableIterator wanxcIter, 
			RID rid, 
			String filter, 
			CacheEntry toUpdate, 
			int layer,
			boolean bidir,
			boolean upstream )
		{
			super( context, toUpdate, filter );
			this.vcIter = vcIter;
			this.wanxcIter = wanxcIter;
			this.bidir = bidir;
			this.upstream = upstream;
		}

		/**
		 * Rows already buffered by hasNext are returned first, so only n minus the buffered count
		 * are fetched; e.g. n=50 with 20 buffered reads 30 more. Returns null when no rows are
		 * available.
		 */
		public Object[] next_n( int n )
		{
			int size = buffer.size();
			int remaining = n - size;
			int next = getNext( remaining );

			AttributeList[] result = null;
			if( ! buffer.isEmpty())
				result = (AttributeList[]) buffer.toArray( new AttributeList[buffer.size()] );

			// When filling the cache, every page is appended to the pending entry, and the entry
			// is stored once the VC table reports its end.
			if( toUpdate != null )
			{
				((Collection)(toUpdate.getItem())).addAll( buffer );
				if( next == -1 )
				{
					updateCacheOnFinish();
				}
			}
			
			buffer.clear();
			return result;
		}

		/**
		 * Keeps fetching while a page yields zero rows, so true means buffer holds at least one row
		 * for next_n.
		 */
		public boolean hasNext()
		{
			boolean result = false;
			if( buffer.size() > 0 )
				result = true;
			else
			{
				int count = getNext( STEP );
				while( count != -1 && count == 0 )
				{
					count = getNext( STEP );
				}

				result = count != -1;
			}

			if( ! result )
			{
				updateCacheOnFinish();
			}
			return result;
		}

		/**
		 * Reads up to n VC rows and turns each into a row in buffer. Returns -1 only when the VC
		 * table is exhausted, otherwise the number of rows added, which may be 0.
		 */
		private int getNext( int n )
		{
			int result = -1;
			if( vcIter.hasNext())
			{
				result = 0;
				// readMoids holds only the ids of the current page.
				readMoids.clear();
				
				SnmpTable vcTable = vcIter.next_n_table( n );
				int rowcount = vcTable.getRowCount();
					
				for( int j = 0; j < rowcount; j++ )
				{
					// Note: This is more complex than the corresponding TP stuff,
					// since this has to read from the pp-table as well
					AttributeList list = new AttributeList();

					List row = vcTable.getRow( j );
					Integer slotA = (Integer)(row.get(IDX_SLOTA));
					Integer portA = (Integer)(row.get(IDX_PORTA));
					CBKLM cbklmA = (CBKLM)(row.get(IDX_CBKLMA));
					Integer chnl = (Integer)(row.get(IDX_VC_A_CHANNEL));
					Boolean within = (Boolean)(row.get(IDX_WITHIN));
					Integer rx = (Integer)(row.get( IDX_RX ));
					
					// Update the list
					SPCBKLM spcbklmA = new SPCBKLM( slotA, portA, cbklmA );

					list.add( "Layer", WanXcLoader.this.layerEnum );
					list.add( "A", spcbklmA );
					list.add( "Channel", chnl );
					list.add( "RxSeqNumber", rx );
					list.add( "WithinCapacity", within );
					
					// Only mapped rows get an Id, so only those go into readMoids.
					if(appendMappingData(list))
					{
						readMoids.add( list.getAttribute( "Id" ).getValue());
					}

					buffer.add( list );
					result++;
				}
				
				// Make sure readmoids receive parents. This must happen *after* the readMoids have been processed!
				ensureExists( readMoids, parent );
			}

			return result;
		}

		/**
		 * Merge step of a join between the VC table and the mapping table. Both are walked in
		 * ascending end-point order, and a VC row gets mapping data only when the pending
		 * mapping's key end point equals its A end point.
		 */
		private boolean appendMappingData( AttributeList list )
		{
			boolean foundMapping = false;
			if( ! endOfWanMappings && nextWanMapping == null )
			{
				readNextMapping();
			}

			SPCBKLM tpA = (SPCBKLM)( list.getAttribute( "A" )).getValue();
			if( ! endOfWanMappings && nextWanMapping.compareTo( tpA ) == 0 )
			{
				// Found mapping
				list.addAll( nextMappingList );
				SPCBKLM tpB = (SPCBKLM)(list.getAttribute("B")).getValue();

				// The xc index is the A end point followed by the B end point, with '/' turned
				// into '.'.
				String idx = ( tpA + "." + tpB ).replace('/', '.' );
				String oidCtx = "<" + no.dravivio.im.common.xc.XcConstants.layerString[WanXcLoader.this.layer] +">";
				String oidPrefix = WanXcLoader.this.oidPrefix;
				// Unidirectional rows get ids under the Pp table OID instead of the WAN table OID,
				// in both directions.
				if(!bidir)	oidPrefix = WanXcLoader.this.ppTableOid + ":";
				String oid =  oidCtx + oidPrefix + idx;
				
				MOID xcMoid = new MOID( WanXcLoader.this.xcClname, oid, rid );
				list.add( 0, new Attribute( "Id", xcMoid ));
				
				// Read on until the next mapping is not before this end point
				boolean read = false;
				// Skips mappings whose key end point sorts before the current A end point. The
				// first one that is equal or later stays pending for the next VC row. The loop
				// stops when the mapping table is exhausted.
				do
				{
					read = readNextMapping();
				}
				while( read && nextWanMapping.compareTo( tpA ) < 0 );
				
				foundMapping = true;
			} 
			else
			{
				// No mapping -- fill in what we know.
				list.add("B",WanXcLoader.zeroSPCBKLM);
				list.add("Protection",WanXcLoader.zeroSPCBKLM);
				list.add("Description", "");
				list.add("ProtectedTp", new AxxEnum("WanProtectedTp", contId));
			}
			
			return foundMapping;
		}

		/**
		 * Reads one mapping row per call. For the upstream (inverted) table the key is the B end
		 * point and A is reported as "B". Returns false and clears nextWanMapping once the table
		 * is done.
		 */
		private boolean readNextMapping()
		{
			boolean readNext = false;
			if( wanxcIter.hasNext() )
			{
				SnmpTable wanXcTable = wanxcIter.next_n_table( 1 );
				int rows = wanXcTable.getRowCount();
				
				nextMappingList.clear();

				for( int i = 0; i < rows; i++ )
				{
					List row = wanXcTable.getRow( i );
					
					Integer slotA = (Integer)(row.get(IDX_SLOTA));
					Integer portA = (Integer)(row.get(IDX_PORTA));
					CBKLM cbklmA = (CBKLM)(row.get(IDX_CBKLMA));
					Integer slotB = (Integer)(row.get(IDX_SLOTB));
					Integer portB = (Integer)(row.get(IDX_PORTB));
					CBKLM cbklmB = (CBKLM)(row.get(IDX_CBKLMB));
					Integer slotP = (Integer)(row.get(IDX_SLOTP));
					Integer portP = (Integer)(row.get(IDX_PORTP));
					CBKLM cbklmP = (CBKLM)(row.get(IDX_CBKLMP));
					
					SPCBKLM spcbklmA = new SPCBKLM( slotA, portA, cbklmA );
					SPCBKLM spcbklmB = new SPCBKLM( slotB, portB, cbklmB );
					SPCBKLM spcbklmP = new SPCBKLM( slotP, portP, cbklmP );
					
					String descr = (String)(row.get(IDX_DESCR));
					Integer protTp = (Integer)(row.get(IDX_PROT));

					nextMappingList.add( "B", upstream ? spcbklmA : spcbklmB);
					nextMappingList.add( "Protection", spcbklmP );
					nextMappingList.add( "Description", descr );
					nextMappingList.add( "ProtectedTp", new AxxEnum( protTp.intValue(), "WanProtectedTp", contId ));
					nextWanMapping =  upstream ? spcbklmB : spcbklmA;
					readNext = true;
				}
			} 
			else
			{
				nextWanMapping = null;
				endOfWanMappings = true;
			}

			return readNext;
		}

		public int size()
		{
			// The row count is unknown until the tables are walked.
			return UNKNOWN_SIZE;
		}

		public void close()
		{
			// Both walks were handed to this iterator, so it closes both.
			vcIter.close();
			wanxcIter.close();
		}
	}

	class MappedWanXcIterator extends AbstractXcIterator
	{
		private SnmpTableIterator wanxcIter;

		public MappedWanXcIterator( MBeanContext context, SnmpTableIterator wanxcIter, RID rid )
		{
			super(context, null, null);
			this.wanxcIter = wanxcIter;
		}

		public Object[] next_n( int n )
		{
			AttributeList[] result = null;
			// Each call converts one page of the WAN table directly, with no buffering between
			// calls.
			SnmpTable wanXcTable = wanxcIter.next_n_table( n );
			int rows = wanXcTable.getRowCount();
			Collection resultRows = new ArrayList();
			for( int i = 0; i < rows; i++ )
			{
				List row = wanXcTable.getRow( i );
				
				Integer slotA = (Integer)(row.get(IDX_SLOTA));
				Integer portA = (Integer)(row.get(IDX_PORTA));
				CBKLM cbklmA = (CBKLM)(row.get(IDX_CBKLMA));
				Integer slotB = (Integer)(row.get(IDX_SLOTB));
				Integer portB = (Integer)(row.get(IDX_PORTB));
				CBKLM cbklmB = (CBKLM)(row.get(IDX_CBKLMB));
				Integer slotP = (Integer)(row.get(IDX_SLOTP));
				Integer portP = (Integer)(row.get(IDX_PORTP));
				CBKLM cbklmP = (CBKLM)(row.get(IDX_CBKLMP));
				
				SPCBKLM spcbklmA = new SPCBKLM( slotA, portA, cbklmA );
				SPCBKLM spcbklmB = new SPCBKLM( slotB, portB, cbklmB );
				SPCBKLM spcbklmP = new SPCBKLM( slotP, portP, cbklmP );
				
				String descr = (String)(row.get(IDX_DESCR));
				Integer protTp = (Integer)(row.get(IDX_PROT));
				String idx = ( spcbklmA + "." + spcbklmB ).replace('/', '.' );
				// Ids here use the "<Wan>" context rather than the layer context used in
				// WanXcIterator.
				String oid = WanXcLoader.this.moidContext + WanXcLoader.this.oidPrefix +  idx;
				MOID xcMoid = new MOID( WanXcLoader.this.xcClname, oid, rid );

				no.dravivio.mgt.AttributeList resultRow = new no.dravivio.mgt.AttributeList();
				resultRow.add( "Id", xcMoid );
				resultRow.add( "Layer", WanXcLoader.this.layerEnum );
				resultRow.add( "A", spcbklmA );
				resultRow.add( "B", spcbklmB );
				resultRow.add( "Protection", spcbklmP );
				resultRow.add( "ProtectedTp", new AxxEnum( protTp.intValue(), "WanProtectedTp", contId ));
				resultRow.add( "Description", descr );
				resultRows.add( resultRow );
			}

			result = (AttributeList[]) resultRows.toArray( new AttributeList[resultRows.size()] );
			return result;
		}

		public boolean hasNext()
		{
			return wanxcIter.hasNext();
		}

		public int size()
		{
			return UNKNOWN_SIZE;
		}

		public void close()
		{
			wanxcIter.close();
		}
	}

	/** this class computes updated timestamps based on the "local" change counter */
    public class CounterFactory implements ValidityStampFactory
    {
    	private SnmpAdapter adapter;
    	/**
    	 * Built from the layer, which the constructor has set before useCache can create this
    	 * factory.
    	 */
    	private final String stampLabel = "WANXC(" + no.dravivio.im.common.xc.XcConstants.layerString[WanXcLoader.this.layer] + ")";
    	
    	public void setAdapter( SnmpAdapter adapter )
    	{
    		this.adapter = adapter;
    	}
    	
		public ValidityStamp createStamp(Object key)
		{
			String filter = (String)key;
			ValidityStamp result = null;
        	
        	String oid;
        	// A filter with a dot selects a slot and port and uses that counter, otherwise the
        	// per-slot counter. Filter 3 reads axxEdgeSdhXcChangeCount.3, and filter 3.1 reads the
        	// counter of the loader's layer, e.g. axxEdgeSdhXcChangeCountTu3Vc3.3.1.
        	if( filter.indexOf( '.' ) != -1 )
        	{
        		oid = slotPortCountCounterOid;
        	}
        	else
        	{
        		oid = slotCountCounterOid;
        	}
        	oid += "." + filter;
        	
	        Number counter = (Number)adapter.getAttribute( oid, false, null );
    	    // An unreadable counter yields a null stamp after a warning.
    	    if( counter == null )
    	    {
		    	cat.warn( "Failed reading oid " + oid );
    	    }
    	    else
    	    {
				result = new NumberValidityStamp(counter, stampLabel);
	    	}
			return result;
		}
    }
}
