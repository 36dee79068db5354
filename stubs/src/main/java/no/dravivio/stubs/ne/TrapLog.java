/*
 * Plain stand-in for a network element (a device), not code of the product: the log the stand-in
 * NE (StandInNE) keeps of its traps, in a table of its MIB as the NE keeps it.
 */
package no.dravivio.stubs.ne;

import com.normevan.mibcompiler.MIBNode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

/**
 * The rules of the trap log, one a line ('#' starts a comment): "logEntry columnPrefix
 * variablePrefix [typeColumn]". A trap with the variable of the log's first column (its index:
 * variablePrefix and the column's name after columnPrefix) is logged as the row of that number:
 * a column columnPrefix + X takes the value of the trap's variable variablePrefix + X, the
 * typeColumn the trap's specific type, the other columns what a new row gets.
 */
class TrapLog {

    private final NeValues values;
    private final List<String[]> rules = new ArrayList<String[]>();

    TrapLog(File file, NeValues values) throws IOException {
        this.values = values;
        for (String line : Files.readAllLines(file.toPath())) {
            String[] f = line.replaceAll("#.*", "").trim().split("\\s+");
            if (f.length >= 3) {
                rules.add(f);
            }
        }
    }

    int size() {
        return rules.size();
    }

    /**
     * @param vbs the variables of the trap
     * @param specific its specific type
     */
    void log(List<VariableBinding> vbs, int specific) {
        Map<String, Variable> trap = new HashMap<String, Variable>();
        for (VariableBinding vb : vbs) {
            MIBNode node = values.node(vb.getOid());
            if (node != null) {
                trap.put(node.getName(), vb.getVariable());
            }
        }
        for (String[] rule : rules) {
            MIBNode entry = values.node(values.resolveOid(rule[0]));
            MIBNode[] columns = entry.getChildren();
            Variable number = trap.get(rule[2] + columns[0].getName().substring(rule[1].length()));
            if (number == null) {
                continue;
            }
            OID row = new OID(new int[] {number.toInt()});
            values.fillNewRow(entry, row);
            for (MIBNode column : columns) {
                Variable v = column.getName().equals(rule.length > 3 ? rule[3] : null) ? new Integer32(specific)
                    : trap.get(rule[2] + column.getName().substring(rule[1].length()));
                if (v != null) {
                    values.map().put(new OID(column.getOID().toString()).append(row), v);
                }
            }
        }
    }
}
