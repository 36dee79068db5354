package no.dravivio.client.gui.newxc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.common.OrderedMap;
import no.dravivio.common.resource.ImageResource;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.im.common.fabric.BatchResultIterator;
import no.dravivio.im.common.fabric.IEntityDomainManager;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MoAttributeList;

/**
 * Saving the cross connects of a tab: added rows are created through the fabric (with the
 * tab's cross-connect type) and replaced by what the fabric gives back; a failure the fabric
 * reports fails the save and keeps the row to be created; a row added and deleted from the
 * page's table before the save is not created.
 */
public class XcTableModelTest {

    /** A fabric whose batchCreate records its arguments and answers with the given results. */
    private static IEntityDomainManager fabric(final List calls, final Object result) {
        return (IEntityDomainManager) Proxy.newProxyInstance(XcTableModelTest.class.getClassLoader(),
            new Class[] {IEntityDomainManager.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method m, Object[] args) {
                    if (m.getName().equals("batchCreate")) {
                        calls.add(args);
                        return new BatchResultIterator(Arrays.asList(new Object[] {result}).iterator(), 10);
                    }
                    throw new UnsupportedOperationException(m.getName());
                }
            });
    }

    private static Map newRow() {
        Map row = new OrderedMap();
        row.put("A", "1.1.1");
        row.put("B", "2.1.1");
        return row;
    }

    @Test
    public void addedRowIsCreatedAndReplacedByTheCreatedCrossConnect() {
        MOID created = new MOID("no.dravivio.im.AXXEDGE.xc.PPXC", "xc:1", null);
        MoAttributeList answer = new MoAttributeList(created);
        answer.add("Id", created);
        answer.add("A", "1.1.1");
        answer.add("B", "2.1.1");
        List calls = new ArrayList();
        XcTableModel model = new XcTableModel(null, 1, fabric(calls, answer));
        model.setMonitorAdd(true);
        model.add(newRow());

        assertTrue(model.save(null));

        assertEquals(1, calls.size());
        Object[] args = (Object[]) calls.get(0);
        assertEquals(Integer.valueOf(1), args[0]);
        AttributeList sent = ((AttributeList[]) args[1])[0];
        assertEquals("2.1.1", sent.getValue("B"));
        assertNull(sent.getAttribute("Id"));
        assertEquals(1, model.getRowCount());
        assertEquals(created, model.getUserData(0));
        assertFalse(model.hasAddedRows());
    }

    @Test
    public void failureReportedByTheFabricFailsTheSaveAndKeepsTheRow() {
        List calls = new ArrayList();
        XcTableModel model = new XcTableModel(null, 1,
            fabric(calls, new AttributesOperationException(null, "B is in use")));
        model.setMonitorAdd(true);
        model.add(newRow());

        assertFalse(model.save(null));

        assertEquals("B is in use", model.getExceptions()[0].getMessage());
        assertTrue(model.hasAddedRows());
        assertNull(model.getUserData(0));
    }

    @Test
    public void errorFromTheFabricFailsTheSaveAndIsReportedAsAnException() {
        final NoClassDefFoundError missing = new NoClassDefFoundError("no/dravivio/im/AXXEDGE/xc/PPXC");
        IEntityDomainManager fabric = (IEntityDomainManager) Proxy.newProxyInstance(XcTableModelTest.class.getClassLoader(),
            new Class[] {IEntityDomainManager.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method m, Object[] args) {
                    throw missing;
                }
            });
        XcTableModel model = new XcTableModel(null, 1, fabric);
        model.setMonitorAdd(true);
        model.add(newRow());

        assertFalse(model.save(null));

        assertEquals(missing, model.getExceptions()[0].getCause());
        assertTrue(model.hasAddedRows());
    }

    @Test
    public void rowAddedAndDeletedBeforeTheSaveIsNotCreated() {
        if (!ResourceService.isCreated()) {
            ResourceService.create();
            ResourceService.getInstance().addResource(ImageResource.ID, new ImageResource());
        }
        List calls = new ArrayList();
        XcTableModel model = new XcTableModel(null, 1, fabric(calls, null));
        model.setMonitorAdd(true);
        model.add(newRow());
        AxxTable table = new AxxTable(model);
        table.setRowSelectionInterval(0, 0);
        table.markSelectedRowsAsDeleted();

        assertTrue(model.save(null));

        assertTrue(calls.isEmpty());
        assertFalse(model.hasChanges());
    }
}
