package no.dravivio.common.expr;

import java.io.Serializable;

/**
 * The selection of a query: which objects a query returns. Implemented by expressions and by the
 * attribute lists and where objects of the management layer.
 */
public interface IWhere extends Serializable {

	/**
	 * @return the selection as text; two selections with the same text select the same objects
	 */
	String getStatement();
}
