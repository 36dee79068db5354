/*
 * Empty class with no fields or methods, so it holds no state.
 */
package no.dravivio.bs.esc.v1;

public class BandwidthProfileTable {

}
