package no.dravivio.client.appl.mapdesigner;

import no.dravivio.client.appl.mapdesigner.cmd.AdjustSmallestAction;
import no.dravivio.client.appl.mapdesigner.cmd.AdjustTallestAction;
import no.dravivio.client.appl.mapdesigner.cmd.AdjustThinnestAction;
import no.dravivio.client.appl.mapdesigner.cmd.AdjustWidestAction;
import no.dravivio.client.appl.mapdesigner.cmd.AlignBottomAction;
import no.dravivio.client.appl.mapdesigner.cmd.AlignLeftAction;
import no.dravivio.client.appl.mapdesigner.cmd.AlignRightAction;
import no.dravivio.client.appl.mapdesigner.cmd.AlignTextCenterAction;
import no.dravivio.client.appl.mapdesigner.cmd.AlignTextLeftAction;
import no.dravivio.client.appl.mapdesigner.cmd.AlignTextRightAction;
import no.dravivio.client.appl.mapdesigner.cmd.AlignTopAction;
import no.dravivio.client.appl.mapdesigner.cmd.ApplyAllAction;
import no.dravivio.client.appl.mapdesigner.cmd.BoldAction;
import no.dravivio.client.appl.mapdesigner.cmd.GroupAction;
import no.dravivio.client.appl.mapdesigner.cmd.ItalicAction;
import no.dravivio.client.appl.mapdesigner.cmd.LineColorAction;
import no.dravivio.client.appl.mapdesigner.cmd.LineStyleAction;
import no.dravivio.client.appl.mapdesigner.cmd.LineWeightAction;
import no.dravivio.client.appl.mapdesigner.cmd.MapPropertiesAction;
import no.dravivio.client.appl.mapdesigner.cmd.MirrorAction;
import no.dravivio.client.appl.mapdesigner.cmd.NewMapAction;
import no.dravivio.client.appl.mapdesigner.cmd.ObjectBrowserAction;
import no.dravivio.client.appl.mapdesigner.cmd.PasteReferenceAction;
import no.dravivio.client.appl.mapdesigner.cmd.PolygonizeAction;
import no.dravivio.client.appl.mapdesigner.cmd.PropertiesAction;
import no.dravivio.client.appl.mapdesigner.cmd.PublishAction;
import no.dravivio.client.appl.mapdesigner.cmd.RemoveTagAction;
import no.dravivio.client.appl.mapviewer.MapViewerApplicationContext;

/**
 * Application context of the map designer ("MapDesigner").
 */
public class MapDesignerApplicationContext extends MapViewerApplicationContext {
    /** The standard actions of the map designer, passed to initUI. */
    public static final String[] ACTIONS = {"New", "Recent", "Save", "SaveAs", "Print", "Close", "Undo", "Redo",
        "Cut", "Copy", "Paste", "Delete", "SelectAll", "Refresh"};

    /** Number of line styles and line weights offered. */
    public static final int LINE_STYLES = 7, LINE_WEIGHTS = 5;

    public MapDesignerApplicationContext() {
        super("MapDesigner", MapDesigner.class);
    }

    public void initialize() {
        add(new NewMapAction());
        super.initialize();
        addActions(ACTIONS);
        add(new AlignLeftAction());
        add(new AlignTopAction());
        add(new AlignRightAction());
        add(new AlignBottomAction());
        add(new AlignTextLeftAction());
        add(new AlignTextCenterAction());
        add(new AlignTextRightAction());
        add(new AdjustSmallestAction());
        add(new AdjustTallestAction());
        add(new AdjustThinnestAction());
        add(new AdjustWidestAction());
        add(new ApplyAllAction());
        add(new BoldAction());
        add(new ItalicAction());
        add(new GroupAction());
        add(new LineColorAction());
        for (int i = 0; i < LINE_STYLES; i++) {
            add(new LineStyleAction(this, i));
        }
        for (int i = 1; i <= LINE_WEIGHTS; i++) {
            add(new LineWeightAction(this, i));
        }
        add(new MapPropertiesAction());
        add(new MirrorAction());
        add(new ObjectBrowserAction());
        add(new PasteReferenceAction());
        add(new PolygonizeAction());
        add(new PropertiesAction());
        add(new PublishAction());
        add(new RemoveTagAction());
    }
}
