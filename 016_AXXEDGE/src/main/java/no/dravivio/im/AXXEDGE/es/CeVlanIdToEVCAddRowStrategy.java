/*
 * Add-row strategy whose only change is the table OID "axxMefConfigCeVlanIdToEvcEntry".
 */
package no.dravivio.im.AXXEDGE.es;

public class CeVlanIdToEVCAddRowStrategy extends ResolveIndexAddRowStrategy {

    @Override
    protected String getTableOid() {
        return "axxMefConfigCeVlanIdToEvcEntry";
    }
}
