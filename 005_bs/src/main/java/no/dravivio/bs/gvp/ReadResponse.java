package no.dravivio.bs.gvp;

import java.io.Serializable;

import no.dravivio.bs.dyndata.DataSubscription;

import org.w3c.dom.Document;

/**
 * A map read by the {@link GVProvider}: its document, with the variables of its data sources
 * resolved, and the subscription for the data its objects show.
 */
public class ReadResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Document model;
    private final DataSubscription subscription;

    public ReadResponse(Document model, DataSubscription subscription) {
        this.model = model;
        this.subscription = subscription;
    }

    public Document getModel() {
        return model;
    }

    public DataSubscription getDataSubscription() {
        return subscription;
    }
}
