package no.dravivio.client.gui.template.cmd;

/**
 * Shows the find dialog of the context again with the last search, ready to find the next match.
 */
public class FindNextAction extends FindAction {

    private static final long serialVersionUID = 1L;

    public FindNextAction() {
        super("FindNext", "Find Next", "FindNext.gif", "Find the next match", "F3", 'N');
    }
}
