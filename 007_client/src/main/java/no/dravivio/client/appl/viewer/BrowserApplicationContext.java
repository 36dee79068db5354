package no.dravivio.client.appl.viewer;

/**
 * Application context of the browser windows ("Browser"): viewers opened in a window of their
 * own.
 */
public class BrowserApplicationContext extends ViewerApplicationContext {

    public BrowserApplicationContext() {
        super("Browser", Browser.class);
    }
}
