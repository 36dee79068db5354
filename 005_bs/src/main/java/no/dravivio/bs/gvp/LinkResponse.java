/*
 * Serializable pair of a LinkNode array and the DataSubscription that comes with it.
 */
package no.dravivio.bs.gvp;

import java.io.Serializable;

import no.dravivio.bs.dyndata.DataSubscription;

/**
 * Class wrapping the link topology information and associated DataSubscription
 * object.
 */
public class LinkResponse implements Serializable {
	static final long serialVersionUID = -693638523014744404L;

	private LinkNode[] links;
	private DataSubscription subscription;

	/**
	 * The array reference is stored as given, so later changes to it by the caller show through
	 * getLinks.
	 */
	public LinkResponse(LinkNode[] links, DataSubscription subscription) {
		this.links = links;
		this.subscription = subscription;
	}

	public LinkNode[] getLinks() {
		return links;
	}

	public DataSubscription getDataSubscription() {
		return subscription;
	}
}
