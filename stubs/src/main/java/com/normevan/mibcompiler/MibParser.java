/*
 * Part of the stand-in for the outside MIB compiler com.normevan.mibcompiler (not served by any
 * registry): reads the assignments of an SMI (v1 or v2) MIB module.
 */
package com.normevan.mibcompiler;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads SMI module text into OID definitions and type definitions. It knows the forms
 * "x OBJECT IDENTIFIER ::= {...}", macro invocations such as OBJECT-TYPE, MODULE-IDENTITY,
 * OBJECT-IDENTITY, NOTIFICATION-TYPE (whose value is an OID), TRAP-TYPE (a number, skipped),
 * type assignments and TEXTUAL-CONVENTIONs; IMPORTS, EXPORTS and MACRO definitions are skipped.
 */
class MibParser {

    /** An OID assignment: { first arc... } with the names given to arcs on the way. */
    static class OidDef {
        String name;
        String syntax;
        /** The values the SYNTAX allows, as written ("0..63", "1|3..5"), or null. */
        String range;
        String parent;
        List<Long> arcs = new ArrayList<Long>();
        List<String> arcNames = new ArrayList<String>();
        int line;
    }

    /** A type assignment: name ::= type (the base type as written, or an application type). */
    static class TypeDef {
        String name;
        String type;
    }

    /** One module of a file. */
    static class Module {
        String name;
        List<OidDef> oids = new ArrayList<OidDef>();
        List<TypeDef> types = new ArrayList<TypeDef>();
    }

    private static final String[] APPLICATION_TYPES = {
        "IpAddress", "Counter32", "Gauge32", "TimeTicks", "Opaque", null, "Counter64"
    };

    /** The value range of the type parseType read last, or null. */
    private String range;

    private final List<String> tokens = new ArrayList<String>();
    private final List<Integer> lines = new ArrayList<Integer>();
    private int pos;

    MibParser(String text) throws SyntaxError {
        tokenize(text);
    }

    // ---- tokens

