/*
 * Acts as the management-bean entry point for software download, caching one NEModule per NE
 * together with the NE type it was built for. Calls carry a DownloadModuleId, which supplies the
 * NE and an index; that pair is resolved to the matching destination, and the work is handed to
 * it. Destinations report progress through the feedback adapter, which forwards everything to the
 * StatusDistributor keyed by NE, where registered listeners receive it. Only getNEModule and the
 * methods that go through it create modules. The other methods read the cache directly and return
 * null, false or a default when the NE has not been loaded yet.
 */
package no.dravivio.bs.swdl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.dravivio.bs.util.BSUtil;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.Logger;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.Mo;
import no.dravivio.mgt.ShutdownListener;

/**
 * The main remote class for SW Download to NE-s
 */
public class SWDownload extends DefaultDynamicMBean implements SWDownloadMBean {
    private static final long serialVersionUID = 5722793615385667331L;
    private static Logger log = Logger.getLogger(SWDownload.class);
    public static final Date immediateDate = new Date(0);


    private StatusDistributor statusDistributor = new StatusDistributor();
    /**
     * Kept in step with neTypes by getNEModule; neTypes records the equipment type each cached
     * module was built for.
     */
    private Map<MOID, NEModule> neModules = new HashMap<MOID, NEModule>();
    private Map<MOID, String> neTypes = new HashMap<MOID, String>();

    private static SWDownload instance;

    /**
     * Each callback reduces the DownloadModuleId to its NE before forwarding. refreshStatus first
     * stamps the module id onto a non-null entry and publishes it under the id "REFRESH".
     */
    private IDownloadStatus feedback = new IDownloadStatus() {
        public void refreshStatus(SoftwareEntry entry, DownloadModuleId module) {
            if (entry != null) {
                entry.setModuleId(module);
            }
            statusDistributor.setStatus(module.getNe(), "REFRESH", entry);
        }
        public void setStatusText(DownloadModuleId module, String text) {
            statusDistributor.setStatusText(module.getNe(), text);
        }
        public void setStatusText(DownloadModuleId module, String text, int mode) {
            statusDistributor.setStatusText(module.getNe(), text, mode);
        }
        public void setStatusProgress(DownloadModuleId module, int progress) {
            statusDistributor.setStatusProgress(module.getNe(), progress);
        }
        public void setStatus(DownloadModuleId module, Object id, Object statusValue) {
            statusDistributor.setStatus(module.getNe(), id,  statusValue);
        }
      };
    /**
     * Built during field initialization from the feedback adapter, and stopped by the shutdown
     * listener registered in onCreate.
     */
    private StatusPollingThread pollingThread = StatusPollingThread.create(feedback, this);

    public SWDownload(MBeanInfo info) {
        super(info);

        // The most recently constructed instance is what getInstance returns.
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Stops every poll when the managed resource shuts down, so polling does not outlive the
        // bean.
        resource.addShutdownListener(new ShutdownListener() {
            public void shutdown(ManagedResource managedResource) {
                if (pollingThread != null) {
                    pollingThread.stopAllPolling();
                }
            }
        });
    }

    /**
     * Returns null when no module can be created for the NE.
     */
    public List getDownloadModuleIds(MOID neMoid) {
        List list = null;

        NEModule neModule = getNEModule(neMoid);

        if (neModule != null) {
            list = neModule.getDownloadModuleIds();
        }

        return list;
    }

    /**
     * Reads the cache only, so it returns 0 until getNEModule has loaded the NE.
     */
    public int getDownloadFeatures(MOID neMoid) {
        NEModule neModule = neModules.get(neMoid);

        if (neModule != null) {
            return neModule.getFeatures();
        }

        log.error("getDownloadFeatures: No NEModule found for " + neMoid);

        return 0; // no features
    }

    /**
     * When the NE is not cached, it returns status 2 with progress -3 instead of the module's 0
     * and -1.
     */
    public SoftwareEntry getNeStatusInfo(MOID neMoid) {
        NEModule neModule = neModules.get(neMoid);

        if (neModule != null) {
            return neModule.getNeStatusInfo();
        }

        log.error("getNeStatusInfo: No NEModule found for " + neMoid);

        SoftwareEntry neStatusInfo = new SoftwareEntry();
        neStatusInfo.setStatus(2);
        neStatusInfo.setProgress(-3);

        return neStatusInfo;
    }

