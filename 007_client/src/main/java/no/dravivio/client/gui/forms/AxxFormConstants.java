/*
 * Shared string keys for the form package: tag names of form nodes, attribute names read from node
 * properties, property-change names fired by nodes, and two pixel spacings. AxxFormContainer reads
 * node properties under these keys, for example ATTR_FEATURE, ATTR_ENABLED, ATTR_VISIBLE and
 * ATTR_HANDLER. It also compares property-change names against ATTR_ENABLED, ATTR_VISIBLE and
 * ATTR_NA. Changing a value here changes which node attributes and events the forms react to.
 */
package no.dravivio.client.gui.forms;

/**
 * This class holds all constants used in the forms package.
 */
public class AxxFormConstants {
    /**
     * Tag names identify the kind of a node; AxxFormContainer uses a node's tag as the key when it
     * looks up the element class that builds it.
     */
    public static final String TAG_FORM = "form";
    public static final String TAG_ITEM = "item";
    public static final String TAG_ELEMENTS = "elements";
    public static final String TAG_SCRIPT = "script";
    public static final String TAG_RULE = "rule";
    public static final String TAG_RULE_ACTION = "action";
    public static final String TAG_RULE_VALID = "validation";

    public static final String ATTR_ID = "id";
    public static final String ATTR_MOID = "moid";
    public static final String ATTR_X = "x";
    public static final String ATTR_Y = "y";
    public static final String ATTR_WIDTH = "width";
    public static final String ATTR_HEIGHT = "height";
    public static final String ATTR_TITLE = "title";
    public static final String ATTR_TEXT = "text";
    public static final String ATTR_ICON = "icon";
    public static final String ATTR_DESCRIPTION = "description";
    public static final String ATTR_INSETS = "insets";
    public static final String ATTR_WEIGHT = "weight";
    public static final String ATTR_COMMAND = "command";
    public static final String ATTR_FEATURE = "featureid";
    public static final String ATTR_HELP = "help";
    public static final String ATTR_SELECTED = "selected";
    public static final String ATTR_UNSELECTED = "unselected";
    public static final String ATTR_TAG = "tag";
    public static final String ATTR_COMPONENT = "component";
    public static final String ATTR_FILE = "file";
    public static final String ATTR_ROWS = "rows";
    public static final String ATTR_COLUMNS = "columns";
    public static final String ATTR_GAP = "gap";
    public static final String ATTR_ANTIALIAS = "antialias";
    public static final String ATTR_TARGET = "target";
    public static final String ATTR_BORDER = "border";
    public static final String ATTR_LABELID = "labelid";
    public static final String ATTR_CLASS = "class";
    public static final String ATTR_ANCHOR = "anchor";
    public static final String ATTR_FILL = "fill";
    public static final String ATTR_VISIBLE = "visible";
    public static final String ATTR_ENABLED = "enabled";
    public static final String ATTR_TYPE = "type";
    public static final String ATTR_TOOLTIP = "tooltip";
    /**
     * The event hook names are mixed case, unlike most names above, and must be spelled exactly
     * like this to match the node's property keys.
     */
    public static final String ATTR_ONLOAD = "onLoad";
    public static final String ATTR_ONSAVE = "onSave";
    public static final String ATTR_ONCLICK = "onClick";
    public static final String ATTR_POSTFETCH = "postFetch";
    public static final String ATTR_CALLBACK = "callback";
    public static final String ATTR_FILTER = "filter";
    public static final String ATTR_METHOD = "method";
    public static final String ATTR_INCLUDE = "include";
    public static final String ATTR_EXCLUDE = "exclude";
    public static final String ATTR_LAZY = "lazy";
    public static final String ATTR_HANDLER = "handler";
    /**
     * These two hold attribute values rather than attribute names.
     */
    public static final String ATTR_TRUEVALUE = "true";
    public static final String ATTR_FALSEVALUE = "false";

    // Table
    public static final String ATTR_MODEL = "model";
    public static final String ATTR_FIELD = "field";
    /**
     * Besides naming a table attribute, this is also a property-change name. In AxxFormContainer,
     * a true new value under it disables the element's component and refreshes it with a null
     * value; false enables it again with the node's value.
     */
    public static final String ATTR_NA = "N/A";
    public static final String ATTR_TRIGGERCOLUMN = "triggerColumn";
    public static final String ATTR_ITEMS = "items";
    public static final String ATTR_REFERENCE = "reference";


    // Tooltip
    public static final String ATTR_WARN = "warn";
    public static final String ATTR_ERROR = "error";
    public static final String ATTR_INFO = "info";
    public static final String ATTR_VALID = "valid";

    // Rules
    public static final String ATTR_WHEN = "when";

    public static final String ATTR_SKIPIMCHECK = "skipAttriubteCheck";
    public static final String ATTR_SAVEDESELECTED = "saveDeselected";

    /**
     * VALUE and EDITED are the property names AxxFormNode fires from setValue and setEdited. VALUE
     * is also the id that makes AxxFormNode.getContext return the node's value.
     */
    public static final String VALUE = "value";
    public static final String EDITED = "edited";
    public static final String REFRESH = "refresh";
    public static final String EDITING_STOPPED = "editingStopped";
    public static final String ORIGINAL_ID="original_id";

    /**
     * Pixels. AxxFormContainer puts twice MARGIN, 20, as the top border of the form component.
     */
    public static final int MARGIN = 10;
    public static final int SPACE = 5;
}
