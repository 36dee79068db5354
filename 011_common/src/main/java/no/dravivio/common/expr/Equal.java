/*
 * Compares two sub-expressions and yields a Boolean. The static equals helper unwraps value
 * wrappers before comparing, and evaluate relies on it.
 */
package no.dravivio.common.expr;

import java.util.Map;

import no.dravivio.common.val.AxxString;
import no.dravivio.common.val.AxxValue;

public class Equal extends BinaryOp {
	public Equal (Expression left, Expression right) {
		super(left, right);
	}

	public Object evaluate(Map vars) {
		Boolean result = Boolean.FALSE;
		
		Object lval = left.evaluate(vars);
		// With a non-null left value, the right side is evaluated through evaluateConverted, which
		// is given the left value. With a null left value, only a null right value counts as
		// equal.
		if (lval != null) {
			Object rval = right.evaluateConverted(lval, vars);
			result = equals(lval, rval);
		} else {
			Object rval = right.evaluate(vars);
			result = rval == null;
		}
		
		return result;
	}
	
	public void accept(ExpVisitor visitor) {
		visitor.visit(this);
	}

	/**
	 * Two AxxValue operands compare by getValue(), and an AxxString left with a plain String right
	 * compare by value(). A null left equals only null, and otherwise Object.equals decides.
	 */
	public static Boolean equals(Object val1, Object val2) {
		Boolean result;
		
		if (val1 instanceof AxxValue && val2 instanceof AxxValue) {
			Object lObj = ((AxxValue)val1).getValue();
			Object rObj = ((AxxValue)val2).getValue();
			result = lObj.equals(rObj);
		} else if (val1 instanceof AxxString && val2 instanceof String) {
			String str1 = ((AxxString)val1).value();
			String str2 = (String)val2;
			result = str1.equals(str2);
		} else if (val1 == null) {
			result = val2 == null;
		} else {
			result = val1.equals(val2);
		}
		return result;
	}
}
