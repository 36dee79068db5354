package no.dravivio.common.db.xmldb.local.modules;

import java.io.File;

import no.dravivio.common.db.xmldb.local.CollectionImpl;
import no.dravivio.common.db.xmldb.local.modules.access.LocalResourcePermission;

import org.xmldb.api.base.Collection;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.sdk.SimpleConfigurable;

/**
 * Access decisions of a local collection, taken from the file system: reading needs a readable
 * file, writing a writable file (or, for a new file, a writable directory above it), and entering
 * a child collection a readable directory.
 */
public class AccessControlServiceImpl extends SimpleConfigurable implements AccessControlService {

    private File directory;

    private final Decision decision = new Decision() {
        public int decide(String operation, String path) throws XMLDBException {
            if (null == directory) {
                throw new XMLDBException(ErrorCodes.COLLECTION_CLOSED, "No collection for access control");
            }
            File f = new File(path);
            if (!f.isAbsolute()) {
                f = new File(directory, path);
            }
            boolean ok;
            if (LocalResourcePermission.OP_WRITE.equals(operation)) {
                File existing = f;
                while (null != existing && !existing.exists()) {
                    existing = existing.getParentFile();
                }
                ok = null != existing && existing.canWrite();
            } else if (LocalResourcePermission.OP_READ.equals(operation)
                    || LocalResourcePermission.OP_EXECUTE.equals(operation)) {
                ok = !f.exists() || f.canRead();
            } else {
                ok = false;
            }
            return ok ? DECISION_PERMIT : DECISION_DENY;
        }
    };

    public String getName() throws XMLDBException {
        return "AccessControlService";
    }

    public String getVersion() throws XMLDBException {
        return "1.0";
    }

    public void setCollection(Collection col) throws XMLDBException {
        directory = new File(((CollectionImpl) col).getAbsoluteName());
    }

    public Decision getDecisionObject() throws XMLDBException {
        return decision;
    }
}
