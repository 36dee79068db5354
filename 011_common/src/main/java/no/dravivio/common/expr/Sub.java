/*
 * Subtracts the right sub-expression from the left. The left value's type picks Integer, Long or
 * Double arithmetic, and the right value must be a Number converted to that type.
 */
package no.dravivio.common.expr;

import java.util.Map;

public class Sub extends BinaryOp {
	public Sub(Expression left, Expression right) {
		super(left, right);
	}

	public Object evaluate(Map vars) {
		Object result = null;
		
		Object lval = left.evaluate(vars);
		Object rval = right.evaluate(vars);
		
		// The right side follows the left's type, so Long 10 minus Double 2.9 gives Long 10 - 2 =
		// 8.
		if (lval instanceof Integer) {
			result = new Integer(((Integer)lval).intValue() - ((Number)rval).intValue());
		} else if (lval instanceof Long) {
			result = new Long(((Long)lval).longValue() - ((Number)rval).longValue());
		} else if (lval instanceof Double) {
			result = new Double(((Double)lval).doubleValue() - ((Number)rval).doubleValue());
		} else {
			// A non-numeric or null left value ends evaluation with IllegalArgumentException.
			throw new IllegalArgumentException("Cannot subtract" + rval + " from " + lval);
		}
		
		return result;
	}

	public void accept(ExpVisitor visitor) {
		visitor.visit(this);
	}
}
