/*
 * Reads relationtype elements from an MBeanDeployment XML document and registers each valid
 * RelationType through addConfig under its name. The relationtype start tag opens a fresh role
 * list in the XmlContext. Each nested roletype element builds a RoleType at its start tag and adds
 * it to that list, and the relationtype end tag turns the list into the relation type.
 */
package no.dravivio.mgt.deploy;

import java.util.ArrayList;
import java.util.Collection;

import no.dravivio.common.config.XmlConfigLoader;
import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;
import no.dravivio.mgt.relation.InvalidRelationTypeException;
import no.dravivio.mgt.relation.RelationType;
import no.dravivio.mgt.relation.RoleProp;
import no.dravivio.mgt.relation.RoleType;

import org.apache.log4j.Category;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class RelationTypeLoader extends XmlConfigLoader {
    static Category cat = Category.getInstance("RelationTypeLoader");
    private XmlTagMapper deployMap = new XmlTagMapper();
    private XmlTagMapper reltypeMap = new XmlTagMapper();
    private XmlTagMapper roletypeMap = new XmlTagMapper();

    /**
     * The handler fields declared below are initialized before this constructor body runs.
     * deployMap and reltypeMap are declared above the handlers that take them, so no mapper is
     * null at this point.
     */
    public RelationTypeLoader() {
        deployMap.addHandlers(new XmlTagHandler[]{reltypeTag});
        reltypeMap.addHandlers(new XmlTagHandler[]{roletypeTag});
        
        initParser(deployTag);
    }

    /**
     * The root element is accepted with no state of its own.
     */
    XmlTagHandler deployTag = new XmlTagHandler("MBeanDeployment", deployMap) {
        public void startElement(Attributes atts, XmlContext context) throws SAXException {
        }
    };

    XmlTagHandler reltypeTag = new XmlTagHandler("relationtype", reltypeMap) {

        public void startElement(Attributes atts, XmlContext context) throws SAXException {
            try {
                context.push("reltypename", atts.getValue("name"));
                // Uses set rather than push, so the single "roletypes" slot is replaced at each
                // relationtype and nested relation types are not supported.
                context.set("roletypes",new ArrayList());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

		public void endElement(XmlContext context) throws SAXException {
			try {
				String name = context.popString("reltypename");
				Collection rt = (Collection)context.get("roletypes");
				RoleType[] roletypes = (RoleType[]) rt.toArray(
				 new RoleType[rt.size()]);
				try {
					RelationType reltype = new RelationType(name, roletypes);
					addConfig(name,reltype);
				}
				catch (InvalidRelationTypeException irte) {
					cat.warn("Failed creating relation type " + name + " - " + irte.getMessage());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    };


    XmlTagHandler roletypeTag = new XmlTagHandler("roletype", roletypeMap) {

        public void startElement(Attributes atts, XmlContext context) throws SAXException {
            try {
                String name = atts.getValue("name");
                String refclass = atts.getValue("refclass");
                String readable = atts.getValue("readable");
                String writeable = atts.getValue("writable");
                String descr = atts.getValue("description");
                String rolePropStr = atts.getValue("property");

                RoleProp roleProp = null;

                // "strict" maps to a strict dependency. "loose", a missing value or any
                // unrecognised value maps to a loose one, and an unrecognised value is also logged
                // as an error.
                if(rolePropStr!=null) {
                    if(rolePropStr.equals("strict")) {
                        roleProp = RoleProp.STRICT_REL_DEPENDENCY;
                    }
                    else if (rolePropStr.equals("loose")) {
                        roleProp = RoleProp.LOOSE_REL_DEPENDENCY;
                    }
                    else {
                        roleProp = RoleProp.LOOSE_REL_DEPENDENCY;
                        cat.error("Role property " + rolePropStr + " could not be recognized");
                    }
                }
                else {
                    roleProp = RoleProp.LOOSE_REL_DEPENDENCY;
                }

                // Only "true", in any case, enables access. The writable flag is read from the
                // "writable" attribute.
                boolean isReadable = "true".equalsIgnoreCase(readable);
                boolean isWriteable = "true".equalsIgnoreCase(writeable);

                try {
                    RoleType rt = new RoleType(name, refclass,isReadable,isWriteable, descr, roleProp);
                    ((Collection)context.get("roletypes")).add(rt);
                }
                catch(java.lang.ClassNotFoundException cnfe) {
                    cat.warn("Failed creating role " + name + " - Class not found: "+cnfe.getMessage());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
