/*
 * Builds a form section listing the attributes of the object named by the MOID, based on its
 * property constraints. In any link style other than "normal", table and complex attributes move
 * into a grid of links and plain attributes go into a titled group that can split into two
 * columns. setMOID drives the build and calls addToModel for each name, which routes it to
 * addAttribute or addLink; these share the layout counters and visibility flags held in fields.
 * The flags decide which groups start hidden and whether the "No attributes!" label shows, and
 * ruleListener later updates them as business rules change attribute visibility.
 */
package no.dravivio.client.gui.forms.nodes;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import no.dravivio.client.gui.action.CommandAction;
import no.dravivio.client.gui.addressing.Address;
import no.dravivio.client.gui.addressing.MOIDPath;
import no.dravivio.client.gui.forms.AxxFormNode;
import no.dravivio.client.gui.table.PropertyConstraint;
import no.dravivio.client.util.Filter;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.client.util.MOIDContext;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.Logger;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.common.resource.TagData;
import no.dravivio.common.resource.TemplateResource;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.rule.event.AttributeVisibilityChangeEvent;

public class AttributeList extends AxxFormNode
{
    
    /**
     * Id is placed before all other attributes, and addToModel skips it, so it appears at most
     * once.
     */
    private static final String ID = "Id";
    private static final String ATTRIBUTE = "attribute";
    /**
     * Null until the first setMOID builds the layout, and that call assigns it, so later setMOID
     * calls do not rebuild; names accepted for display are put into it.
     */
    private Filter              filter;
    /**
     * Grid cell for the next link: linkx runs from xofs to xofs + linkcols - 1, then wraps to xofs
     * on the next row.
     */
    private int                 linkx   = 0;
    private int                 linky   = 0;
    /**
     * Grid cell for the next application link; it starts at column 0 and ignores xofs.
     */
    private int                 appsx   = 0;
    private int                 appsy   = 0;
    /**
     * Columns per row for both links and applications: 2 by default, 3 for "bottom", 1 for
     * "right", unless "linkcolumns" sets it.
     */
    private int                 linkcols = 2;
    /**
     * First column of the link grid: 4 for "right", otherwise 0.
     */
    private int                 xofs     = 0;
    /**
     * Each flag turns true once a visible node is added to the matching group; the flags set the
     * starting visibility of each group and ruleListener keeps them current.
     */
    private boolean             visibleLinks = false;
    private boolean             visibleAtts  = false;
    private boolean             visibleApps  = false;
    /**
     * Set at the first plain attribute found in the split list; every plain attribute after it
     * goes to the right-hand group.
     */
    private boolean attSplitFound = false;
    /**
     * Each name is removed after its first use, so it starts a column or link row only once;
     * attributes and links share this list.
     */
    private ArrayList splitNamesArrayList = null;
    
    /**
     * Group references read by ruleListener: in normal style attributes is this node itself and
     * links is null, and applications stays null when there are no apps.
     */
    private AxxFormNode links;
    private AxxFormNode attributes;
    private AxxFormNode applications;
    /**
     * Made visible only when none of the three groups has a visible node.
     */
    private AxxFormNode emptyFormLabelNode = new Label();

