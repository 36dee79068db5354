/*
 * Manages the circuit-info table, where each row holds a numbered text that packs connection type,
 * protection, A and Z ends, customer and description. Queries read the whole table through the
 * bulk-transfer MBean and decode each row's text into separate attributes. create encodes those
 * attributes into one text and stores it under the lowest free index, and delete frees the index
 * again. Free indexes come from a cache that is filled from a full query on first use and kept in
 * step by create and delete, which are synchronized on the handler to guard it.
 */
package no.dravivio.im.AXXEDGE.xc;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.expr.IWhere;
import no.dravivio.common.msg.ApplicationException;
import no.dravivio.common.msg.CommunicationException;
import no.dravivio.im.common.bulk.BulkTransfer;
import no.dravivio.im.common.bulk.BulkTransferMBean;
import no.dravivio.im.common.bulk.XcTable2;
import no.dravivio.im.common.xc.AbstractXcTypeHandler;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.InstanceNotFoundException;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;

import org.apache.commons.collections.Transformer;

/**
 * Handler for the SNC info table
 */
public class SncInfoHandler extends AbstractXcTypeHandler
{
    private static final String CLNAME = "no.dravivio.im.common.xc.CircuitInfo";
    private static final String escape = "%";
    /**
     * One shared transformer, applied to every row returned by _query.
     */
    private static SNCInfoTransformer sncTrans = new SNCInfoTransformer();
    // Cache of used indexes, so the table need not be read on every create

    private Set idxCacheSet = null;

    public SncInfoHandler( MBeanContext context )
    {
        addSupportedClass( CLNAME );
    }

    protected String getOIDClass()
    {
        return "axxEdgeSdhXcCircuitEntry";
    }

    public AxxIterator query( String[] select, IWhere where )
    {
        AxxIterator result = null;
        boolean execute = true;
        // Tries _query up to four times, sleeping one second after each of the first three
        // failures; the fourth failure is wrapped in a CommunicationException carrying the last
        // cause.
        for ( int i = 0; execute && i < 4; i++ ) {
            try
            {
                result = _query( select, where );
                execute = false;
            }
            catch ( Exception e )
            {
                if ( i >= 3 ) // last attempt
                {
                    String msg = "Failed retrieving bulk circuit info - " + e.getMessage();
                    CommunicationException ce = new CommunicationException( msg, e );
                    throw ce;
                }
                else
                {
                    try
                    {
                        Thread.sleep( 1000 );
                    }
                    catch ( InterruptedException e1 )
                    {
                        // Restores the interrupt flag before giving up early, so callers further
                        // up can still see the interruption.
                        Thread.currentThread().interrupt();
                        throw new CommunicationException( "Failed retrieving bulk circuit info - " + e.getMessage(), e );
                    }
                }
            }

        }
        return result;
    }


    private AxxIterator _query( String[] select, IWhere where ) throws Exception
    {

        AxxIterator result = null;
        XcTable2 table = null;
        try
        {

            BulkTransferMBean bulk = (BulkTransferMBean) MBeanProxy.findInstance( BulkTransfer.class, getContext() );
            if ( bulk == null )
            {
                throw new CommunicationException( "Failed retrieving bulk topology - no bulk mbean" );
            }
            // The select and where arguments play no part here; every circuit-info row is
            // returned.
            table = (XcTable2) bulk.bulkXcData();

            result = table.queryCircuitInfo();

            table.dispose();

        }
        finally
        {
            if ( table != null )
            {
                table.dispose();
            }
        }
        // Each row the caller gets back passes through sncTrans, so callers see SncInfoId and the
        // decoded fields instead of InfoIndex and CircuitInfo.
        return new AxxIteratorWrapper( result, sncTrans );
    }


    /**
     * Decodes the circuit info string into separate attributes.
     */
    private static class SNCInfoTransformer implements Transformer
    {
        /**
         * Transform the element
         *
         * @param o AttributeList to transform
         * @return the transfomed list
         */
        public Object transform( Object o )
        {
            AttributeList atts = (AttributeList) o;
            Attribute ciAtt = atts.removeAttribute( "CircuitInfo" );
            Attribute idxAtt = atts.removeAttribute( "InfoIndex" );
            if ( idxAtt != null )
            {
                atts.add( "SncInfoId", idxAtt.getValue() );
            }
            if ( ciAtt != null )
            {
                String ci = (String) ciAtt.getValue();
                // Only texts in format version 1 are decoded; any other text is dropped, since
                // CircuitInfo was already removed from the list.
                if ( ci.startsWith( "%1%" ) )
                {
                    ci = ci.substring( 3 );
                    // Delimiters are returned as tokens, so position i counts every field, empty
                    // ones included. Non-empty ConnectionType and Protection must be numeric, or
                    // new Integer throws NumberFormatException.
                    StringTokenizer st = new StringTokenizer( ci, escape, true );
                    int i = 0;
                    while ( st.hasMoreTokens() )
                    {
                        String t = st.nextToken();
                        if ( escape.equals( t ) )
                        {
                            i++;
                            continue;
                        }
                        // For example, "%1%3%0%%ZZ%%desc" gives ConnectionType 3, Protection 0,
                        // ZEnd "ZZ" and Description "desc"; the empty AEnd and Customer fields add
                        // no attribute, and tokens past the sixth field are ignored.
                        switch ( i )
                        {
                            case 0:
                                atts.add( "ConnectionType", new Integer( t ) );
                                break;
                            case 1:
                                atts.add( "Protection", new Integer( t ) );
                                break;
                            case 2:
                                atts.add( "AEnd", t );
                                break;
                            case 3:
                                atts.add( "ZEnd", t );
                                break;
                            case 4:
                                atts.add( "Customer", t );
                                break;
                            case 5:
                                atts.add( "Description", t );
                                break;
                        }
                    }

                }
            }
            return atts;
        }


    }