    /**
     * Refreshes the module's banks or files first (see NEModule.refreshModule), then returns its
     * software; returns null when the NE is not cached.
     */
    public List getSoftwareEntries(DownloadModuleId id, int swType) {
        DownloadModule module = null;

        NEModule neModule = neModules.get(id.getNe());
        if (neModule != null) {
            neModule.refreshModule(id.getIndex(), swType);
            module = neModule.getDownloadModule(id.getIndex());

            if (module != null) {
                return module.getSoftware();
            }
        }

        return null;
    }

    /**
     * True only means the download was handed to a destination; its outcome arrives through the
     * feedback adapter.
     */
    public boolean startDownload(DownloadModuleId id, SoftwareEntry entry, Date resetTime, boolean switchBank) {
        NEModule neModule = neModules.get(id.getNe());
        if (neModule != null) {
            ISoftwareDestination dest = neModule.getDestination(id.getIndex());

            if (dest != null) {
                dest.startDownload(entry, resetTime, switchBank, feedback);
                return true;
            }
        }

        return false;
    }

    public void addStatusListener(MOID neMoid, IStatusFeedback status) {
        statusDistributor.addListener(neMoid, status);
    }

    public void removeStatusListener(IStatusFeedback status) {
        statusDistributor.removeListener(status);
    }

    /**
     * The type is fetched on every call. If it differs from the type the cached module was built
     * for (cached "A", now "B"), a new module is created, initialized and stored in both maps. If
     * create returns null, the old cache entries stay in place, but null is returned.
     */
    public NEModule getNEModule(MOID neMoid) {
        NEModule neModule = neModules.get(neMoid);

        // Check if NE-type has changed:
        String type = BSUtil.getInstance().getNeType(neMoid);
        if (neModule != null) {
        	String oldType = neTypes.get(neMoid);
        	if (!type.equals(oldType)) {
        		neModule = null; // Force recreating NE Module!
        	}
        }

        // If NE Module not exists (or forced recreate above) create it!
        if (neModule == null) {
            neModule = NEModule.create(neMoid);

            if (neModule != null) {
                neModule.initDownloadModules();
                neModules.put(neMoid, neModule);
                neTypes.put(neMoid, type);
            }
        }

        return neModule;
    }

    public NEModule getNEModule(DownloadModuleId id) {
        return getNEModule(id.getNe());
    }

    public ISoftwareDestination getDestination(DownloadModuleId id) {
        NEModule module = getNEModule(id.getNe());

        if (module != null) {
            return module.getDestination(id.getIndex());
        } else {
            return null;
        }
    }

    public boolean startUpload(DownloadModuleId id, SoftwareEntry entry) {
        return startUpload(id, entry, null);
    }

    /**
     * The caller's data set is modified: the entry is stored in it under "SoftwareEntry".
     */
    public boolean startUpload(DownloadModuleId id, SoftwareEntry entry, DownloadDataSet ds) {
        if (ds == null) {
            ds = new DownloadDataSet();
        }
        ds.put("SoftwareEntry", entry);

        NEModule neModule = neModules.get(id.getNe());

        if (neModule != null) {
            ISoftwareDestination dest = neModule.getDestination(id.getIndex());

            if (dest != null) {
                dest.startUpload(ds, feedback);
                return true;
            }
        }

        return false;
    }

    /**
     * Only modules whose id type is 3 contribute features. getNEModule is called again for each
     * one, but it returns the cached module unless the NE type changed in between.
     */
    public ArrayList getLicensedFeatures(MOID neMoid) {
        ArrayList list = new ArrayList();
        List modules = getDownloadModuleIds(neMoid);

        if (modules != null) {
            Iterator i = modules.iterator();
            while (i.hasNext()) {
                DownloadModuleId m = (DownloadModuleId)i.next();

                if (m.getType() == 3) {
                    NEModule neModule = getNEModule(neMoid);

                    List l = neModule.getLicensedFeatures(m);
                    if (l != null) {
                        list.addAll(l);
                    }
                }
            }
        }

        return list;
    }

