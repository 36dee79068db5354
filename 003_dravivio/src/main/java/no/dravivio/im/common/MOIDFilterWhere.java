package no.dravivio.im.common;

/*
 * MOIDFilterWhere: Represents a query filter on an attribute name, an operator and a value.
 */
public class MOIDFilterWhere {

	public MOIDFilterWhere(String attributeName, Integer operator, Long value) {
	}

}
