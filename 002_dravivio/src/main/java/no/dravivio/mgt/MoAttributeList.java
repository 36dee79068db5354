/*
 * An AttributeList bound to the MOID of one managed object; the classname, context, object id and
 * resource id accessors delegate to that MOID. Equality and hash code use only the MOID, so two
 * lists for the same object are equal whatever attributes they hold.
 */
package no.dravivio.mgt;

public class MoAttributeList extends AttributeList{
    static final long serialVersionUID = -3969034359456931894L;
    private MOID moid=null;
	public MoAttributeList(MOID m)  {
        super();
        moid = m;
        // The check runs after the assignment, so a null or null-valued MOID aborts construction
        // with IllegalArgumentException.
        if (moid==null || moid.isNull()) {
            throw new IllegalArgumentException("MOID can not be null");    
        }
    }

    public MoAttributeList(MOID m,AttributeList l)  {
        // A null list is replaced by an empty AttributeList(0) before it reaches the superclass.
        super(l==null?new AttributeList(0):l);
        moid = m;
        if (moid==null || moid.isNull()) {
            throw new IllegalArgumentException("MOID can not be null for attribute set "+l.toString());    
        }
    }
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("\nMoAttributeList["+moid.toString()+"\n");
        sb.append(toColumnString());
        return sb.toString();
    }
    public MOID getMOID() {
        return moid;    
    }
    
    public String getClassname() {
        return moid.getClassname();
    }
    public String getContext() {
        return moid.getContext();
    }
    public OID getObjectId() {
        return moid.getObjectId();
    }
    public RID getResourceId() {
        return moid.getResourceId();
    }
    /**
     * Returns this same object, so changes made through the result change this list.
     */
    public AttributeList getAttributeList() {
        return this;
    }
    public boolean equals(Object o) {
        boolean res=false;
        if (o instanceof MoAttributeList) {
            MoAttributeList l = (MoAttributeList)o;
            res = l.getMOID().equals(moid);
        } 
        return res;
    }
    
    public int hashCode() {
        return moid.hashCode();
    }
}
