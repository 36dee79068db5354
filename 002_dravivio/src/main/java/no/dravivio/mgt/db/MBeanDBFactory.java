/*
 * Creates the MBeanContainerDB implementation named by the "MBean.db.class" property, with
 * MemoryDBImpl as the default. It initializes the new instance with the properties and the
 * container, and keeps the latest one in a static field. Each call builds a new instance.
 */
package no.dravivio.mgt.db;

import java.util.Properties;

import no.dravivio.common.msg.AxxException;
import no.dravivio.common.msg.Msg;
import no.dravivio.mgt.MBeanContainer;

import org.apache.log4j.Category;

public class MBeanDBFactory {
    private static Category cat = Category.getInstance("mgt.db.MBeanDBFactory");
    private static MBeanContainerDB INSTANCE = null;

    private MBeanDBFactory() {
    }

    public static MBeanContainerDB getMBeanContainerDB(Properties properties, MBeanContainer cont) throws AxxException {
        // A null properties object is replaced by an empty one, so the default class is used.
        if (properties == null)
            properties = new Properties();
        try {
            String dbClassName = properties.getProperty("MBean.db.class", "no.dravivio.mgt.db.MemoryDBImpl");
            Class dbClass = Class.forName(dbClassName);
            INSTANCE = (MBeanContainerDB) dbClass.newInstance();
            INSTANCE.init(properties, cont);
        } catch (AxxException axx_ex) {
            throw axx_ex;
        } catch (Exception ex) {
            cat.fatal("getMBeanContainerDB: got exception:", ex);
            throw new AxxException(new Msg(1, -10000, "MBeanDBFactory got exception", ex));
        }

        return INSTANCE;
    }
}
