/*
 * Routes text commands such as "Test.Open(filename:%FILE%,delay:100)" to named command stores. A
 * command string first has its %ID% placeholders filled from an IContextProvider. It is then split
 * into an id (the text before '(') and a parameter map parsed from the text inside the
 * parentheses. The first part of the id picks a store from containers; if none is registered, an
 * application context of that name is taken from ApplicationManager and registered. A single
 * shared instance is made by create and returned by getInstance.
 */
package no.dravivio.client.gui.action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.ApplicationManager;
import no.dravivio.common.IContextProvider;
import no.dravivio.common.Logger;
import no.dravivio.common.OrderedMap;

public class CommandManager implements ICommandStore {
    public static final String CONTEXT_UNRESOLVED = "[?]";

    private static final String QUOTE = "'";
    /**
     * Holds escaped quotes (\') aside during parsing so they are not taken as delimiters; each
     * value turns it back into a quote.
     */
    private static final String TMPQUOTE = "§";

    private static Logger log = Logger.getLogger(CommandManager.class);

    String name;
    /**
     * Keyed by each store's own getName, so adding a second store with the same name replaces the
     * first.
     */
    Map<String, ICommandStore> containers = new HashMap<String, ICommandStore>();

    /**
     * Null until create is called; getInstance does not create it.
     */
    static CommandManager instance;

    public CommandManager(String name) {
        this.name = name;
    }

    public static void create() {
        instance = new CommandManager("CM");
    }

    public static CommandManager getInstance() {
        return instance;
    }

    public String getName() {
        return name;
    }

    public void add(ICommandStore cs) {
        String csname = cs.getName();
        containers.put(csname, cs);
    }

    public void remove(ICommandStore cs) {
        containers.remove(cs.getName());
    }

    /**
     * Resolves context in a given String.
     *
     * @param actionString String with context to resolve.
     * @param context      Context resolver.
     * @return The resolved string.
     */
    public static String resolveContext(String actionString, IContextProvider context) {
        return CommandManager.resolveContext(actionString, context, ReturnMode.UNRESOLVED);
    }

    public static String resolveContext(String actionString, IContextProvider context, boolean markUnresolved) {
        return CommandManager.resolveContext(actionString, context, markUnresolved ?
                ReturnMode.UNRESOLVED :
                ReturnMode.FULL);
    }

    /**
     * Replacement for a placeholder the provider cannot resolve: UNRESOLVED writes "[?]", FULL
     * keeps the original %ID% text and BLANK drops it.
     */
    public enum ReturnMode {UNRESOLVED, FULL, BLANK}

    /**
     * Replaces %ID% pairs, e.g. "Open(%FILE%,100)" with FILE resolving to test.txt gives
     * "Open(test.txt,100)". A backslash before % yields a literal %, and the backslash is removed.
     * A lone % with no closing partner ends the scan, and the rest is copied as is. A null string
     * or null context returns the input unchanged, and so does a string containing no pair or
     * escape.
     */
    public static String resolveContext(String actionString, IContextProvider context, ReturnMode returnMode) {
        if (context == null) {
            log.warn("Null context has been passed for context resolving.");
        }

        if (actionString != null && context != null) {
            StringBuffer sb = null;
            int pos = 0;

            int from, to;
            while ((from = actionString.indexOf('%', pos)) > -1) {
                if (from > 0 && actionString.charAt(from - 1) == '\\') {
                    if (sb == null) {
                        sb = new StringBuffer();
                    }
                    sb.append(actionString.substring(pos, from - 1));
                    sb.append('%');
                    pos = from + 1;
                    continue;
                }

                if ((to = actionString.indexOf('%', from + 1)) > -1) {
                    if (sb == null) {
                        sb = new StringBuffer();
                    }
                    sb.append(actionString.substring(pos, from));
                    String cID = actionString.substring(from + 1, to);
                    String val = context.getContext(cID);
                    if (val != null) {
                        sb.append(val);
                    } else {
                        switch (returnMode) {
                            case BLANK:
                                break;
                            case UNRESOLVED:
                                sb.append(CommandManager.CONTEXT_UNRESOLVED);
                                break;
                            case FULL:
                                sb.append(actionString.substring(from, to + 1));
                                break;
                        }
                        if (log.isDebugEnabled()) {
                            log.debug("Unable to resolve: " + actionString.substring(from, to + 1));
                        }
                    }
                    pos = to + 1;
                } else {
                    break;
                }
            }
            if (sb != null) {
                if (pos < actionString.length()) {
                    sb.append(actionString.substring(pos));
                }
                return sb.toString();
            }
            return actionString;
        } else {
            return actionString;
        }
    }

    /**
     * Expects container.command with optional parameters. The part before the first dot picks the
     * container, falling back to an application context of that name, which is not registered
     * here.
     */
    public ICommand getCommand(String command) {
        command = resolveContext(command, ApplicationManager.getInstance().getContext());
        int idx = command.indexOf('.');
        int prm = command.indexOf('(');
        if (prm == -1) {
            prm = command.length();
        }
        String first = command.substring(0, idx);
        String cmd = command.substring(idx + 1, prm);

        CommandContainer cc = (CommandContainer) containers.get(first);
        if (cc == null) {
            cc = ApplicationManager.getInstance().getApplicationContext(first);
        }
        if (cc != null) {
            return cc.getCommand(cmd);
        }
        return null;
    }

    public CommandContainer getContainer(String id) {
        return (CommandContainer) containers.get(id);
    }

