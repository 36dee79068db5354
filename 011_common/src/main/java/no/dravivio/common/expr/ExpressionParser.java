package no.dravivio.common.expr;

import no.dravivio.common.javacc.ParseException;

/**
 * Recursive descent parser of the expression grammar given in {@link Expression}.
 */
class ExpressionParser {

	private static final int END = 0;
	private static final int NAME = 1;
	private static final int TEXT = 2;
	private static final int NUMBER = 3;
	private static final int SYMBOL = 4;

	private final String in;
	private int pos = 0;

	/** The current token. */
	private int type;
	private String token;
	private int tokenStart;

	ExpressionParser(String text) {
		this.in = null == text ? "" : text;
	}

	/**
	 * @return the tree of the whole text
	 * @throws ParseException if the text is no expression
	 */
	Expression parse() throws ParseException {
		next();
		Expression e = parseOr();
		if (END != type) {
			throw error("Unexpected '" + token + "'");
		}
		return e;
	}

	private Expression parseOr() throws ParseException {
		Expression e = parseAnd();
		while (isKeyword("OR") || isSymbol("||")) {
			next();
			e = new Or(e, parseAnd());
		}
		return e;
	}

	private Expression parseAnd() throws ParseException {
		Expression e = parseNot();
		while (isKeyword("AND") || isSymbol("&&")) {
			next();
			e = new And(e, parseNot());
		}
		return e;
	}

	private Expression parseNot() throws ParseException {
		if (isKeyword("NOT") || isSymbol("!")) {
			next();
			return new Not(parseNot());
		}
		return parseRelation();
	}

	private Expression parseRelation() throws ParseException {
		Expression e = parseSum();
		if (isKeyword("IN")) {
			// e IN (a, b, ...) is e = a OR e = b OR ...
			next();
			if (!isSymbol("(")) {
				throw error("Missing '('");
			}
			Expression in = null;
			do {
				next();
				Expression eq = new Equal(e, parseSum());
				in = null == in ? eq : new Or(in, eq);
			} while (isSymbol(","));
			if (!isSymbol(")")) {
				throw error("Missing ')'");
			}
			next();
			return in;
		}
		if (SYMBOL == type) {
			String op = token;
			if ("=".equals(op) || "==".equals(op)) {
				next();
				return new Equal(e, parseSum());
			} else if ("!=".equals(op) || "<>".equals(op)) {
				next();
				return new NotEqual(e, parseSum());
			} else if ("<".equals(op)) {
				next();
				return new Less(e, parseSum());
			} else if ("<=".equals(op)) {
				next();
				return new LessEqual(e, parseSum());
			} else if (">".equals(op)) {
				next();
				return new Greater(e, parseSum());
			} else if (">=".equals(op)) {
				next();
				return new GreaterEqual(e, parseSum());
			}
		}
		return e;
	}

	private Expression parseSum() throws ParseException {
		Expression e = parseProduct();
		while (isSymbol("+") || isSymbol("-")) {
			boolean add = "+".equals(token);
			next();
			Expression r = parseProduct();
			e = add ? (Expression) new Add(e, r) : new Sub(e, r);
		}
		return e;
	}

	private Expression parseProduct() throws ParseException {
		Expression e = parseUnary();
		while (isSymbol("*") || isSymbol("/")) {
			boolean mul = "*".equals(token);
			next();
			Expression r = parseUnary();
			e = mul ? (Expression) new Mul(e, r) : new Div(e, r);
		}
		return e;
	}

	private Expression parseUnary() throws ParseException {
		Expression e;
		if (isSymbol("-")) {
			next();
			if (NUMBER == type) {
				e = number("-" + token);
				next();
			} else {
				e = new Sub(new NumberVal(Integer.valueOf(0)), parseUnary());
			}
		} else if (isSymbol("(")) {
			next();
			e = parseOr();
			if (!isSymbol(")")) {
				throw error("Missing ')'");
			}
			next();
		} else if (TEXT == type) {
			e = new StringVal(token);
			next();
		} else if (NUMBER == type) {
			e = number(token);
			next();
		} else if (isKeyword("TRUE") || isKeyword("FALSE")) {
			e = new BoolVal(isKeyword("TRUE"));
			next();
		} else if (NAME == type && !isKeyword("AND") && !isKeyword("OR") && !isKeyword("NOT")) {
			e = new Variable(token);
			next();
		} else {
			throw error(END == type ? "Unexpected end of expression" : "Unexpected '" + token + "'");
		}
		return e;
	}

	private Expression number(String text) throws ParseException {
		try {
			if (text.indexOf('.') >= 0) {
				return new NumberVal(Double.valueOf(text));
			}
			long l = Long.parseLong(text);
			if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
				return new NumberVal(Integer.valueOf((int) l));
			}
			return new NumberVal(Long.valueOf(l));
		} catch (NumberFormatException e) {
			throw error("Bad number '" + text + "'");
		}
	}

	private boolean isKeyword(String word) {
		return NAME == type && word.equalsIgnoreCase(token);
	}

	private boolean isSymbol(String symbol) {
		return SYMBOL == type && symbol.equals(token);
	}

	private ParseException error(String what) {
		return new ParseException(what + " at column " + (tokenStart + 1) + " of \"" + in + "\"");
	}

	/**
	 * Reads the next token.
	 */
	private void next() throws ParseException {
		while (pos < in.length() && Character.isWhitespace(in.charAt(pos))) {
			pos++;
		}
		tokenStart = pos;
		if (pos >= in.length()) {
			type = END;
			token = "";
			return;
		}
		char c = in.charAt(pos);
		if (Character.isLetter(c) || '_' == c) {
			int start = pos;
			while (pos < in.length() && (Character.isLetterOrDigit(in.charAt(pos)) || "_.:".indexOf(in.charAt(pos)) >= 0)) {
				pos++;
			}
			type = NAME;
			token = in.substring(start, pos);
		} else if (Character.isDigit(c)) {
			int start = pos;
			while (pos < in.length() && (Character.isDigit(in.charAt(pos)) || '.' == in.charAt(pos))) {
				pos++;
			}
			type = NUMBER;
			token = in.substring(start, pos);
		} else if ('\'' == c || '"' == c) {
			StringBuffer sb = new StringBuffer();
			pos++;
			while (true) {
				if (pos >= in.length()) {
					throw error("Unterminated text");
				}
				char d = in.charAt(pos++);
				if (d == c) {
					// a doubled quote stands for one quote
					if (pos < in.length() && in.charAt(pos) == c) {
						sb.append(c);
						pos++;
					} else {
						break;
					}
				} else {
					sb.append(d);
				}
			}
			type = TEXT;
			token = sb.toString();
		} else {
			String two = pos + 1 < in.length() ? in.substring(pos, pos + 2) : "";
			if ("==".equals(two) || "!=".equals(two) || "<>".equals(two) || "<=".equals(two) || ">=".equals(two)
					|| "&&".equals(two) || "||".equals(two)) {
				token = two;
				pos += 2;
			} else if ("=<>!+-*/(),".indexOf(c) >= 0) {
				token = String.valueOf(c);
				pos++;
			} else {
				throw error("Unexpected character '" + c + "'");
			}
			type = SYMBOL;
		}
	}
}
