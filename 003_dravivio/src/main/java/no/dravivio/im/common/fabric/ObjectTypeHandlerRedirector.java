/*
 * Adapts an IEntityDomainManagerMBean to IObjectTypeHandler for a single object type. Calls that
 * describe, query or create objects pass the stored type number on to the target. Calls addressed
 * by MOID (delete, attribute get and set, batch delete and set) go through unchanged. supports()
 * filters MOIDs with a regular expression over their class name. query() renames where-clause
 * attributes through a name map before delegating.
 */
package no.dravivio.im.common.fabric;

import java.util.Iterator;
import java.util.regex.Pattern;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.expr.IWhere;
import no.dravivio.im.common.feedback.IMultiStatusFeedback;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanAttributeInfo;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MoAttributeList;

public class ObjectTypeHandlerRedirector implements IObjectTypeHandler {

    private IEntityDomainManagerMBean target;

    /**
     * Type number passed to each target call that takes one: select and where info, query, create
     * and batchCreate.
     */
    private int type;

    /**
     * Maps query attribute names to target attribute names: the key is looked up with getValue()
     * and the value is the name sent on.
     */
    private AttributeList nameMap;

    private String supportedClass;

    public ObjectTypeHandlerRedirector(IEntityDomainManagerMBean _target, int targetType) {
        // The pattern ".*" matches any class name, and the empty map leaves every where attribute
        // under its own name.
        this(_target, targetType, ".*", new AttributeList());
    }

    /**
     * 
     * @param _target The target manager which is the original implementation
     * @param targetType The target managers type.
     * @param className A regular expression. Only MOIDs whose class matches the expression
     * are accepted by the supports() method.
     * @param attNameMap Maps attribute names between query and target type (this). setAttributes() and getAttributes() does not re-map
     */
    public ObjectTypeHandlerRedirector(IEntityDomainManagerMBean _target, int targetType, String className, AttributeList attNameMap) {
        this.target = _target;
        this.type = targetType;
        this.nameMap = attNameMap;
        this.supportedClass = className;
    }

    public boolean supports(MOID moid) {
        boolean rc = false;
        String mClass = moid.getClassname();
        // Pattern.matches requires the whole class name to match, so a pattern "a.B" accepts "a.B"
        // but not "x.a.B".
        rc = Pattern.matches(supportedClass, mClass);
        return rc;
    }

    public MBeanAttributeInfo[] getSelectInfo() {
        return target.getSelectInfo(type);
    }

    public MBeanAttributeInfo[] getWhereInfo() {
        return target.getWhereInfo(type);
    }

    public AxxIterator query(String[] select, IWhere where) {
        IWhere _where = where;
        // Only AttributeList where clauses are renamed; any other IWhere reaches the target as
        // given.
        if (where instanceof AttributeList) {
            // remap attribute names...
            AttributeList aWhere = (AttributeList) where;
            // A new list is built, so the caller's where clause is left as it was. For example,
            // with the map holding Name to Label, a where of Name=foo is sent as Label=foo.
            AttributeList _aWhere = new AttributeList();
            Iterator iter = aWhere.iterator();
            while (iter.hasNext()) {
                Attribute att = (Attribute) iter.next();
                String name = (String) nameMap.getValue(att.getName());
                // An attribute with no entry in the name map is passed on under its own name.
                _aWhere.set(null != name ? name : att.getName(), att.getValue());
            }
            _where = _aWhere;
        }
        return target.query(type, select, _where);
    }

    public MOID create(AttributeList parameters, IStatusFeedback fb) throws MBeanException,
 IllegalArgumentException {
        return target.create(type, parameters, fb);
    }

    public AttributeList delete(MOID victim, Boolean cascade, IStatusFeedback fb) throws MBeanException,
 IllegalArgumentException {
        // The MOID alone identifies the object, so no type number is passed here or in the other
        // MOID-based calls below.
        return target.delete(victim, cascade, fb);
    }


    public AttributeList setAttributes(MOID moid, AttributeList atts) throws MBeanException {
        return target.setAttributes(moid, atts);
    }

    public AttributeList getAttributes(MOID moid, String[] attributes) {
        return target.getAttributes(moid, attributes);
    }

    public AxxIterator batchCreate(AttributeList[] parameters, IStatusFeedback fb) throws MBeanException,
 IllegalArgumentException {
        return target.batchCreate(type, parameters, fb);
    }

    public AxxIterator batchDelete(MOIDList victims, Boolean cascade, IStatusFeedback fb) throws MBeanException,
 IllegalArgumentException {
        return target.batchDelete(victims, cascade, fb);
    }

    public AxxIterator batchSet(MoAttributeList[] moAtts, IStatusFeedback fb) throws MBeanException,
 IllegalArgumentException {
        return target.batchSet(moAtts, fb);
    }

    public AttributeList delete(IMultiStatusFeedback mfb, MOID victim, Boolean cascade) throws MBeanException,
 IllegalArgumentException {
        return target.delete(mfb, victim, cascade);
    }
}
