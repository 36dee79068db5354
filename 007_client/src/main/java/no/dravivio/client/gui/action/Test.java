/*
 * Manual check that registers an Open action in a container named Test and runs it directly. It
 * then runs it through CommandManager with several parameter forms, with getContext supplying FILE
 * as test.txt.
 */
package no.dravivio.client.gui.action;

import no.dravivio.client.gui.ClientUtil;
import no.dravivio.common.IContextProvider;

public class Test implements IContextProvider {

    public Test() {
        CommandManager cm = CommandManager.getInstance();
        CommandContainer cc = new CommandContainer("Test");
        AxxAction open = new Open();
        cc.add(open);
        cm.add(cc);
        open.actionPerformed(null);
        cm.execute("Test.Open(%FILE%,100)", this);
        cm.execute("Test.Open(filename:%FILE%,delay:100)", this);
        cm.execute("Test.Open(filename:%FILE%)", this);
        cm.execute("Test.Open()", this);
        cm.execute("Test.Open", this);


    }

    public String getContext(String id) {
        if (id.equals("FILE")) {
            return "test.txt";
        }
        return null;
    }

    /**
     * create must run before new Test, because the constructor reads getInstance.
     */
    public static void main(String[] args) {
        ClientUtil.preInit();
        CommandManager.create();
        new Test();
    }
}
