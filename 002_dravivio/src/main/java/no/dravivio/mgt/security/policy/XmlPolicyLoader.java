/*
 * Builds a policy configuration from XML with SAX tag handlers rooted at a "policy" element. The
 * tag mappers define which children are accepted: policy takes collection, grant and imply;
 * collection, grant and permission each take permission. The handlers share the XmlContext stack
 * under the key "col": collection and grant push the target that nested permission elements add
 * into, and each permission pushes a fresh SequencialPermissionCollection for its own children
 * together with itself under "permission". At the end of a permission element a non-empty nested
 * collection is attached to a NegatablePermission, and that case is the only one that raises a
 * SAXException; other errors are printed and skipped.
 */
package no.dravivio.mgt.security.policy;

import java.lang.reflect.Constructor;
import java.security.Permission;
import java.security.PermissionCollection;

import no.dravivio.common.config.XmlConfigLoader;
import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;
import no.dravivio.mgt.security.CollectionDefinition;
import no.dravivio.mgt.security.CollectionPermission;
import no.dravivio.mgt.security.NegatablePermission;
import no.dravivio.mgt.security.NegatablePermissionCollection;
import no.dravivio.mgt.security.SequencialPermissionCollection;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

//	 Loads a policy configuration from XML

public class XmlPolicyLoader extends XmlConfigLoader {

    private XmlTagMapper policyMap = new XmlTagMapper();
    private XmlTagMapper collectionMap = new XmlTagMapper();
    private XmlTagMapper grantMap = new XmlTagMapper();
    private XmlTagMapper permissionMap = new XmlTagMapper();

    /**
     * The handler fields declared below are usable here because all field initializers run before
     * the constructor body.
     */
    public XmlPolicyLoader() {

        policyMap.addHandlers(new XmlTagHandler[]
        {
            collectionTag, grantTag, implyTag
        });
        collectionMap.addHandlers(new XmlTagHandler[]
        {
            permissionTag
        });
        grantMap.addHandlers(new XmlTagHandler[]
        {
            permissionTag
        });
        permissionMap.addHandlers(new XmlTagHandler[]
        {
            permissionTag
        });

        // The root handler for the "policy" element; super.initParser receives it.
        XmlTagHandler deployTag = new XmlTagHandler("policy", policyMap);
        super.initParser(deployTag);
    }

    XmlTagHandler collectionTag = new XmlTagHandler("collection", collectionMap) {

        // The definition is registered through addConfig under its name and pushed as "col", so
        // nested permission elements add into it.
        public void startElement(Attributes atts, XmlContext context) throws SAXException {
            try {
                String name = atts.getValue("name");
                String description = atts.getValue("description");
                CollectionDefinition def = new CollectionDefinition(name, description);
                addConfig(name, def);
                context.push("col", def);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void endElement(XmlContext context) throws SAXException {
            try {
                // Pops the "col" entry pushed in startElement.
                context.pop("col");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    XmlTagHandler grantTag = new XmlTagHandler("grant", grantMap) {

        // Several grant elements for the same class attribute accumulate in one collection,
        // because an existing stored collection is reused.
        public void startElement(Attributes atts, XmlContext context) throws SAXException {
            try {
                String roleclass = atts.getValue("class");
                PolicyConfigContainer cont = (PolicyConfigContainer) getCurrentContainer();
                PermissionCollection col = cont.getGrants(roleclass);
                if (col == null) {
                    col = new NegatablePermissionCollection();
                    // The new collection is stored before any permission is parsed, so permissions
                    // added to it later land directly in the container's grants.
                    cont.setPermissions(roleclass, col);
                }
                context.push("col", col);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void endElement(XmlContext context) throws SAXException {
            try {
                context.pop("col");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    XmlTagHandler permissionTag = new XmlTagHandler("permission", permissionMap) {

        // Builds the permission through a public (String, String) constructor taking the arg and
        // actions attributes, with null for a missing attribute. Example: class
        // java.io.FilePermission, arg /tmp/x, actions read gives new FilePermission("/tmp/x",
        // "read").
        public void startElement(Attributes atts, XmlContext context) throws SAXException {

            try {
                String clazz = atts.getValue("class");
                String arg = atts.getValue("arg");
                String actions = atts.getValue("actions");

                // The enclosing grant, collection or parent permission element supplies this
                // target.
                PermissionCollection col = (PermissionCollection) context.peek("col");

                Object[] conArg = new Object[]
                {
                    arg, actions
                };
                Class permCl = Class.forName(clazz);
                Class[] permSig = new Class[]
                {
                    String.class, String.class
                };
                Constructor permCon = permCl.getConstructor(permSig);
                Permission permission = (Permission) permCon.newInstance(conArg);
                // Set here because the permission goes straight into the collection and not
                // through PolicyConfigContainer.add, which would set it.
                if (permission instanceof CollectionPermission) {
                    ((CollectionPermission) permission).setPolicyContainer((PolicyConfigContainer) getCurrentContainer());
                }
                // Added to the parent before its children are parsed; the children are attached
                // later in endElement.
                col.add(permission);

                // A fresh collection for each permission element collects only its own direct
                // child permissions.
                PermissionCollection nested = new SequencialPermissionCollection();
                context.push("col", nested);
                context.push("permission", permission);

            } catch (Exception e) {
                e.printStackTrace();
                // Keep the stack balanced for endElement, which pops both entries.
                context.push("col", new SequencialPermissionCollection());
                context.push("permission", null);
            }
        }

        public void endElement(XmlContext context) throws SAXException {

            //	 Pop current permission
            Permission invalid = null;
            try {
                // Pops in the reverse order of the pushes in startElement.
                Permission current = (Permission) context.pop("permission");
                PermissionCollection nested = (PermissionCollection) context.pop("col");
                // An empty nested collection is ignored, so any permission class may appear
                // without children. When startElement failed, current is null, and any children
                // collected are dropped without error.
                if (nested.elements().hasMoreElements()) {
                    if (current instanceof NegatablePermission) {
                        ((NegatablePermission) current).setNestedPermissions(nested);
                    } else {
                        invalid = current;
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Thrown outside the try block so the catch above does not swallow it.
            if (invalid != null) {
                throwSAXException("Nested permissions only supported on NegatablePermissions: " + invalid);
            }
        }
    };


    /**
     * No child mapper is given; the transformer is registered on the current container, and
     * addImply logs any loading failure.
     */
    XmlTagHandler implyTag = new XmlTagHandler("imply") {

        public void startElement(Attributes atts, XmlContext context) throws SAXException {
            try {
                String clname = atts.getValue("class");
                String transformer = atts.getValue("transformer");

                PolicyConfigContainer cont = (PolicyConfigContainer) getCurrentContainer();
                cont.addImply(clname, transformer);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

}
