package no.dravivio.client.gui.action;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Map;

import no.dravivio.common.Env;
import no.dravivio.common.Logger;
import no.dravivio.common.val.AxxInteger;
import no.dravivio.common.val.AxxString;

/**
 * Base of the parameter objects of actions. A subclass declares its parameters as public fields
 * (AxxString, AxxInteger or {@link Choice}); {@link #setParams(Map)} fills them from the parsed
 * parameters of a command string by field name. A value without a name goes to the first field.
 * All given parameters, declared or not, are also kept in an Env (see {@link #getEnv()}).
 */
public class AxxParam
{
    private static Logger log = Logger.getLogger(AxxParam.class);

    private Env env = new Env();

    /**
     * A parameter whose value is the index of one of a fixed list of labels. It is set either by
     * label ("single") or by index ("1").
     */
    public static class Choice
    {
        private final String[] labels;
        private int value;

        public Choice(String[] labels, int value)
        {
            this.labels = labels;
            this.value = value;
        }

        public int value()
        {
            return value;
        }

        public void setValue(int value)
        {
            this.value = value;
        }

        public String getLabel()
        {
            return value >= 0 && value < labels.length ? labels[value] : null;
        }

        /**
         * Sets the value from a label or an index; unknown text leaves the value unchanged.
         */
        public void parse(String text)
        {
            text = text.trim();
            for (int i = 0; i < labels.length; i++)
            {
                if (labels[i].equalsIgnoreCase(text))
                {
                    value = i;
                    return;
                }
            }
            try
            {
                value = Integer.parseInt(text);
            }
            catch (NumberFormatException e)
            {
                log.warn("Unknown value '" + text + "', expected one of " + java.util.Arrays.asList(labels));
            }
        }
    }

    /**
     * Fills the declared parameters from the map (name to text value) and keeps every entry in
     * the Env. A null map leaves all defaults.
     */
    public void setParams(Map params)
    {
        if (params == null)
        {
            return;
        }
        Field[] fields = getClass().getFields();
        for (Iterator i = params.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry entry = (Map.Entry) i.next();
            String name = (String) entry.getKey();
            String text = (String) entry.getValue();
            Field field = null;
            if (name == null)
            {
                field = fields.length > 0 ? fields[0] : null;
            }
            else
            {
                env.set(name, text);
                for (int f = 0; f < fields.length && field == null; f++)
                {
                    if (fields[f].getName().equals(name))
                    {
                        field = fields[f];
                    }
                }
            }
            if (field != null)
            {
                if (name == null)
                {
                    env.set(field.getName(), text);
                }
                setField(field, text);
            }
        }
    }

    private void setField(Field field, String text)
    {
        try
        {
            Object value = field.get(this);
            if (value instanceof Choice)
            {
                ((Choice) value).parse(text);
            }
            else if (value instanceof AxxInteger)
            {
                ((AxxInteger) value).setValue(Integer.parseInt(text.trim()));
            }
            else if (value instanceof AxxString)
            {
                ((AxxString) value).setValue(text);
            }
            else
            {
                log.warn("Parameter '" + field.getName() + "' of " + getClass().getName() + " cannot be set from text");
            }
        }
        catch (Exception e)
        {
            log.warn("Bad value '" + text + "' for parameter '" + field.getName() + "'", e);
        }
    }

    /**
     * All parameters given to {@link #setParams(Map)}, by name.
     */
    public Env getEnv()
    {
        return env;
    }
}
