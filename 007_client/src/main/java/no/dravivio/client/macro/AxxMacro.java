package no.dravivio.client.macro;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.ApplicationManager;
import no.dravivio.common.Logger;
import no.dravivio.common.ResourceRepository;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * A macro: a named JavaScript text run by Rhino. The script sees "appContext" (the application
 * context set, or null), "apps" (the ApplicationManager), "out" and "err" (print streams) and a
 * function print(text); Java packages are reached by importPackage(...). The functions of the
 * script may be called one by one ({@link #call(String)}), e.g. by forms whose script it is.
 */
public class AxxMacro
{
    private static Logger log = Logger.getLogger(AxxMacro.class);

    private String name;
    private String body = "";
    private ApplicationContext appContext;

    /** The scope the body was run in for {@link #call(String)}, and the body and context it had. */
    private Scriptable callScope;
    private String callScopeBody;
    private ApplicationContext callScopeContext;

    public AxxMacro()
    {
    }

    /**
     * A macro read from a file.
     */
    public AxxMacro(String file)
    {
        try
        {
            read(file);
        }
        catch (IOException e)
        {
            log.error("Unable to read the macro " + file, e);
            name = file;
        }
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getBody()
    {
        return body;
    }

    public void setBody(String body)
    {
        this.body = body != null ? body : "";
    }

    public ApplicationContext getApplicationContext()
    {
        return appContext;
    }

    public void setApplicationContext(ApplicationContext appContext)
    {
        this.appContext = appContext;
    }

    // ------------------------------------------------------------------ files

    /**
     * Reads the text of the macro from a file (also from the resource repository) and takes its
     * name.
     */
    public void read(String file) throws IOException
    {
        InputStream in = null;
        File f = new File(file);
        if (f.isFile())
        {
            in = new FileInputStream(f);
        }
        else if (ResourceRepository.getInstance() != null && ResourceRepository.getInstance().exists(f))
        {
            in = ResourceRepository.getInstance().getResourceInputStream(f);
        }
        if (in == null)
        {
            throw new IOException("No macro file " + file);
        }
        try
        {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) > 0)
            {
                buf.write(b, 0, n);
            }
            body = new String(buf.toByteArray(), "UTF-8");
        }
        finally
        {
            in.close();
        }
        name = file;
    }

    /**
     * Writes the text of the macro to a file.
     */
    public void write(String file) throws IOException
    {
        OutputStream out = new FileOutputStream(file);
        try
        {
            out.write(body.getBytes("UTF-8"));
        }
        finally
        {
            out.close();
        }
        name = file;
    }

    // ------------------------------------------------------------------ running

    private Scriptable createScope(Context cx, PrintStream out, PrintStream err)
    {
        ImporterTopLevel scope = new ImporterTopLevel(cx);
        ScriptableObject.putProperty(scope, "appContext", Context.javaToJS(appContext, scope));
        ScriptableObject.putProperty(scope, "apps", Context.javaToJS(ApplicationManager.getInstance(), scope));
        ScriptableObject.putProperty(scope, "out", Context.javaToJS(out != null ? out : System.out, scope));
        ScriptableObject.putProperty(scope, "err", Context.javaToJS(err != null ? err : System.err, scope));
        cx.evaluateString(scope, "function print(s) { out.println(String(s)); }", "<init>", 1, null);
        return scope;
    }

    private String scriptName()
    {
        return name != null ? name : "<macro>";
    }

    /**
     * Runs the macro.
     *
     * @param out where the script prints, or null for System.out
     * @param err where errors are printed, or null for System.err
     * @return the value of the script (converted to Java), or the Throwable it failed with
     */
    public Object run(PrintStream out, PrintStream err)
    {
        Context cx = Context.enter();
        try
        {
            Scriptable scope = createScope(cx, out, err);
            Object result = cx.evaluateString(scope, body, scriptName(), 1, null);
            if (out != null)
            {
                out.flush();
            }
            return toJava(result);
        }
        catch (Throwable t)
        {
            if (err != null)
            {
                err.flush();
            }
            return t;
        }
        finally
        {
            Context.exit();
        }
    }

    /**
     * Calls an expression, such as a function of the script ("validate(1, 'x')"), in the scope of
     * the script (which is run first, once for its body and application context).
     *
     * @return null when it went well or gave no text; the text it gave (a message of failure); or
     *         the Throwable it failed with
     */
    public Object call(String expression)
    {
        if (expression == null || expression.trim().length() == 0)
        {
            return null;
        }
        Context cx = Context.enter();
        try
        {
            Scriptable scope = getCallScope(cx);
            Object result = cx.evaluateString(scope, expression, scriptName() + ":" + expression, 1, null);
            Object value = toJava(result);
            return value instanceof String && ((String) value).length() > 0 ? value : null;
        }
        catch (Throwable t)
        {
            log.error("Macro call failed: " + expression, t);
            return t;
        }
        finally
        {
            Context.exit();
        }
    }

    /**
     * Whether the script defines a function of the name.
     */
    public boolean hasFunction(String function)
    {
        Context cx = Context.enter();
        try
        {
            Object f = ScriptableObject.getProperty(getCallScope(cx), function);
            return f instanceof Function;
        }
        catch (Throwable t)
        {
            return false;
        }
        finally
        {
            Context.exit();
        }
    }

    private synchronized Scriptable getCallScope(Context cx)
    {
        if (callScope == null || !body.equals(callScopeBody) || appContext != callScopeContext)
        {
            Scriptable scope = createScope(cx, null, null);
            cx.evaluateString(scope, body, scriptName(), 1, null);
            callScope = scope;
            callScopeBody = body;
            callScopeContext = appContext;
        }
        return callScope;
    }

    private static Object toJava(Object result)
    {
        if (result == null || result instanceof Undefined)
        {
            return null;
        }
        if (result instanceof Scriptable)
        {
            return Context.jsToJava(result, Object.class);
        }
        if (result instanceof CharSequence)
        {
            return result.toString();
        }
        return result;
    }

    public String toString()
    {
        return scriptName();
    }
}
