package no.dravivio.client.gui.action;

import java.io.File;

import no.dravivio.common.val.AxxString;

/**
 * Opens a file after an optional delay, e.g. "Test.Open(filename:test.txt,delay:100)". The
 * result object is the file.
 */
public class Open extends AxxAction
{
    public Open()
    {
        super("Open", "Open", null, "Open a file", null, (char) 0);
    }

    public static class OpenParam extends AxxParam
    {
        public AxxString filename = AxxString.create(null, null, "File to open");
        public AxxString delay = AxxString.create(null, null, "Milliseconds to wait first");
    }

    public AxxResult execute(AxxParam param)
    {
        OpenParam p = (OpenParam) param;
        String name = p.filename.value();
        if (name == null || name.length() == 0)
        {
            return AxxResult.error("No file name given");
        }
        String delay = p.delay.value();
        if (delay != null && delay.length() > 0)
        {
            try
            {
                Thread.sleep(Long.parseLong(delay));
            }
            catch (Exception e)
            {
                return AxxResult.error("Bad delay: " + delay);
            }
        }
        File file = new File(name);
        if (!file.exists())
        {
            return AxxResult.error("No such file: " + name);
        }
        return new AxxResult(file);
    }
}
