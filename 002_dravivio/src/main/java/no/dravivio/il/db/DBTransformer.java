package no.dravivio.il.db;

import no.dravivio.common.expr.Add;
import no.dravivio.common.expr.And;
import no.dravivio.common.expr.BinaryOp;
import no.dravivio.common.expr.BoolVal;
import no.dravivio.common.expr.Div;
import no.dravivio.common.expr.Equal;
import no.dravivio.common.expr.ExpVisitor;
import no.dravivio.common.expr.Expression;
import no.dravivio.common.expr.Greater;
import no.dravivio.common.expr.GreaterEqual;
import no.dravivio.common.expr.Less;
import no.dravivio.common.expr.LessEqual;
import no.dravivio.common.expr.Mul;
import no.dravivio.common.expr.Not;
import no.dravivio.common.expr.NotEqual;
import no.dravivio.common.expr.NumberVal;
import no.dravivio.common.expr.Or;
import no.dravivio.common.expr.StringVal;
import no.dravivio.common.expr.Sub;
import no.dravivio.common.expr.Variable;
import no.dravivio.common.javacc.ParseException;
import no.dravivio.mgt.MOID;

/**
 * Turns a query expression of the log storages (e.g. "Function='Login' AND UserId='admin'") into
 * the condition of an SQL WHERE clause; {@link #toString()} gives the result.
 * <p>
 * A MOID compared with a MOID column ("Source" or "NE") becomes the comparison of its three
 * columns: Source='MOID[cls,oid,rid]' gives Source_Class='cls' AND Source_Oid='oid' AND
 * Source_Rid='rid'. Column names are written quoted in upper case ("FUNCTION"), so a column named
 * like a reserved word works; texts are quoted with their quotes doubled.
 */
public class DBTransformer implements ExpVisitor {

    protected StringBuffer sb = new StringBuffer();

    /**
     * @throws IllegalArgumentException if the text is no valid expression
     */
    public DBTransformer(String expStr) {
        try {
            Expression exp = Expression.create(expStr);
            exp.accept(this);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid query expression: " + expStr, e);
        }
    }

    /**
     * @return true for the names of the variables that stand for MOIDs stored in three columns
     */
    protected boolean isMoidVarName(Variable var) {
        String name = var.getName();
        return "Source".equalsIgnoreCase(name) || "NE".equalsIgnoreCase(name);
    }

    private void binary(BinaryOp op, String operator) {
        sb.append("(");
        op.getLeft().accept(this);
        sb.append(operator);
        op.getRight().accept(this);
        sb.append(")");
    }

    protected void appendString(String value) {
        sb.append("'").append(value == null ? "" : value.replace("'", "''")).append("'");
    }

    public void visit(And elt) {
        binary(elt, " AND ");
    }

    public void visit(Or elt) {
        binary(elt, " OR ");
    }

    public void visit(Not elt) {
        sb.append("NOT (");
        elt.getOperand().accept(this);
        sb.append(")");
    }

    public void visit(Equal elt) {
        if (!moidComparison(elt.getLeft(), elt.getRight(), "=", " AND ")) {
            elt.getLeft().accept(this);
            sb.append("=");
            elt.getRight().accept(this);
        }
    }

    public void visit(NotEqual elt) {
        if (!moidComparison(elt.getLeft(), elt.getRight(), "<>", " OR ")) {
            binary(elt, "<>");
        }
    }

    /**
     * A MOID variable compared with a MOID text becomes a comparison of its three columns (class,
     * object id, resource id), each by op and joined by join. Returns false, writing nothing, for
     * any other comparison.
     */
    private boolean moidComparison(Expression left, Expression right, String op, String join) {
        if (!(left instanceof Variable && right instanceof StringVal && isMoidVarName((Variable) left))) {
            return false;
        }
        String var = ((Variable) left).getName();
        MOID moid = MOID.createMOID((String) right.evaluate());
        sb.append("(");
        appendColumn(var + "_Class");
        sb.append(op);
        appendString(moid.getClassname());
        sb.append(join);
        appendColumn(var + "_Oid");
        sb.append(op);
        appendString(moid.getObjectId() == null ? null : moid.getObjectId().getId());
        sb.append(join);
        appendColumn(var + "_Rid");
        sb.append(op);
        appendString(moid.getResourceId() == null ? null : moid.getResourceId().getId());
        sb.append(")");
        return true;
    }

    public void visit(Less elt) {
        binary(elt, "<");
    }

    public void visit(LessEqual elt) {
        binary(elt, "<=");
    }

    public void visit(Greater elt) {
        binary(elt, ">");
    }

    public void visit(GreaterEqual elt) {
        binary(elt, ">=");
    }

    public void visit(Add elt) {
        binary(elt, "+");
    }

    public void visit(Sub elt) {
        binary(elt, "-");
    }

    public void visit(Mul elt) {
        binary(elt, "*");
    }

    public void visit(Div elt) {
        binary(elt, "/");
    }

    public void visit(Variable elt) {
        appendColumn(elt.getName());
    }

    protected void appendColumn(String name) {
        sb.append('"').append(name.toUpperCase().replace("\"", "\"\"")).append('"');
    }

    public void visit(StringVal elt) {
        appendString((String) elt.evaluate());
    }

    public void visit(NumberVal elt) {
        sb.append(elt.evaluate());
    }

    public void visit(BoolVal elt) {
        sb.append(((Boolean) elt.evaluate()).booleanValue() ? "1" : "0");
    }

    public String toString() {
        return sb.toString();
    }
}
