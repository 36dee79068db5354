package no.dravivio.il.snmp.strategy.idx;

import java.util.ArrayList;
import java.util.List;

import no.dravivio.common.Logger;
import no.dravivio.il.snmp.SnmpAdapter;

/**
 * Turns an MBean's index into the row index of an SNMP column, as given by an oidFormat element:
 * &lt;oidFormat value="$2.$1" offsets="0,-1"/&gt;.
 * <p>
 * The format is a list of parts separated by ".": "$n" is part n (1-based) of the MBean's index,
 * "$n*" the parts from n to the end, a plain word a fixed part, and "name[format]" the value the
 * NE holds for MIB object name at the index made by the inner format. The optional offsets, one
 * per part separated by ",", are added to numeric parts. With index "3.2", "$2.$1" gives "2.3",
 * "1.$1*" gives "1.3.2" and "$1.$2" with offsets "0,-1" gives "3.1".
 */
public class IndexBuilder {

    private static Logger log = Logger.getLogger();

    private IndexBuilder() {
    }

    /**
     * @param index the MBean's index, e.g. "3.2"
     * @param mappers the mappers of the format
     * @param adapter the adapter, for lookup parts
     * @return the SNMP row index
     */
    public static String buildIndex(String index, IndexMapper[] mappers, SnmpAdapter adapter) {
        String[] parts = (index == null || index.length() == 0) ? new String[0] : index.split("\\.");
        return join(parts, mappers, adapter);
    }

    static String join(String[] parts, IndexMapper[] mappers, SnmpAdapter adapter) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < mappers.length; i++) {
            String part = mappers[i].map(parts, adapter);
            if (part.length() == 0) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(part);
        }
        return sb.toString();
    }

    /**
     * @param format the format
     * @param offsetsStr the offsets, or null
     * @return the mappers, or null when the format or the offsets cannot be parsed
     */
    public static IndexMapper[] getMappers(String format, String offsetsStr) {
        if (format == null || format.trim().length() == 0) {
            return null;
        }
        try {
            List<String> tokens = split(format.trim());
            int[] offsets = new int[tokens.size()];
            if (offsetsStr != null && offsetsStr.trim().length() > 0) {
                String[] o = offsetsStr.split(",");
                if (o.length > offsets.length) {
                    throw new IllegalArgumentException("More offsets than parts");
                }
                for (int i = 0; i < o.length; i++) {
                    offsets[i] = Integer.parseInt(o[i].trim());
                }
            }
            IndexMapper[] mappers = new IndexMapper[tokens.size()];
            for (int i = 0; i < mappers.length; i++) {
                mappers[i] = parseToken(tokens.get(i), offsets[i]);
            }
            return mappers;
        } catch (RuntimeException e) {
            log.error("Bad index format '" + format + "' / offsets '" + offsetsStr + "': " + e.getMessage());
            return null;
        }
    }

    private static IndexMapper parseToken(String token, int offset) {
        if (token.length() == 0) {
            throw new IllegalArgumentException("Empty part");
        }
        int bracket = token.indexOf('[');
        if (bracket > 0) {
            if (!token.endsWith("]")) {
                throw new IllegalArgumentException("Unclosed [ in " + token);
            }
            String inner = token.substring(bracket + 1, token.length() - 1);
            IndexMapper[] innerMappers = getMappersStrict(inner);
            return new IndexMapper.LookupMapper(token.substring(0, bracket), innerMappers, offset);
        }
        if (token.charAt(0) == '$') {
            boolean rest = token.endsWith("*");
            String num = token.substring(1, rest ? token.length() - 1 : token.length());
            int part = Integer.parseInt(num);
            if (part < 1) {
                throw new IllegalArgumentException("Part numbers start at 1: " + token);
            }
            return new IndexMapper.PartMapper(part, rest, offset);
        }
        if (token.indexOf('$') != -1 || token.indexOf(']') != -1) {
            throw new IllegalArgumentException("Bad part " + token);
        }
        return new IndexMapper.ConstantMapper(token);
    }

    private static IndexMapper[] getMappersStrict(String format) {
        List<String> tokens = split(format);
        IndexMapper[] mappers = new IndexMapper[tokens.size()];
        for (int i = 0; i < mappers.length; i++) {
            mappers[i] = parseToken(tokens.get(i), 0);
        }
        return mappers;
    }

    /**
     * Splits at the dots outside brackets.
     */
    private static List<String> split(String format) {
        List<String> tokens = new ArrayList<String>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c == '[') {
                depth++;
            } else if (c == ']') {
                depth--;
                if (depth < 0) {
                    throw new IllegalArgumentException("Unbalanced ]");
                }
            } else if (c == '.' && depth == 0) {
                tokens.add(format.substring(start, i));
                start = i + 1;
            }
        }
        if (depth != 0) {
            throw new IllegalArgumentException("Unbalanced [");
        }
        tokens.add(format.substring(start));
        return tokens;
    }
}