    /**
     * Create a new MOID.
     *
     * @param params  params for the create, can be null
     * @param fb callback to get status
     * @return MOID for the created instance
     */
    public synchronized MOID create( AttributeList params, IStatusFeedback fb )
            throws MBeanException, IllegalArgumentException
    {            
        Integer infoIndex = getFirstFreeIndex();
        try
        {
            RID rid = getContext().getResource().getRID();
            MOID m = new MOID( CLNAME, getOIDClass() + ":" + infoIndex.intValue(), rid );
            ManagementServer server = getContext().getManagementServer();
            // If the index is already in use, reload the cache and pick another one
            server.getAttribute( m, "InfoIndex" );
            // Reaching this line means the probe found a row at that index, so the cache is stale;
            // it is rebuilt from a fresh query and the new pick is used without another probe. An
            // InstanceNotFoundException skips this and keeps the first pick.
            cleanCache();
            infoIndex = getFirstFreeIndex();
        }
        catch ( InstanceNotFoundException e )
        {
        }
        if ( params == null )
        {
            params = new AttributeList();
        }
        // The chosen index goes into the create params; encodeSNCInfo then removes the six text
        // fields from params and replaces them with one CircuitInfo string.
        params.add( "InfoIndex", infoIndex );
        String sncInfo = encodeSNCInfo( params );
        params.add( "CircuitInfo", sncInfo );

        MOID moid = null;
        try
        {
            // Create resource
            moid = getResource().create( CLNAME, null, params );

            // The new instance is also recorded in the container database; a failure in either
            // step surfaces as an ApplicationException listing the params.
            getResource().getContainerDB().create( moid );

            return moid;
        }
        catch ( Exception e )
        {
            throw new ApplicationException( "Could not set SNC info : " + params.toString(), e );
        }

    }

    /**
     * Sets the idxCacheSet to null
     */
    private void cleanCache()
    {
        idxCacheSet = null;
    }


    private String encodeSNCInfo( AttributeList atts )
    {
        // Builds "%1%", then each field value followed by "%", in a fixed order; absent fields
        // leave an empty slot so positions stay aligned for the decoder. The trailing "%" is then
        // cut, so only ConnectionType 3 and Description "desc" give "%1%3%%%%%desc".
        StringBuffer sb = new StringBuffer();
        sb.append( escape );
        sb.append( "1" ); // Format version
        sb.append( escape );
        add( "ConnectionType", sb, atts );
        add( "Protection", sb, atts );
        add( "AEnd", sb, atts );
        add( "ZEnd", sb, atts );
        add( "Customer", sb, atts );
        add( "Description", sb, atts );
        String res = sb.substring( 0, sb.length() - 1 );
        // The limit counts the whole encoded text, version prefix and separators included.
        if ( res.length() > 160 )
        {
            throw new ApplicationException( "Error encoding SNC info. Not enough space : " + res.toString() );
        }
        return res;
    }

    private void add( String attName, StringBuffer sb, AttributeList atts )
    {
        Attribute att = atts.removeAttribute( attName );
        if ( att != null )
        {
            // Any value type is written through toString; ConnectionType and Protection must stay
            // numeric for the decoder to parse them back.
            sb.append( att.getValue().toString() );
        }
        sb.append( escape );
    }

    private Integer getFirstFreeIndex()
    {
        Integer res = null;

        // The cache is filled once from a full table query, which itself retries, and after that
        // is changed only by reservations here, by delete, and by cleanCache.
        if ( idxCacheSet == null )
        {
            idxCacheSet = new HashSet();
            // Pre populate
            AxxIterator it = query( null, null );
            try
            {

                if ( it.hasNext() )
                {
                    while ( it.hasNext() )
                    {
                        Object[] o = it.next_n( it.getPreferredBatchSize() );
                        // Take all elements from the iterator.
                        for ( int i = 0; i < o.length; i++ )
                        {
                            AttributeList atts = (AttributeList) o[i];
                            Integer infoIndex = (Integer) atts.getValue( "SncInfoId" );
                            idxCacheSet.add( infoIndex );
                        }

                    }
                }
                else
                {
                    // If there are no circuit info elements then always start at 0
                    res = new Integer( 0 );
                }
            }
            finally
            {
                it.close();
            }

        }

        boolean execute = true;
        // Scans indexes 0 to 1999 in order for the lowest one not in the cache; for example, with
        // 0, 1 and 3 used, 2 is chosen and added, so the next call gets 4. If all 2000 are taken,
        // the table counts as full.
        for ( int i = 0; execute && i < 2000; i++ )
        {
            Integer tmp = new Integer( i );
            if ( !idxCacheSet.contains( tmp ) )
            {
                res = tmp;
                // Reserve it
                idxCacheSet.add( tmp );
                execute = false;
            }
        }

        if ( res == null )
        {
            throw new ApplicationException( "SNC info table is full" );
        }

        return res;
    }


    public synchronized AttributeList delete( MOID moid, Boolean force, IStatusFeedback fb )
            throws MBeanException, IllegalArgumentException
    {
        // Remove from cache also
        if ( idxCacheSet != null )
        {
            // Frees the index so create can hand it out again; the index is read back from the
            // MOID, which create builds as the OID class, ':' and the index.
            Integer idx = new Integer( MOIDUtil.getIndexPart( moid ) );
            idxCacheSet.remove( idx );
        }

        // The cache entry is dropped before the element delete, so it is freed even if this delete
        // then throws.
        getResource().delete( moid );
        getResource().getContainerDB().delete( moid );
        return null;
    }


}