    @Override    
    public void setMOID(MOID moid)
    {

        this.emptyFormLabelNode.setProperty("text", "No attributes!");
        this.emptyFormLabelNode.setProperty("visible", Boolean.toString(false));
        this.emptyFormLabelNode.setTag("label");
        super.setMOID(moid);
        // The build runs only while filter is null, and filter is assigned during the build; later
        // calls only pass the MOID to super.
        if (filter == null)
        {
            try
            {
                final String ATTR_LINKSTYLE = "linkstyle";
                final String ATTR_LINKCOLUMNS = "linkcolumns";
                String linkstyle = (String) getProperty(ATTR_LINKSTYLE);
                if (linkstyle == null)
                    linkstyle = "normal";
                
                Group linkGroup   = null;
                Group attRightGroup = null;
                AxxFormNode addTo = this;
                // The empty label is added before any attribute, so it is the first child of this
                // node.
                getModel().add(this, this.emptyFormLabelNode);
                
                
                String splitNames = MgtUtil.getInstance().getSplitNames(moid);
                if(splitNames!=null)
                {
                    
                    // Splits on runs of whitespace, commas or semicolons, e.g. "a, b;c" gives [a,
                    // b, c].
                    splitNamesArrayList = new ArrayList(Arrays.asList(splitNames.split("[\\s,;]+")));
                }

                // Any style except "normal" puts attributes inside a titled group and links into
                // their own group; an unknown style keeps 2 columns and xofs 0 unless linkcolumns
                // is given.
                if (!"normal".equals(linkstyle))
                {
                    
                    String lcol = (String) getProperty(ATTR_LINKCOLUMNS);
                    if (lcol != null)
                    {
                        // A non-numeric value makes parseInt throw, which ends the build through
                        // the catch below.
                        linkcols = Integer.parseInt(lcol);
                    } else if ("bottom".equals(linkstyle))
                    {
                        linkcols = 3;
                    } else if ("right".equals(linkstyle))
                    {
                        linkcols = 1;
                    }
                    if ("bottom".equals(linkstyle))
                    {
                        xofs = 0;
                    } else if ("right".equals(linkstyle))
                    {
                        xofs = 4;
                    }
                    linkx = xofs;
                    Group attGroup = new Group();
                    attGroup.setTag("group");
                    attGroup.setProperty("title", "Attributes");
                    attGroup.setProperty("y", "0");
                    attGroup.setProperty("x", "0");
                    attGroup.setProperty("height", "1");
                    attGroup.setProperty("fill", "NONE");
                    attGroup.setProperty("width", "3");
                    attGroup.setProperty("weight", "0.0,0.0");
                    linkGroup = new Group();
                    attRightGroup = new Group();
                    addTo = attGroup;
                }
                String regexp = (String) getProperty("filter");
                Map<String,PropertyConstraint> constraints = MgtUtil.getInstance().getConstraints(moid);
                filter = new Filter(0);
                Set<String> invisibles = new LinkedHashSet<String>();
                // Each comma-separated part is a case-insensitive regular expression searched
                // anywhere in the name, e.g. "^port,speed" keeps "PortA" and "LinkSpeed"; with no
                // filter every name is kept.
                if (regexp != null && regexp.length() > 0)
                {
                    String pattern[] = regexp.split(",");
                    for (int i = 0; i < pattern.length; i++)
                    {
                        for (Iterator<String> iter = constraints.keySet().iterator(); iter
                                .hasNext();)
                        {
                            // check if visible in form
                            String name = iter.next();
                            PropertyConstraint pc = constraints.get(name);
                            Pattern p = Pattern.compile(pattern[i], Pattern.CASE_INSENSITIVE);
                            Matcher matcher = p.matcher(name);
                            if (matcher.find())
                            {
                                filter.put(name, null);
                            }
                            // Names are recorded as invisible whether or not they matched, and the
                            // set drops repeats across patterns; addToModel checks the filter
                            // again.
                            if (!pc.isVisible())
                                invisibles.add(name);
                        }
                    }
                } else
                {
                    for (Iterator<String> iter = constraints.keySet().iterator(); iter.hasNext();)
                    {
                        // check if visible in form
                        String name = iter.next();
                        PropertyConstraint pc = constraints.get(name);
                        filter.put(name, null);
                        if (!pc.isVisible())
                            invisibles.add(name);
                    }
                }
                final String ATTR_HIDEID = "hideid";
                String hideId = (String) getProperty(ATTR_HIDEID);
                if (hideId == null)
                    hideId = "false";
                // Id is added only when hideid is not "true" and the filter accepts it;
                // constraints must hold an "Id" entry, because addAttribute reads its visibility.
                if (!"true".equals(hideId) && filter.isValid(ID))
                {
                    addAttribute(addTo, ID, constraints);
                }
                // Two passes put visible attributes ahead of hidden ones and keep the map's
                // iteration order within each pass.
                for (Iterator<String> iter = constraints.keySet().iterator(); iter.hasNext();)
                {
                    // visible attributes first, invisible ones are added afterwards
                    String name = iter.next();
                    if (!invisibles.contains(name))
                    {
                        addToModel(linkGroup, addTo, attRightGroup, constraints, name);
                    }
                }
                for (String name : invisibles)
                {
                    addToModel(linkGroup, addTo, attRightGroup, constraints, name);
                }
                
                // Only non-normal styles reach this block, since only they create linkGroup.
                if (linkGroup != null)
                {
                    // The attribute group is attached only if it got a child, but the spacer below
                    // is added to it either way.
                    if(addTo.getChildrenCount() > 0)
                        getModel().add(this, addTo);
                    
                    Space node = new Space();
                    node.setTag("space");
                    node.setProperty("y", "0");
                    node.setProperty("x", "2");
                    node.setProperty("height", "1");
                    node.setProperty("width", "1");
                    node.setProperty("fill", "both");
                    node.setProperty("weight", "5.0,1.0");
                    // The spacer in column 2, with weight 5.0, takes up extra width to the right
                    // of the attributes.
                    getModel().add(addTo, node);

                    // In "right" style linkx starts at 4, so the link group is always added; in
                    // "bottom" style it is added only once a link has been placed.
                    if (linkx != 0 || linky != 0)
                    {
                        linkGroup.setTag("group");
                        linkGroup.setProperty("title", "Tables and Objects");
                        if ("bottom".equals(linkstyle))
                        {
                            linkGroup.setProperty("y", "1");
                        } else if ("right".equals(linkstyle))
                        {
                            linkGroup.setProperty("y", "0");
                        }
                        linkGroup.setProperty("x", "" + xofs);
                        linkGroup.setProperty("height", "1");
                        linkGroup.setProperty("width", "3");
                        linkGroup.setProperty("fill", "NONE");
                        linkGroup.setProperty("weight", "0.0,0.0");
                        getModel().add(this, linkGroup);

                    }
                    
                    // After a split, the attribute group and the right-hand group each take one
                    // column at weight 0.5 and share the width evenly.
                    if(attSplitFound)
                    {
                        addTo.setProperty("width", "1");
                        addTo.setProperty("weight", "0.5,0.0");
                        
                        attRightGroup.setTag("group");
                        attRightGroup.setProperty("title", " ");
                        attRightGroup.setProperty("y", "0");
                        attRightGroup.setProperty("x", "1");
                        attRightGroup.setProperty("height", "1");
                        attRightGroup.setProperty("width", "1");
                        attRightGroup.setProperty("fill", "NONE");
                        attRightGroup.setProperty("weight", "0.5,0.0");
                        getModel().add(this, attRightGroup);
                        
                    }

                    // The spacer at row 10 takes up leftover height below the groups.
                    node = new Space();
                    node.setTag("space");
                    node.setProperty("y", "10");
                    node.setProperty("x", "0");
                    node.setProperty("height", "1");
                    node.setProperty("width", "2");
                    node.setProperty("fill", "both");
                    node.setProperty("weight", "1.0,1.0");
                    getModel().add(this, node);
                }

                CommandAction apps[] = getApps(moid);
                if (apps != null)
                {
                    Group appsGroup = new Group();
                    appsGroup.setTag("group");
                    appsGroup.setProperty("title", "Applications and wizards");
                    appsGroup.setProperty("y", "2");
                    appsGroup.setProperty("x", "0");
                    appsGroup.setProperty("height", "1");
                    appsGroup.setProperty("width", "3");
                    appsGroup.setProperty("fill", "NONE");
                    appsGroup.setProperty("weight", "0.0,0.0");
                    for (int i = 0; i < apps.length; i++)
                    {
                        addApplication(appsGroup, apps[i]);
                    }
                    getModel().add(this, appsGroup);
                    // An empty apps array still adds a group, which starts hidden because only
                    // addApplication sets visibleApps.
                    if(!visibleApps)
                        appsGroup.setProperty("visible", Boolean.toString(false));
                    this.applications = appsGroup;
                }
                this.attributes = addTo;
                this.links = linkGroup;
                if(!this.visibleLinks && linkGroup != null)
                {
                    linkGroup.setProperty("visible", Boolean.toString(false));
                }
                // In normal style addTo is this node, so when no attribute is visible the whole
                // list gets visible=false.
                if(!this.visibleAtts)
                {
                    addTo.setProperty("visible", Boolean.toString(false));
                }
                // The empty label appears only if no visible node was added to any group.
                if(!this.visibleApps && !this.visibleAtts && !this.visibleLinks)
                {
                    this.emptyFormLabelNode.setProperty("visible", Boolean.toString(true));
                }
                
                // Registered last, after the group fields are set, because the listener reads
                // them.
                getModel().addBusinessRuleListener(this.ruleListener);
               
            } catch (Throwable t)
            {
                // Any failure, such as a missing constraint or a bad linkcolumns value, is logged,
                // and the nodes added so far stay in the model.
                Logger.getLogger().error("Unable to create filter", t);
            }
        }
    }
    
