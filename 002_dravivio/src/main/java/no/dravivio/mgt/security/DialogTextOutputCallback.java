package no.dravivio.mgt.security;

import javax.security.auth.callback.TextOutputCallback;

/**
 * A text output callback to be shown as a dialog of its own, with a title.
 */
public class DialogTextOutputCallback extends TextOutputCallback {
    private static final long serialVersionUID = 1L;

    private final String title;

    /**
     * @param messageType one of TextOutputCallback.INFORMATION, WARNING or ERROR
     */
    public DialogTextOutputCallback(int messageType, String title, String message) {
        super(messageType, message);
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
