package no.dravivio.bs.gvp;

import no.dravivio.bs.util.MOIDContext;
import no.dravivio.mgt.MOID;

/**
 * Gives the resolvers of the variables of maps. A variable is resolved as a label template id
 * against the MOID (see {@link MOIDContext}): e.g. MOID, CLASS, OID, RID, SLOT, PORT, INDEX,
 * mo.&lt;attribute&gt;, ne.&lt;id&gt;.
 */
public class VariableResolverFactory {

    private VariableResolverFactory() {
    }

    /**
     * @param varName the name of the variable, without the escape characters
     * @return its resolver; null for an empty name
     */
    public static VariableResolver getVariableResolver(final String varName) {
        if (varName == null || varName.length() == 0) {
            return null;
        }
        return new VariableResolver() {
            public Object resolve(MOID moid) throws Exception {
                String value = new MOIDContext(moid).getContext(varName);
                if (value == null) {
                    throw new IllegalArgumentException("Variable " + varName + " has no value for " + moid);
                }
                return value;
            }
        };
    }
}
