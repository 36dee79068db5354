/*
 * Accepts an attribute list only when each termination point given as an SPCBKLM in the where-list
 * equals the value under the same id.
 */
package no.dravivio.im.AXXEDGE.xc;

import java.util.HashMap;
import java.util.Map;

import no.dravivio.im.common.SPCBKLM;
import no.dravivio.mgt.AttributeList;

import org.apache.commons.collections.Predicate;

final class TerminationPointsPredicate implements Predicate {

    private final Map<String, SPCBKLM> tpFilter = new HashMap<>();

    public TerminationPointsPredicate(AttributeList where, String[] tpIds){
        for ( String id: tpIds){
            Object value = where.getValue( id );
            // Ids whose where value is absent or not an SPCBKLM set no condition; with none set,
            // every list matches.
            if ( value instanceof SPCBKLM ){
                tpFilter.put( id,(SPCBKLM) value );
            }
        }
    }

    public boolean evaluate( Object o ) {
        AttributeList list = (AttributeList) o;
        for( Map.Entry<String,SPCBKLM> entry: tpFilter.entrySet() ){
           Object value = list.getValue( entry.getKey() );
           if ( !entry.getValue().equals( value ) ){
               return false;
           }
        }
        return true;
    }
}
