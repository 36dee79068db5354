/*
 * Supplies the table name axxMefConfigCosValueGroupEntry to the inherited index-resolving add-row
 * strategy.
 */
package no.dravivio.im.AXXEDGE.es;

/**
 * CosValueGroupAddRowStrategy
 * 
 */
public class CosValueGroupAddRowStrategy extends ResolveIndexAddRowStrategy
{
    /**
     * @see no.dravivio.im.AXXEDGE.es.ResolveIndexAddRowStrategy#getTableOid()
     */
    protected String getTableOid()
    {
        return "axxMefConfigCosValueGroupEntry";
    }
}
