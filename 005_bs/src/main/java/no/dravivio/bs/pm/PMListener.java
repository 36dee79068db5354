/*
 * Callback that receives collected performance data; Monitor and PMRepository implement it.
 */
package no.dravivio.bs.pm;

public interface PMListener {

	public void handlePMData(Object data);

}