    private void tokenize(String s) throws SyntaxError {
        int line = 1;
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (c == '\n') {
                line++;
                i++;
            } else if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '-' && i + 1 < n && s.charAt(i + 1) == '-') {
                // comment up to the next "--" or the end of the line
                i += 2;
                while (i < n && s.charAt(i) != '\n' && !(s.charAt(i) == '-' && i + 1 < n && s.charAt(i + 1) == '-')) {
                    i++;
                }
                if (i < n && s.charAt(i) == '-') {
                    i += 2;
                }
            } else if (c == '"') {
                int start = line;
                int j = i + 1;
                while (j < n && s.charAt(j) != '"') {
                    if (s.charAt(j) == '\n') {
                        line++;
                    }
                    j++;
                }
                if (j >= n) {
                    throw new SyntaxError("Unterminated string", start);
                }
                add("\"" + s.substring(i + 1, j) + "\"", start);
                i = j + 1;
            } else if (c == '\'') {
                int j = s.indexOf('\'', i + 1);
                if (j < 0 || j + 1 >= n || "HhBb".indexOf(s.charAt(j + 1)) < 0) {
                    throw new SyntaxError("Bad binary or hex string", line);
                }
                add(s.substring(i, j + 2), line);
                i = j + 2;
            } else if (s.startsWith("::=", i)) {
                add("::=", line);
                i += 3;
            } else if (s.startsWith("..", i)) {
                add("..", line);
                i += 2;
            } else if (Character.isLetter(c)) {
                int j = i + 1;
                while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_'
                    || (s.charAt(j) == '-' && !(j + 1 < n && s.charAt(j + 1) == '-')))) {
                    j++;
                }
                while (s.charAt(j - 1) == '-') {
                    j--;
                }
                add(s.substring(i, j), line);
                i = j;
            } else if (Character.isDigit(c) || (c == '-' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
                int j = i + 1;
                while (j < n && Character.isDigit(s.charAt(j))) {
                    j++;
                }
                add(s.substring(i, j), line);
                i = j;
            } else if ("{}()[],;|.<>:=&@*!/^".indexOf(c) >= 0) {
                add(String.valueOf(c), line);
                i++;
            } else {
                throw new SyntaxError("Unexpected character '" + c + "'", line);
            }
        }
    }

    private void add(String token, int line) {
        tokens.add(token);
        lines.add(line);
    }

    private boolean more() {
        return pos < tokens.size();
    }

    private String peek(int ahead) {
        return pos + ahead < tokens.size() ? tokens.get(pos + ahead) : null;
    }

    private int line() {
        if (lines.isEmpty()) {
            return 1;
        }
        return lines.get(Math.min(pos, lines.size() - 1));
    }

    private String next() throws SyntaxError {
        if (!more()) {
            throw new SyntaxError("Unexpected end of file", line());
        }
        return tokens.get(pos++);
    }

    private void expect(String token) throws SyntaxError {
        int at = line();
        String t = next();
        if (!t.equals(token)) {
            throw new SyntaxError("Expected '" + token + "' but found '" + t + "'", at);
        }
    }

    private static boolean isIdentifier(String t) {
        return t != null && Character.isLetter(t.charAt(0));
    }

    private static boolean isNumber(String t) {
        return t != null && (Character.isDigit(t.charAt(0)) || (t.length() > 1 && t.charAt(0) == '-'));
    }

    /** The macros whose invocations assign a value to a name. */
    private static final List<String> MACROS = java.util.Arrays.asList(
        "OBJECT-TYPE", "MODULE-IDENTITY", "OBJECT-IDENTITY", "NOTIFICATION-TYPE", "TRAP-TYPE",
        "OBJECT-GROUP", "NOTIFICATION-GROUP", "MODULE-COMPLIANCE", "AGENT-CAPABILITIES");

    /** Skips a bracketed group whose opening token is the current one. */
    private void skipGroup(String open, String close) throws SyntaxError {
        int at = line();
        expect(open);
        int depth = 1;
        while (depth > 0) {
            if (!more()) {
                throw new SyntaxError("Missing '" + close + "' for '" + open + "'", at);
            }
            String t = next();
            if (t.equals(open)) {
                depth++;
            } else if (t.equals(close)) {
                depth--;
            }
        }
    }

    // ---- modules

    List<Module> parse() throws SyntaxError {
        List<Module> modules = new ArrayList<Module>();
        while (more()) {
            Module m = new Module();
            int at = line();
            m.name = next();
            if (!isIdentifier(m.name)) {
                throw new SyntaxError("Expected a module name but found '" + m.name + "'", at);
            }
            if ("{".equals(peek(0))) {
                skipGroup("{", "}");
            }
            expect("DEFINITIONS");
            while (more() && !"::=".equals(peek(0))) {
                next(); // IMPLICIT TAGS and the like
            }
            expect("::=");
            expect("BEGIN");
            parseBody(m);
            modules.add(m);
        }
        return modules;
    }

    private void parseBody(Module m) throws SyntaxError {
        while (true) {
            int at = line();
            String t = next();
            if (t.equals("END")) {
                return;
            }
            if (t.equals("IMPORTS") || t.equals("EXPORTS")) {
                while (!next().equals(";")) {
                    // skip the list
                }
            } else if (!isIdentifier(t)) {
                throw new SyntaxError("Unexpected '" + t + "'", at);
            } else if ("MACRO".equals(peek(0))) {
                while (!next().equals("END")) {
                    // skip the macro definition
                }
            } else if (Character.isUpperCase(t.charAt(0))) {
                expect("::=");
                TypeDef type = new TypeDef();
                type.name = t;
                type.type = parseTypeAssignment();
                m.types.add(type);
            } else {
                OidDef def = parseValueAssignment(t, at);
                if (def != null) {
                    m.oids.add(def);
                }
            }
        }
    }

    /**
     * name MACRO-NAME clauses ::= value, or name OBJECT IDENTIFIER ::= value.
     *
     * @return the OID definition, or null when the value is not an OID (TRAP-TYPE, numbers)
     */
    private OidDef parseValueAssignment(String name, int at) throws SyntaxError {
        String macro = next();
        String syntax = null;
        String valueRange = null;
        if (macro.equals("OBJECT") && "IDENTIFIER".equals(peek(0))) {
            next();
        } else if (!isIdentifier(macro)) {
            throw new SyntaxError("Unexpected '" + macro + "' after " + name, at);
        } else {
            // clauses up to ::=
            while (!"::=".equals(peek(0))) {
                if (!more()) {
                    throw new SyntaxError("Missing '::=' for " + name, at);
                }
                String t = peek(0);
                if (t.equals("{")) {
                    skipGroup("{", "}");
                } else if (t.equals("SYNTAX") && syntax == null && macro.equals("OBJECT-TYPE")) {
                    next();
                    syntax = parseType();
                    valueRange = range;
                } else if (isIdentifier(t) && Character.isLowerCase(t.charAt(0)) && (MACROS.contains(peek(1))
                    || "OBJECT".equals(peek(1)) && "IDENTIFIER".equals(peek(2)))) {
                    throw new SyntaxError("Missing '::=' for " + name, line());
                } else {
                    next();
                }
            }
        }
        expect("::=");
        if (!"{".equals(peek(0))) {
            next(); // a number (TRAP-TYPE) or another plain value
            return null;
        }
        OidDef def = parseOidValue();
        def.name = name;
        def.syntax = syntax;
        def.range = valueRange;
        def.line = at;
        return def;
    }

    /**
     * { parent 1 }, { iso org(3) dod(6) 1 }, { 1 3 6 }.
     */
    private OidDef parseOidValue() throws SyntaxError {
        OidDef def = new OidDef();
        int at = line();
        expect("{");
        boolean first = true;
        while (!"}".equals(peek(0))) {
            int here = line();
            String t = next();
            if (isNumber(t)) {
                def.arcs.add(Long.parseLong(t));
                def.arcNames.add(null);
            } else if (isIdentifier(t) && "(".equals(peek(0))) {
                next();
                String num = next();
                if (!isNumber(num)) {
                    throw new SyntaxError("Expected a number in " + t + "(...)", here);
                }
                expect(")");
                if (first) {
                    def.parent = t; // a known node given with its number
                } else {
                    def.arcs.add(Long.parseLong(num));
                    def.arcNames.add(t);
                }
            } else if (isIdentifier(t) && first) {
                def.parent = t;
            } else {
                throw new SyntaxError("Unexpected '" + t + "' in OID value", here);
            }
            first = false;
            if (!more()) {
                throw new SyntaxError("Missing '}' in OID value", at);
            }
        }
        next();
        if (def.parent == null && def.arcs.isEmpty()) {
            throw new SyntaxError("Empty OID value", at);
        }
        return def;
    }

    /**
     * The right side of a type assignment: a type, or a TEXTUAL-CONVENTION with its SYNTAX.
     */
    private String parseTypeAssignment() throws SyntaxError {
        if ("TEXTUAL-CONVENTION".equals(peek(0))) {
            int at = line();
            next();
            while (!"SYNTAX".equals(peek(0))) {
                if (!more() || "::=".equals(peek(0))) {
                    throw new SyntaxError("TEXTUAL-CONVENTION without SYNTAX", at);
                }
                next();
            }
            next();
        }
        return parseType();
    }

    /**
     * A type with its tag, named numbers or bits and constraints.
     *
     * @return the type as written ("INTEGER", "OCTET STRING", "DisplayString",
     *         "SEQUENCE OF IfEntry", ...), or the SMI type an application tag stands for
     */
    private String parseType() throws SyntaxError {
        String application = null;
        if ("[".equals(peek(0))) {
            next();
            if ("APPLICATION".equals(peek(0))) {
                next();
                String tag = next();
                int t = isNumber(tag) ? Integer.parseInt(tag) : -1;
                application = t >= 0 && t < APPLICATION_TYPES.length ? APPLICATION_TYPES[t] : null;
            }
            while (!next().equals("]")) {
                // skip the rest of the tag
            }
            if ("IMPLICIT".equals(peek(0)) || "EXPLICIT".equals(peek(0))) {
                next();
            }
        }
        int at = line();
        String t = next();
        String type;
        if (t.equals("OCTET")) {
            expect("STRING");
            type = "OCTET STRING";
        } else if (t.equals("OBJECT")) {
            expect("IDENTIFIER");
            type = "OBJECT IDENTIFIER";
        } else if (t.equals("SEQUENCE") && "OF".equals(peek(0))) {
            next();
            type = "SEQUENCE OF " + parseType();
        } else if (t.equals("SEQUENCE") || t.equals("CHOICE")) {
            skipGroup("{", "}");
            type = t;
        } else if (isIdentifier(t)) {
            type = t;
            if ("{".equals(peek(0))) {
                skipGroup("{", "}"); // named numbers or bits
            }
        } else {
            throw new SyntaxError("Expected a type but found '" + t + "'", at);
        }
        range = null;
        if ("(".equals(peek(0)) && isNumber(peek(1))) {
            // a value range: numbers, ".." and "|" up to ")"
            next();
            StringBuilder r = new StringBuilder();
            while (!")".equals(peek(0))) {
                String part = next();
                if (!(isNumber(part) || part.equals("..") || part.equals("|"))) {
                    throw new SyntaxError("Unexpected '" + part + "' in the range of " + type, at);
                }
                r.append(part);
            }
            next();
            range = r.toString();
        } else if ("(".equals(peek(0))) {
            skipGroup("(", ")");
        }
        return application != null ? application : type;
    }
}
