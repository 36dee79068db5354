package no.dravivio.mgt;

import java.util.LinkedHashMap;

/**
 * The parameters of an operation by name, in signature order: the type name of each, or for an
 * {@link MoAttributeList} parameter an empty list of the class it is for.
 */
public class OperationParamMap extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;
}
