/*
 * Adds two sub-expressions. The left value's runtime type picks Long, Integer or Double addition,
 * and any other left value turns the step into string concatenation. Visitors reach the node
 * through accept.
 */
package no.dravivio.common.expr;

import java.util.Map;

public class Add extends BinaryOp {
	public Add(Expression left, Expression right) {
		super(left, right);
	}

	public Object evaluate(Map vars) {
		Object result = null;
			
		Object lval = left.evaluate(vars);
		Object rval = right.evaluate(vars);
		
		// The right value is cast to Number and converted to the left's type, so Integer 3 plus
		// Double 2.5 gives Integer 5. A non-numeric left such as "a" with 1 gives "a1", and a null
		// left gives text starting with "null".
		if (lval instanceof Long) {
			result = new Long(((Long)lval).longValue() + ((Number)rval).longValue());
		} else if (lval instanceof Integer) {
			result = new Integer(((Integer)lval).intValue() + ((Number)rval).intValue());
		} else if (lval instanceof Double) {
			result = new Double(((Double)lval).doubleValue() + ((Number)rval).doubleValue());
		} else {
			result = String.valueOf(lval) + String.valueOf(rval);
		}
		return result;
	}

	public void accept(ExpVisitor visitor) {
		visitor.visit(this);
	}
}
