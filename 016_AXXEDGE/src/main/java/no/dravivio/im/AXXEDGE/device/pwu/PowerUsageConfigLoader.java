/*
 * Parses the power-usage XML into ModulePowerConsumption objects and adds them to the loader's
 * current container under their prefixed ids. Tag handlers nest powerusage > module >
 * propertyreader > result and pass data through the shared XmlContext. A module start creates the
 * object. A propertyreader start stores the reader class and a fresh result map. Each result adds
 * a value-to-usage entry. A module end copies the class and map into the object and then adds it.
 */
package no.dravivio.im.AXXEDGE.device.pwu;

import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.config.XmlConfigLoader;
import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PowerUsageConfigLoader extends XmlConfigLoader {

    // Map declaration (no info loaded to container)
    private XmlTagMapper powerusageMap = new XmlTagMapper();
    private XmlTagMapper moduleMap = new XmlTagMapper();
    private XmlTagMapper propertyreaderMap = new XmlTagMapper();

    /**
     * Instance field initialisers run before this body, so moduleTag, propertyreaderTag and
     * resultTag are already assigned when they are wired here.
     */
    public PowerUsageConfigLoader() {
        //Ordering Map->Tag
        XmlTagHandler powerusageTag = new XmlTagHandler("powerusage",powerusageMap);
        powerusageMap.addHandlers(new XmlTagHandler[]{moduleTag});
        moduleMap.addHandlers(new XmlTagHandler[]{propertyreaderTag});
        propertyreaderMap.addHandlers(new XmlTagHandler[]{resultTag});
        
        initParser(powerusageTag);
    }    
    
    /*
     * Tag-objects are used for utilizing differences in context
     * from different parts of the XML file
     */

    XmlTagHandler moduleTag = new XmlTagHandler("module",moduleMap) {
        public void startElement(Attributes atts, XmlContext context) 
        throws SAXException {
            String id = atts.getValue("id");
            String def_usage = atts.getValue("usage");
            ModulePowerConsumption mpc = new ModulePowerConsumption(id,def_usage);
            context.set("mpc",mpc);
            // Resetting the class stops a module without a propertyreader element from picking up
            // the previous module's reader at its end.
            context.set("mpc_mprclass",null);
        }
        
        public void endElement(XmlContext context) 
        throws SAXException {
            ModulePowerConsumption mpc = 
                (ModulePowerConsumption) context.get("mpc");
            String mpc_mprclass = (String) context.get("mpc_mprclass");
            Map mpc_mprresult = (Map) context.get("mpc_mprresult");
            if (mpc_mprclass != null) {
                mpc.setModulePropertyReaderClass(mpc_mprclass);
                mpc.setModulePropertyResult(mpc_mprresult);
            }
            // Stored under "MODULE_"+id, the same key PowerUsageUtil asks for.
            PowerUsageConfigLoader.this.getCurrentContainer().add(mpc.getId(),mpc);
        }
        
    };
    
    
    XmlTagHandler propertyreaderTag = new XmlTagHandler("propertyreader",propertyreaderMap) {
        public void startElement(Attributes atts, XmlContext context) 
        throws SAXException {
            String clazz = atts.getValue("class");
            context.set("mpc_mprclass",clazz);
            context.set("mpc_mprresult",new HashMap());
        }
    };
    
    
    XmlTagHandler resultTag = new XmlTagHandler("result") {
        public void startElement(Attributes atts, XmlContext context) 
        throws SAXException {
            String value = atts.getValue("value");
            String usage = atts.getValue("usage");
            HashMap resholder = (HashMap) context.get("mpc_mprresult");
            // e.g. a result with value "SHORTHAUL" and usage "350" maps "SHORTHAUL" to "350"; a
            // repeated value overwrites the earlier usage.
            resholder.put(value,usage);
        }
    };
}
