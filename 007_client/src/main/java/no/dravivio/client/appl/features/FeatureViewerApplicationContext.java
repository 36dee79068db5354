package no.dravivio.client.appl.features;

import no.dravivio.client.gui.template.CommonWindowApplicationContext;

/**
 * Application context of the feature viewer ("FeatureViewer").
 */
public class FeatureViewerApplicationContext extends CommonWindowApplicationContext {
    /** The standard actions of the feature viewer, passed to initUI. */
    public static final String[] ACTIONS = {"Print", "Close", "Copy", "SelectAll", "InvertSelection",
        "ClearSelection", "CellSelection", "Filter", "Refresh"};

    public FeatureViewerApplicationContext() {
        super("FeatureViewer", FeatureViewer.class);
    }

    public void initialize() {
        addActions(ACTIONS);
    }
}
