package no.dravivio.common.as.parser;

import java.util.Properties;

import no.dravivio.common.javacc.ParseException;

/**
 * Parses the command line of the application runner into properties:
 * <ul>
 * <li>"-name value" gives name=value; "-name" followed by another option or by nothing gives
 * name="" (a flag);</li>
 * <li>"name=value" gives name=value;</li>
 * <li>any other word gives word="" (the profile name, "help", "?").</li>
 * </ul>
 * For example "NMServer -file ../res/config/x.services.xml debug=true" gives NMServer="",
 * file="../res/config/x.services.xml" and debug="true".
 */
public class CommandLineParser {

    private CommandLineParser() {
    }

    /**
     * @param args the command line
     * @return the properties it gives
     * @throws ParseException on an option or assignment without a name
     */
    public static Properties parse(String[] args) throws ParseException {
        Properties result = new Properties();
        if (args == null) {
            return result;
        }
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.startsWith("-") && !arg.equals("-") && !isNumber(arg)) {
                String name = arg.substring(1);
                if (name.startsWith("-")) {
                    name = name.substring(1);
                }
                if (name.length() == 0) {
                    throw new ParseException("Option without a name at argument " + (i + 1) + ": \"" + arg + "\"");
                }
                String value = "";
                if (i + 1 < args.length && !isOption(args[i + 1])) {
                    value = args[++i];
                }
                result.setProperty(name, value);
            } else {
                int eq = arg.indexOf('=');
                if (eq == 0) {
                    throw new ParseException("Assignment without a name at argument " + (i + 1) + ": \"" + arg + "\"");
                } else if (eq > 0) {
                    result.setProperty(arg.substring(0, eq), arg.substring(eq + 1));
                } else if (arg.length() > 0) {
                    result.setProperty(arg, "");
                }
            }
        }
        return result;
    }

    private static boolean isOption(String arg) {
        return arg.startsWith("-") && arg.length() > 1 && !isNumber(arg);
    }

    private static boolean isNumber(String arg) {
        try {
            Double.parseDouble(arg);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
