package no.dravivio.client.gui;

import no.dravivio.common.Env;

/**
 * Placement of a toolbar in a {@link ToolbarContainer}: its row, its x position in the row,
 * whether it is shown and whether it is locked in place. A row of -1 means a new row below the
 * others.
 */
public class ToolbarConstraints
{
    public int row;
    public int x;
    public boolean visible = true;
    public boolean locked = false;

    public ToolbarConstraints(int row, int x)
    {
        this.row = row;
        this.x = x;
    }

    public ToolbarConstraints(int row, int x, boolean visible)
    {
        this(row, x);
        this.visible = visible;
    }

    /**
     * Reads the constraints stored by {@link #getEnv()}.
     */
    public ToolbarConstraints(Env env)
    {
        this(env.getInt("row", -1), env.getInt("x", 0), env.getBoolean("visible", true));
        locked = env.getBoolean("locked", false);
    }

    public Env getEnv()
    {
        Env env = new Env();
        env.set("row", String.valueOf(row));
        env.set("x", String.valueOf(x));
        env.set("visible", String.valueOf(visible));
        env.set("locked", String.valueOf(locked));
        return env;
    }
}