    /**
     * Looks up template data under "<neType>.<classname>" first and falls back to the class name
     * alone; it returns the resource of the "formapps" child as command actions, or null if no
     * template data or no such child is found.
     */
    private CommandAction[] getApps(MOID moid)
    {
        String neType = MgtUtil.getInstance().getNeType(moid);
        TagData item = TemplateResource.getInstance().getResolvedTagData(neType+"."+moid.getClassname(), false);
        if(item == null)
            item = TemplateResource.getInstance().getResolvedTagData(moid.getClassname(), true);
        if (item != null)
        {
            TagData apps = item.getChildByTag("formapps");
            if (apps != null)
            {
                return (CommandAction[])ResourceService.getInstance().getResource("RepositoryObject",
                        apps.getId(), null);
            }
        }
        return null;
    }
    
    /**
     * Skips names the filter rejects and "Id". In normal style every name becomes an attribute;
     * otherwise tables and complex values become links and plain values become attributes.
     * Example: with split names [b] and plain attributes a, b, c in that order, a goes left and b
     * and c go right.
     */
    private void addToModel(Group linkGroup, AxxFormNode addTo, Group attRightGroup, Map<String,PropertyConstraint> constraints, String name)
    {
        if (filter.isValid(name) && !name.equals(ID))
        {
            if (linkGroup == null)
            {
                addAttribute(addTo, name, constraints);
            } else
            {
                PropertyConstraint pc = constraints.get(name);
                // The table check comes first, so a constraint that is both table and complex gets
                // a table link.
                if (pc.isTable())
                {
                    addLink(linkGroup, name, true, constraints);
                    if(pc.isVisible())
                        this.visibleLinks  = true;
                } else if (pc.isComplex())
                {
                    addLink(linkGroup, name, false, constraints);
                    if(pc.isVisible())
                        this.visibleLinks = true;
                } else
                {
                    if(attSplitFound)
                    {
                        addAttribute(attRightGroup, name, constraints);
                    }
                    else
                    {
                        
                        if(splitNamesArrayList == null || !splitNamesArrayList.contains(name))
                        {
                            addAttribute(addTo, name, constraints);
                        }
                        else
                        {
                            attSplitFound = true;
                            splitNamesArrayList.remove(name);
                            addAttribute(attRightGroup, name, constraints);
                        }
                    }
                        
                    if(pc.isVisible())
                        this.visibleAtts = true;
                }
            }
        }
    }
    
 
    