    /**
     * Uses UNRESOLVED mode, so unknown placeholders reach the command as "[?]".
     */
    public AxxResult execute(String actionString, IContextProvider context) {

        if (context != null) {
            actionString = CommandManager.resolveContext(actionString, context);
            if (log.isDebugEnabled()) {
                log.debug("resolved: " + actionString);
            }
        }

        CommandID cId = getCommandId(actionString);
        Map<String, String> paramMap = getParams(actionString);

        return execute(cId, paramMap);
    }

    public boolean isAuthorized(String actionString, IContextProvider context) {

        if (context != null) {
            actionString = CommandManager.resolveContext(actionString, context);
            if (log.isDebugEnabled()) {
                log.debug("resolved: " + actionString);
            }
        }

        CommandID cId = getCommandId(actionString);
        Map<String, String> paramMap = getParams(actionString);

        return isAuthorized(cId, paramMap);
    }

    /**
     * Returns true when no store matches, so unknown ids count as authorized.
     */
    public boolean isAuthorized(CommandID cId, Map paramMap) {
        boolean isAuthorized = true;

        if (log.isDebugEnabled()) {
            log.debug("isAuthorized: " + cId + " params: " + paramMap);
        }
        // Check action id
        String cmdId = cId.removeFirst();
        ICommandStore cs = containers.get(cmdId);

        if (cs == null) {
            ApplicationContext ac = ApplicationManager.getInstance().getApplicationContext(cmdId);
            if (ac != null) {
                add(ac);
                cs = (ICommandStore) ac;
            }
        }

        if (cs != null) {
            isAuthorized = cs.isAuthorized(cId, paramMap);
        }
        return isAuthorized;
    }

    public CommandID getCommandId(String cmd) {
        String cmdId;
        int pos = cmd.indexOf('(');
        if (pos != -1) {
            cmdId = cmd.substring(0, pos);
        } else {
            cmdId = cmd;
        }

        return new CommandID(cmdId);
    }

    /**
     * Takes the text between the first '(' and the last ')', e.g. "Open(a:1)" gives "a:1". With no
     * '(', the parameter text is empty and the result is null.
     */
    public Map<String, String> getParams(String cmd) {
        String param = "";

        int pos = cmd.indexOf('(');
        if (pos != -1) {
            int end = cmd.lastIndexOf(')');
            param = cmd.substring(pos + 1, end);
        }
        return toMap(param);
    }

    /**
     * Splits on commas, colons, quotes and spaces, keeping the delimiters as tokens. Outside
     * quotes, spaces are dropped, ':' ends a name and ',' ends a value; inside quotes every token
     * is part of the value. For "filename:'a b',delay:100" this gives filename=a b and delay=100.
     * A value without its own name reuses the last name, or null before any. The final value is
     * always stored, so "a:1," stores an empty value under a.
     */
    public Map<String, String> toMap(String paramStr) {
        final int NORMAL = 0;
        final int FNUTT = 1;

        OrderedMap<String, String> map = null;
        if (paramStr != null && paramStr.length() > 0) {
            paramStr = paramStr.replaceAll("\\\\" + QUOTE, TMPQUOTE);
            map = new OrderedMap<String, String>();
            StringTokenizer st = new StringTokenizer(paramStr, ",:' ", true);
            String p;
            String token;
            String id = null;
            int mode = NORMAL;
            token = "";
            while (st.hasMoreTokens()) {

                p = st.nextToken();

                if (QUOTE.equals(p)) {
                    if (mode != FNUTT) {
                        mode = FNUTT;
                    } else {
                        mode = NORMAL;
                    }
                } else if (" ".equals(p)) {
                    if (mode == FNUTT) {
                        token += p;
                    }
                } else if (mode == NORMAL) {
                    if (":".equals(p)) {
                        id = token;
                        token = "";
                    } else if (",".equals(p)) {
                        token = token.replaceAll(TMPQUOTE, QUOTE);
                        map.put(id, token);
                        token = "";
                    } else {
                        token += p;
                    }
                } else {
                    token += p;
                }
            }

            token = token.replaceAll(TMPQUOTE, QUOTE);
            map.put(id, token);
        }
        return map;
    }

    public List getIdList() {
        List<String> idList = new ArrayList<String>();
        Iterator<String> i = containers.keySet().iterator();
        while (i.hasNext()) {
            idList.add(i.next());
        }
        return idList;
    }

    /**
     * The value from removeFirst names the store, and the same id object is then passed to it. A
     * matching application context is registered, so later calls find it in containers. INVALID_ID
     * means no store matched.
     */
    public AxxResult execute(CommandID id, Map params) {
        if (log.isDebugEnabled()) {
            log.debug("execute: " + id + " params: " + params);
        }
        String cmdId = id.removeFirst();

        ICommandStore cs = containers.get(cmdId);
        if (cs == null) {
            ApplicationContext ac = ApplicationManager.getInstance().getApplicationContext(cmdId);
            if (ac != null) {
                add(ac);
                cs = (ICommandStore) ac;
            }
        }
        if (cs != null) {
            return cs.execute(id, params);
        } else {
            return ICommand.INVALID_ID;
        }
    }


    /**
     * Searches only registered stores; no application context is looked up here.
     */
    public AxxParam getParamData(CommandID id) {
        String cmdId = id.removeFirst();
        ICommandStore cs = containers.get(cmdId);
        if (cs != null) {
            return cs.getParamData(id);
        }
        return null;
    }

    /**
     * Runs lines in order. The first exception stops the script and is logged with the failing
     * line, so the lines after it are skipped.
     */
    public void executeScript(ArrayList<String> script, IContextProvider context) {
        String scriptLine = null;
        try {
            if (script != null) {
                for (int i = 0; i < script.size(); i++) {
                    scriptLine = script.get(i);
                    this.execute(scriptLine, context);
                }
            }
        } catch (Exception e) {
            log.error("Action script failed: " + scriptLine, e);
        }
    }
}
