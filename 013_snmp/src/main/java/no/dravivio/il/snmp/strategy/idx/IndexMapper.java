package no.dravivio.il.snmp.strategy.idx;

import no.dravivio.il.snmp.SnmpAdapter;

/**
 * Makes one part of an SNMP row index from the parts of an MBean's index. Built by
 * IndexBuilder.getMappers from an &lt;oidFormat&gt; element.
 */
public abstract class IndexMapper {

    /**
     * @param parts the parts of the MBean's index ("3.2" gives {"3", "2"})
     * @param adapter the adapter of the network element, for mappers that read the NE
     * @return the index part
     */
    public abstract String map(String[] parts, SnmpAdapter adapter);

    /**
     * Part n (1-based) of the input, plus an offset when the part is a number; with rest set,
     * parts n to the end joined by ".".
     */
    static class PartMapper extends IndexMapper {
        private final int part;
        private final boolean rest;
        private final int offset;

        PartMapper(int part, boolean rest, int offset) {
            this.part = part;
            this.rest = rest;
            this.offset = offset;
        }

        public String map(String[] parts, SnmpAdapter adapter) {
            if (part > parts.length) {
                throw new IllegalArgumentException("Index has no part " + part + ": " + String.join(".", parts));
            }
            if (rest) {
                StringBuffer sb = new StringBuffer();
                for (int i = part - 1; i < parts.length; i++) {
                    if (sb.length() > 0) {
                        sb.append('.');
                    }
                    sb.append(parts[i]);
                }
                return sb.toString();
            }
            String value = parts[part - 1];
            if (offset != 0) {
                value = String.valueOf(Long.parseLong(value) + offset);
            }
            return value;
        }
    }

    /**
     * A fixed part.
     */
    static class ConstantMapper extends IndexMapper {
        private final String value;

        ConstantMapper(String value) {
            this.value = value;
        }

        public String map(String[] parts, SnmpAdapter adapter) {
            return value;
        }
    }

    /**
     * The value the NE holds for a MIB object at an index made by inner mappers, e.g. the ifIndex
     * of slot.port read from "xPortIfIndex[$1.$2]".
     */
    static class LookupMapper extends IndexMapper {
        private final String oidName;
        private final IndexMapper[] inner;
        private final int offset;

        LookupMapper(String oidName, IndexMapper[] inner, int offset) {
            this.oidName = oidName;
            this.inner = inner;
            this.offset = offset;
        }

        public String map(String[] parts, SnmpAdapter adapter) {
            String oid = oidName + "." + IndexBuilder.join(parts, inner, adapter);
            Object value = adapter.getAttribute(oid, true, null);
            if (value == null) {
                throw new IllegalArgumentException("No value for index lookup " + oid);
            }
            if (offset != 0) {
                return String.valueOf(Long.parseLong(value.toString()) + offset);
            }
            return value.toString();
        }
    }
}
