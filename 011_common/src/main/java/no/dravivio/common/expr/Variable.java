/*
 * Looks up a named value in the variables map passed to evaluate; a null map yields null.
 */
package no.dravivio.common.expr;

import java.util.Map;

public class Variable extends Value {
	private String name;
	
	public Variable(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public Object evaluate(Map vars) {
		Object val;
		if (vars != null) {
			val = vars.get(name);
			// An entry that is itself a Variable is resolved against the same map, so x mapped to
			// Variable y, with y mapped to 5, gives 5.
			if (val instanceof Variable) {
				val = ((Variable)val).evaluate(vars);
			}
		} else {
			val = null;
		}
		
		return val;
	}
	
	public void accept(ExpVisitor visitor) {
		visitor.visit(this);
	}
}
