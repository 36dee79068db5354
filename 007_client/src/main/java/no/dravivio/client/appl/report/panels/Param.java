/*
 * Report parameter widgets; call setId first, since values and labels may depend on it.
 */
package no.dravivio.client.appl.report.panels;

import java.util.Map;

interface Param {

	void setId(String id);

	void getValues(Map ht);

	String getLabel();

}
