package no.dravivio.common.expr;

/**
 * A visitor that walks the whole tree, left operand before right, and does nothing else.
 * Subclasses override the methods of the nodes they look at.
 */
public class TraversingVisitor implements ExpVisitor {

	/**
	 * Visits both operands of a node.
	 *
	 * @param elt the node
	 */
	protected void visitOperands(BinaryOp elt) {
		elt.getLeft().accept(this);
		elt.getRight().accept(this);
	}

	public void visit(And elt) {
		visitOperands(elt);
	}

	public void visit(Or elt) {
		visitOperands(elt);
	}

	public void visit(Not elt) {
		elt.getOperand().accept(this);
	}

	public void visit(Equal elt) {
		visitOperands(elt);
	}

	public void visit(NotEqual elt) {
		visitOperands(elt);
	}

	public void visit(Less elt) {
		visitOperands(elt);
	}

	public void visit(LessEqual elt) {
		visitOperands(elt);
	}

	public void visit(Greater elt) {
		visitOperands(elt);
	}

	public void visit(GreaterEqual elt) {
		visitOperands(elt);
	}

	public void visit(Add elt) {
		visitOperands(elt);
	}

	public void visit(Sub elt) {
		visitOperands(elt);
	}

	public void visit(Mul elt) {
		visitOperands(elt);
	}

	public void visit(Div elt) {
		visitOperands(elt);
	}

	public void visit(Variable elt) {
	}

	public void visit(StringVal elt) {
	}

	public void visit(NumberVal elt) {
	}

	public void visit(BoolVal elt) {
	}
}