    /**
     * Adds an Attribute node bound to this list's MOID and to the constraint for id; constraints
     * must contain id, since its visibility is read directly.
     */
    private void addAttribute(AxxFormNode parent, String id,Map<String,PropertyConstraint> constraints)
    {
        Attribute node = new Attribute();
        node.setTag(ATTRIBUTE);
        node.setProperty("id", id);
        node.setProperty("fill", "NONE");
        node.setProperty("weight", "0.0,0.0");
        node.setMOID(getMOID());
        PropertyConstraint pc = constraints.get(id);
        node.setPropertyConstraint(pc);
        node.setProperty("visible", Boolean.toString(pc.isVisible()));
        getModel().add(parent, node);
        if(pc.isVisible())
           this.visibleAtts = true;
    }
    
    /**
     * Puts a link in the next grid cell and then advances the cell. With "bottom" (xofs 0, 3
     * columns), links fill (0,0), (1,0), (2,0) and wrap to (0,1); with "right" (xofs 4, 1 column),
     * each link gets its own row at column 4.
     */
    private void addLink(AxxFormNode parent, String id, boolean isTable, Map<String,PropertyConstraint> constraints)
    {
        // A split name starts a new row before this link is placed.
        if(splitNamesArrayList != null && splitNamesArrayList.contains(id))
        {

            splitNamesArrayList.remove(id);
            linkx = xofs;
            linky++;
        }
        ParagraphLink node = new ParagraphLink();
        node.setProperty("id", id);
        node.setProperty("x", "" + linkx);
        node.setProperty("y", "" + linky);
        PropertyConstraint pc = constraints.get(id);
        node.setProperty("visible", Boolean.toString(pc.isVisible()));
        String l = pc.getUserLabel();
        if (l == null)
            l = id;
        node.setProperty("title", l);
        Address address = getModel().getAddress();
        MOIDPath newPath = address.getMOIDPath().getClone();
        MOIDContext mc = new MOIDContext(address.getMOID());
        // The target MOID comes from the context key "moid.<id>"; without it the link is disabled
        // and carries no value.
        String linkMoidSting = mc.getContext("moid." + id);
        if (linkMoidSting == null)
        {
            node.setProperty("enabled", Boolean.FALSE.toString());
        } else
        {
            MOID linkMoid = MOID.createMOID(linkMoidSting);
            node.setValue(linkMoid);
            newPath.add(GUIMOID.getInstance(linkMoid));
        }
        if (isTable)
        {
            // Tables and complex objects use the same command string; only the icon and text
            // differ.
            node.setProperty("command", "object://%form.address.path." + id + "%?id=" + id + ",title=" + l);
            node.setProperty("icon", "32x32/TableLink.png");
            node.setProperty("text", "Show table data");
        } else
        {
            node.setProperty("command", "object://%form.address.path." + id + "%?id=" + id + ",title=" + l);
            node.setProperty("icon", "32x32/ComplexLink.png");
            node.setProperty("text", "Show object attributes");
        }
        node.setTag("paragraphlink");
        getModel().add(parent, node);
        linkx++;
        if (linkx > (xofs + linkcols - 1))
        {
            linkx = xofs;
            linky++;
        }
        if(pc.isVisible())
            this.visibleLinks  = true;
    }
    
