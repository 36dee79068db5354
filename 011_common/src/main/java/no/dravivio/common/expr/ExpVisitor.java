package no.dravivio.common.expr;

/**
 * Visits the nodes of an expression tree, one method per node class. A node calls the method of
 * its class from {@link Expression#accept(ExpVisitor)}; visiting the operands is up to the
 * visitor (see {@link TraversingVisitor}).
 */
public interface ExpVisitor {

	void visit(And elt);

	void visit(Or elt);

	void visit(Not elt);

	void visit(Equal elt);

	void visit(NotEqual elt);

	void visit(Less elt);

	void visit(LessEqual elt);

	void visit(Greater elt);

	void visit(GreaterEqual elt);

	void visit(Add elt);

	void visit(Sub elt);

	void visit(Mul elt);

	void visit(Div elt);

	void visit(Variable elt);

	void visit(StringVal elt);

	void visit(NumberVal elt);

	void visit(BoolVal elt);
}