    public static SWDownload getInstance() {
        return instance;
    }

    /**
     * Passes the epoch date to the destination.
     */
    public boolean restart(DownloadModuleId moduleId) {
        NEModule neModule = neModules.get(moduleId.getNe());

        if (neModule != null) {
            ISoftwareDestination dest = neModule.getDestination(moduleId.getIndex());

            if (dest != null) {
                return dest.restart(new Date(0));
            }
        }

        return false;
    }

    /**
     * The returned set holds the entry and the id under the same keys that
     * startDownload(DownloadDataSet) reads, so it can be passed straight on. It is returned even
     * when no destination was found.
     */
    public DownloadDataSet initDownload(DownloadModuleId id, SoftwareEntry entry) {
        DownloadDataSet set = new DownloadDataSet();
        set.put("SoftwareEntry", entry);
        set.put("DownloadModuleId", id);

        NEModule neModule = neModules.get(id.getNe());

        if (neModule != null) {
            ISoftwareDestination dest = neModule.getDestination(id.getIndex());

            if (dest != null) {
                dest.initDownload(set);
            }
        }

        return set;
    }

    /**
     * The id must be stored under "DownloadModuleId"; without it, nothing is started and false is
     * returned.
     */
    public boolean startDownload(DownloadDataSet dataset) {
        DownloadModuleId id = (DownloadModuleId)dataset.get("DownloadModuleId");

        NEModule neModule = (id != null) ? neModules.get(id.getNe()) : null;

        if (neModule != null  &&  id != null) {
            ISoftwareDestination dest = neModule.getDestination(id.getIndex());

            if (dest != null) {
                dest.startDownload(dataset, feedback);

                return true;
            }
        }

        return false;
    }

    /**
     * Returns true whether or not a destination was found.
     */
    public boolean cancelDownload(DownloadModuleId id, SoftwareEntry entry) {
        DownloadDataSet set = new DownloadDataSet();
        set.put("SoftwareEntry", entry);
        set.put("DownloadModuleId", id);

        NEModule neModule = neModules.get(id.getNe());

        if (neModule != null) {
            ISoftwareDestination dest = neModule.getDestination(id.getIndex());

            if (dest != null) {
                dest.cancelDownload(set);
            }
        }

        return true;
    }

    /**
     * Falls back to 1, the TFTP value, when the NE is not cached.
     */
    public int getFileTransferServiceType(MOID neMoid) {
        NEModule neModule = neModules.get(neMoid);

        if (neModule != null) {
            return neModule.getFileTransferServiceType();
        }

        log.error("Unable to find NEModule for " + neMoid + ". Returning 'TFTP'");
        return 1;
    }

    public MOID getFileTransferService(MOID neMoid) {
        NEModule neModule = neModules.get(neMoid);

        if (neModule != null) {
            // Relies on the transfer service proxy also being a Mo, so that its MOID can be
            // returned.
            return ((Mo)neModule.getFileTransferService()).getId();
        }

        log.error("Unable to find NEModule for " + neMoid + ". Returning 'null'");
        return null;
    }

    public Date getNeTime(MOID neMoid) {

        // Uses getNEModule, so asking for the time can create and initialize the module.
        NEModule neModule = getNEModule(neMoid);

        if (neModule != null) {
            return neModule.getNeTime();
        }

        log.error("getNeTime: No NEModule found for " + neMoid);
        return null;
    }

    /**
     * Resolves the destination the same way startDownload(DownloadDataSet) does, and returns the
     * destination's own result.
     */
    public boolean invoke(DownloadDataSet dataset) {
        DownloadModuleId id = (DownloadModuleId)dataset.get("DownloadModuleId");

        NEModule neModule = (id != null) ? neModules.get(id.getNe()) : null;

        if (neModule != null  &&  id != null) {
            ISoftwareDestination dest = neModule.getDestination(id.getIndex());

            if (dest != null) {
                return dest.invoke(dataset);
            }
        }

        return false;
     }
}
