package no.dravivio.common.expr;

import java.util.Date;
import java.util.Map;

import no.dravivio.common.val.AxxValue;

/**
 * Base of the ordering comparisons. The right operand is converted to the type of the left one;
 * numbers compare by value, dates by time, other comparable values by their natural order. A
 * missing or incomparable operand makes the comparison false.
 */
public abstract class Relation extends BinaryOp {

	private static final long serialVersionUID = -7230046406431541185L;

	public Relation(Expression left, Expression right) {
		super(left, right);
	}

	public Object evaluate(Map vars) {
		Object lval = left.evaluate(vars);
		if (null == lval) {
			return Boolean.FALSE;
		}
		Object rval = right.evaluateConverted(lval, vars);
		lval = plain(lval);
		rval = plain(rval);
		Integer cmp = null;
		if (lval instanceof Number && rval instanceof Number) {
			cmp = Integer.valueOf(Double.compare(((Number) lval).doubleValue(), ((Number) rval).doubleValue()));
		} else if (lval instanceof Comparable && null != rval && lval.getClass().isInstance(rval)) {
			cmp = Integer.valueOf(((Comparable) lval).compareTo(rval));
		}
		return Boolean.valueOf(null != cmp && holds(cmp.intValue()));
	}

	private static Object plain(Object val) {
		if (val instanceof AxxValue) {
			return ((AxxValue) val).getValue();
		}
		if (val instanceof Date) {
			return Long.valueOf(((Date) val).getTime());
		}
		return val;
	}

	/**
	 * @param cmp negative, zero or positive as the left operand is less than, equal to or greater
	 *        than the right one
	 * @return whether the relation holds
	 */
	protected abstract boolean holds(int cmp);
}