    /**
     * Fills a grid of linkcols columns starting at column 0, e.g. with 2 columns three actions sit
     * at (0,0), (1,0), (0,1); adding any action makes the apps group count as visible.
     */
    private void addApplication(AxxFormNode parent, CommandAction action)
    {
        ParagraphLink node = new ParagraphLink();
        String id = action.getId();
        node.setProperty("id", id);
        node.setProperty("x", "" + appsx);
        node.setProperty("y", "" + appsy);
        node.setProperty("title", action.getName());
        node.setProperty("command", action.getActionString());
        node.setProperty("icon", action.getIconFileName());
        node.setProperty("text", action.getDescription());
        node.setTag("paragraphlink");
        getModel().add(parent, node);
        appsx++;
        if (appsx > (linkcols - 1))
        {
            appsx = 0;
            appsy++;
        }  
        this.visibleApps = true;
    }
    
    /**
     * Lists only moid and filter, although setMOID also reads linkstyle, linkcolumns and hideid.
     */
    @Override
    public String[] getAvailableProperties()
    {
        return new String[] { "moid", "filter" };
    }
    
    /**
     * The event source is a String or MOID context and the property name is the node id, and
     * together they find the changed nodes. Only attribute-visibility events act, and only on a
     * group whose flag differs from the new value.
     */
    private PropertyChangeListener ruleListener = new PropertyChangeListener(){

        public void propertyChange(PropertyChangeEvent e)
        {
            Object context = e.getSource();
            String id = e.getPropertyName();
            Object value = e.getNewValue();
            AxxFormNode[] nodes = null;
            // Any source that is not a String is cast to MOID, so sources must be one of these two
            // types.
            if(context instanceof String)
                nodes = getModel().getNodes((String)context, id);
            else
                nodes = getModel().getNodes((MOID)context, id);
            
            ArrayList<AxxFormNode> nodeList = new ArrayList<AxxFormNode>();
            
            for(int i = 0; i<nodes.length;i++)
            {
                nodeList.add(nodes[i]);
            }
            
            if(e instanceof AttributeVisibilityChangeEvent)
            {
                // For visibility events the new value must be a Boolean.
                boolean visible = ((Boolean)value).booleanValue();
                if(AttributeList.this.links != null && (visible != AttributeList.this.visibleLinks))
                {
                    // A group is hidden only when all of its children end up hidden, and shown
                    // again as soon as a change reveals one of them.
                    if(allHidden(nodeList, AttributeList.this.links.getChildren(), visible) && visible == false)
                    {
                        AttributeList.this.links.setProperty("visible", Boolean.toString(false));
                        AttributeList.this.visibleLinks = false;
                    }
                    else if(!allHidden(nodeList, AttributeList.this.links.getChildren(),visible) && visible)
                    {
                        AttributeList.this.links.setProperty("visible", Boolean.toString(true));
                        AttributeList.this.visibleLinks = true;
                    }
                }
                if(AttributeList.this.attributes != null && (visible != AttributeList.this.visibleAtts))
                {
                    if(allHidden(nodeList, AttributeList.this.attributes.getChildren(),visible) && visible == false)
                    {
                        AttributeList.this.attributes.setProperty("visible", Boolean.toString(false));
                        AttributeList.this.visibleAtts = false;
                    }
                    else if(!allHidden(nodeList, AttributeList.this.attributes.getChildren(),visible) && visible)
                    {
                        AttributeList.this.attributes.setProperty("visible", Boolean.toString(true));
                        AttributeList.this.visibleAtts = true;
                    }
                }
                if(AttributeList.this.applications != null && (visible != AttributeList.this.visibleApps))
                {
                    if(allHidden(nodeList, AttributeList.this.applications.getChildren(), visible) && visible == false)
                    {
                        AttributeList.this.applications.setProperty("visible", Boolean.toString(false));
                        AttributeList.this.visibleApps = false;
                    }
                    else if(!allHidden(nodeList, AttributeList.this.applications.getChildren(), visible) && visible)
                    {
                        AttributeList.this.applications.setProperty("visible", Boolean.toString(true));
                        AttributeList.this.visibleApps = true;
                    }
                }
                
            }
            
        }
       
        // Returns false if a changed node becomes visible or an unchanged child has "visible" set
        // to "true" or not set. E.g. when hiding A, with unchanged sibling B at "false", the result
        // is true.
        public boolean allHidden(ArrayList<AxxFormNode> nodesChanged, AxxFormNode[] check, boolean visible)
        {
            boolean allHidden = true;
            for(int i=0; i<check.length; i++)
            {
               if(nodesChanged.contains(check[i]) && visible)
               {
                   return false;
               }
               else if(!nodesChanged.contains(check[i]) && (check[i].getProperty("visible") == null || check[i].getProperty("visible").equals(Boolean.toString(true))))
               {
                  return false;
               }
            }
            // A group with no children also counts as all hidden.
            return allHidden;
        }
    };
    
    
}
