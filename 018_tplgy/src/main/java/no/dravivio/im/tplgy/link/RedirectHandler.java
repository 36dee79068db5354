/*
 * Adapts the fabric type handler interface to a LinkManager: queries have their QueryType
 * translated into a LinkManager kind and are forwarded, and create is forwarded with kind 0.
 * Delete, setAttributes and getAttributes are not supported and always throw
 * UnsupportedOperationException.
 */
package no.dravivio.im.tplgy.link;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.expr.IWhere;
import no.dravivio.im.common.Constants;
import no.dravivio.im.common.fabric.AbstractTypeHandler;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;

/**
 * Forwards queries and creation to the LinkManager.
 * Query types above 4 are mapped by their bit flags:
 * 0x40 gives type 1, 0x20 gives type 2 and 0x80 gives type 3.
 */
public class RedirectHandler extends AbstractTypeHandler
{
    private LinkManager mgr;

    public RedirectHandler(LinkManager manager)
    {
        mgr = manager;
    }

    public AxxIterator query(String[] select, IWhere where)
    {
        // The where clause must be an AttributeList holding an Integer QueryType; values up to 4
        // pass unchanged, larger values are tested as bit flags in the order link, trunk,
        // discovery, and if none is set the raw value is forwarded.
        Integer type = (Integer) ((AttributeList)where).getValue("QueryType");
        if(4<type.intValue()){
        	if(Constants.TYPE_LINK == (type.intValue()&Constants.TYPE_LINK)){
        		type = new Integer(LinkManagerMBean.KIND_LINK);
        	}else if(Constants.TYPE_TRUNK == (type.intValue()&Constants.TYPE_TRUNK)){
        		type = new Integer(LinkManagerMBean.KIND_TRUNK);
        	}else if(Constants.TYPE_DISCOVERY == (type.intValue()&Constants.TYPE_DISCOVERY)){
        		type = new Integer(LinkManagerMBean.KIND_DISCOVERY);
        	}
        }
        return mgr.query(type, select, where);
    }

    public MOID create(AttributeList parameters, IStatusFeedback fb) throws MBeanException, IllegalArgumentException
    {
    	// Creation always uses kind 0, whatever the parameters contain.
    	int type = 0;
       	return mgr.create(type, parameters, fb);
    }

    public AttributeList delete(MOID victim, Boolean cascade, IStatusFeedback fb) throws MBeanException, IllegalArgumentException
    {
        throw new UnsupportedOperationException();
    }

    public AttributeList setAttributes(MOID moid, AttributeList atts) throws MBeanException
    {
        throw new UnsupportedOperationException();
    }

    public AttributeList getAttributes(MOID moid, String[] attributes)
    {
        throw new UnsupportedOperationException();
    }

}
