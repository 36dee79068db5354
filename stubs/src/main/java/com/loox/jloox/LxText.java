/*
 * Stand-in for the file format of the JLoox graphics library (not served by any registry): the
 * plain text form in which this stand-in writes a graph and reads it back.
 */
package com.loox.jloox;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The text form of a graph. The first line is {@link #HEADER}; then come the graph's own
 * attributes as "key=value" lines, then one block per component:
 *
 * <pre>
 * begin fully.qualified.ClassName
 * key=value
 * begin ... (children of a group)
 * end
 * end
 * </pre>
 *
 * Values escape backslash, line feed and carriage return as \\, \n and \r.
 */
final class LxText {
    static final String HEADER = "jloox-text 1";

    private LxText() {
    }

    /** A parsed block: class name, attributes and child blocks. */
    static final class Block {
        String className;
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        List<Block> children = new ArrayList<Block>();
    }

    static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    static String unescape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                sb.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // ---- writing

    static void write(LxGraph graph, OutputStream out) throws IOException {
        PrintWriter pw = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
        pw.println(HEADER);
        Map<String, String> attrs = new LinkedHashMap<String, String>();
        graph.writeAttributes(attrs);
        writeAttributes(pw, attrs);
        LxComponent[] comps = graph.getComponents();
        for (int i = 0; i < comps.length; i++) {
            writeComponent(pw, comps[i]);
        }
        pw.flush();
        if (pw.checkError()) {
            throw new IOException("Unable to write graph");
        }
    }

    static void writeComponent(PrintWriter pw, LxComponent comp) {
        pw.println("begin " + comp.getClass().getName());
        Map<String, String> attrs = new LinkedHashMap<String, String>();
        comp.writeAttributes(attrs);
        writeAttributes(pw, attrs);
        if (comp instanceof LxContainer) {
            LxComponent[] children = ((LxContainer) comp).getComponents();
            for (int i = 0; i < children.length; i++) {
                writeComponent(pw, children[i]);
            }
        }
        pw.println("end");
    }

    private static void writeAttributes(PrintWriter pw, Map<String, String> attrs) {
        for (Map.Entry<String, String> e : attrs.entrySet()) {
            if (e.getValue() != null) {
                pw.println(e.getKey() + "=" + escape(e.getValue()));
            }
        }
    }

    // ---- reading

    /**
     * Reads the text form: the returned block holds the graph attributes and the top-level
     * component blocks.
     */
    static Block read(InputStream in) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line = r.readLine();
        while (line != null && line.trim().isEmpty()) {
            line = r.readLine();
        }
        if (line == null || !line.trim().equals(HEADER)) {
            throw new IOException("Not a graph in text form: " + line);
        }
        Block root = new Block();
        List<Block> stack = new ArrayList<Block>();
        stack.add(root);
        int lineNo = 1;
        while ((line = r.readLine()) != null) {
            lineNo++;
            String t = line.trim();
            if (t.isEmpty()) {
                continue;
            }
            Block top = stack.get(stack.size() - 1);
            if (t.startsWith("begin ")) {
                Block b = new Block();
                b.className = t.substring(6).trim();
                top.children.add(b);
                stack.add(b);
            } else if (t.equals("end")) {
                if (stack.size() == 1) {
                    throw new IOException("Unbalanced 'end' at line " + lineNo);
                }
                stack.remove(stack.size() - 1);
            } else {
                int eq = line.indexOf('=');
                if (eq < 0) {
                    throw new IOException("Bad line " + lineNo + ": " + line);
                }
                top.attributes.put(line.substring(0, eq).trim(), unescape(line.substring(eq + 1)));
            }
        }
        if (stack.size() != 1) {
            throw new IOException("Missing 'end' at end of graph");
        }
        return root;
    }

    /**
     * Builds the component of a block and its children.
     */
    static LxComponent create(Block b) throws IOException {
        LxComponent comp;
        try {
            Class<?> c = Class.forName(b.className);
            comp = (LxComponent) c.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IOException("Unable to create " + b.className, e);
        }
        comp.readAttributes(b.attributes);
        if (comp instanceof LxContainer) {
            LxContainer cont = (LxContainer) comp;
            for (Block child : b.children) {
                LxComponent cc = create(child);
                if (comp instanceof LxAbstractGroup) {
                    ((LxAbstractGroup) comp).addChild(cc, -1);
                } else {
                    cont.add(cc);
                }
            }
        }
        return comp;
    }

    // ---- value forms

    static String d(double v) {
        if (v == Math.rint(v) && Math.abs(v) < 1e15) {
            return Long.toString((long) v);
        }
        return Double.toString(v);
    }

    static double num(Map<String, String> a, String key, double def) {
        String v = a.get(key);
        return v == null || v.isEmpty() ? def : Double.parseDouble(v);
    }

    static boolean bool(Map<String, String> a, String key, boolean def) {
        String v = a.get(key);
        return v == null ? def : Boolean.parseBoolean(v);
    }

    static String color(Color c) {
        return c == null ? "none" : String.format("#%08x", c.getRGB());
    }

    static Color color(String s) {
        if (s == null || s.equals("none")) {
            return null;
        }
        return new Color((int) Long.parseLong(s.substring(1), 16), true);
    }

    static String paint(Paint p) {
        if (p instanceof GradientPaint) {
            GradientPaint g = (GradientPaint) p;
            Point2D p1 = g.getPoint1();
            Point2D p2 = g.getPoint2();
            return "gradient " + d(p1.getX()) + " " + d(p1.getY()) + " " + color(g.getColor1()) + " "
                    + d(p2.getX()) + " " + d(p2.getY()) + " " + color(g.getColor2()) + " " + g.isCyclic();
        }
        if (p instanceof Color) {
            return color((Color) p);
        }
        return "none";
    }

    static Paint paint(String s) {
        if (s == null || s.equals("none")) {
            return null;
        }
        if (s.startsWith("gradient ")) {
            String[] f = s.substring(9).trim().split(" ");
            return new GradientPaint(Float.parseFloat(f[0]), Float.parseFloat(f[1]), color(f[2]),
                    Float.parseFloat(f[3]), Float.parseFloat(f[4]), color(f[5]), Boolean.parseBoolean(f[6]));
        }
        return color(s);
    }

    static String font(Font f) {
        return f == null ? null : f.getStyle() + " " + f.getSize() + " " + f.getName();
    }

    static Font font(String s) {
        if (s == null) {
            return null;
        }
        String[] f = s.split(" ", 3);
        return new Font(f[2], Integer.parseInt(f[0]), Integer.parseInt(f[1]));
    }

    static String numbers(double[] v) {
        if (v == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < v.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(d(v[i]));
        }
        return sb.toString();
    }

    static double[] numbers(String s) {
        if (s == null) {
            return null;
        }
        s = s.trim();
        if (s.isEmpty()) {
            return new double[0];
        }
        String[] f = s.split(" ");
        double[] v = new double[f.length];
        for (int i = 0; i < f.length; i++) {
            v[i] = Double.parseDouble(f[i]);
        }
        return v;
    }

    static String floats(float[] v) {
        if (v == null) {
            return null;
        }
        double[] d = new double[v.length];
        for (int i = 0; i < v.length; i++) {
            d[i] = v[i];
        }
        return numbers(d);
    }

    static float[] floats(String s) {
        double[] d = numbers(s);
        if (d == null) {
            return null;
        }
        float[] v = new float[d.length];
        for (int i = 0; i < d.length; i++) {
            v[i] = (float) d[i];
        }
        return v;
    }
}
