/*
 * Type handler that holds no objects of its own: query returns one shared empty iterator, create
 * throws, delete returns an empty list, and attribute reads and writes go straight to the
 * management server of the context given at construction.
 */
package no.dravivio.im.common.fabric;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.EmptyIterator;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.expr.IWhere;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.OperationException;

/**
 * Simple empty typehandler implementation: queries return nothing,
 * create is refused and delete does nothing. Attributes are read and
 * written directly through the management server.
 * 
 */
public class EmptyTypeHandler extends AbstractTypeHandler {
    /**
     * Static, so every handler hands out the same iterator instance.
     */
    private static final EmptyIterator it = new EmptyIterator();
    private MBeanContext ctx;

    public EmptyTypeHandler(MBeanContext context) {
        this.ctx = context;
    }

    public AxxIterator query(String[] select, IWhere where) {
        return it;
    }

    public MOID create(AttributeList parameters, IStatusFeedback fb) throws MBeanException {
        throw new OperationException("Cannot create objects");
    }

    public AttributeList delete(MOID victim, Boolean cascade, IStatusFeedback fb) throws MBeanException, IllegalArgumentException {
        return new AttributeList();
    }
    public AttributeList setAttributes(MOID moid, AttributeList atts) throws MBeanException {
        ManagementServer ms = ctx.getManagementServer();
        ms.setAttributes(moid, atts);
        // Reads back the written names so the result shows the values the MBean holds after the
        // write.
        return ms.getAttributes(moid, atts.getNames());
    }

    public AttributeList getAttributes(MOID moid,String[] attributes) {
        ManagementServer ms = ctx.getManagementServer();

        try {
            return ms.getAttributes(moid,attributes);
        } catch (MBeanException e) {
            // Only the message of the target exception is kept in the unchecked
            // OperationException.
            throw new OperationException("getAttributes() failed: "+e.getTargetException()
                    .getMessage());
        }
    }
}
