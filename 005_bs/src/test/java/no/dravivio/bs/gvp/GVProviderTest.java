package no.dravivio.bs.gvp;

import static org.junit.Assert.assertEquals;

import java.util.Iterator;

import no.dravivio.bs.BsFixture;
import no.dravivio.bs.dyndata.AlarmNotificationSource;
import no.dravivio.bs.dyndata.DataSource;
import no.dravivio.bs.dyndata.DynamicDataServiceImpl;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.db.Storage;
import no.dravivio.mgt.MOID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

/**
 * The graphic views provider reads a stored map, resolves its variables against the MOID it is
 * opened for, and subscribes for the data its objects show.
 */
public class GVProviderTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception {
        BsFixture.services();
        BsFixture.storage(tmp.getRoot(), BsFixture.local("map", tmp.newFolder("maps")));
        // the service hands out the subscription ids; it needs not run for that
        ServiceLocator.getInstance().bind("DynamicDataService", new DynamicDataServiceImpl() {
            {
                state = IS_READY;
            }
        });
    }

    @AfterClass
    public static void stop() throws Exception {
        BsFixture.closeStorage();
    }

    @Test
    public void storedMapIsReadWithItsSubscription() throws Exception {
        Storage.getInstance().setDocument("map", "ne/ports.xml", "<map title='Ports'>"
                + "<object id='p1'><sourceevent enable='true' type='ALARM'>"
                + "<source class='%class%' oid='port:1' rid='%rid%' aggregationtype='OBJECT'/></sourceevent></object>"
                + "<object id='ne'><sourceevent enable='true' type='ALARM'>"
                + "<source class='%class%' oid='%oid%' rid='%rid%' aggregationtype='ME'/></sourceevent></object>"
                + "<object id='label'/></map>", true);
        MOID ne = BsFixture.neMoid("10.0.0.9");

        ReadResponse r = new GVProvider().loadMap("map://ne/ports.xml?moid=x", ne);
        assertEquals("Ports", r.getModel().getDocumentElement().getAttribute("title"));
        Element source = (Element) r.getModel().getElementsByTagName("source").item(0);
        assertEquals(ne.getClassname(), source.getAttribute("class"));
        assertEquals("10.0.0.9", source.getAttribute("rid"));

        int n = 0;
        for (Iterator it = r.getDataSubscription().sources(); it.hasNext(); n++) {
            DataSource src = (DataSource) it.next();
            AlarmNotificationSource alarms = (AlarmNotificationSource) src;
            if (src.getId().equals("p1")) {
                assertEquals(new MOID(ne.getClassname(), "port:1", ne.getResourceId()), src.getMoid());
                assertEquals(false, alarms.hasCustomFilter());
            } else {
                assertEquals("ne", src.getId());
                assertEquals(ne, src.getMoid());
                assertEquals("NE='" + ne + "'", alarms.getFilter().getFilter());
            }
        }
        assertEquals(2, n);
    }
}
