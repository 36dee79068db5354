/*
 * Buffers feedback updates in a bounded list and hands them to a target IMultiStatusFeedback on a
 * background daemon thread, so updateFeedback() returns without waiting on the target. When the
 * list is full, the oldest pending update is dropped. All other calls go straight to the target on
 * the caller's thread. The list itself serves as the lock and the monitor shared by producer and
 * worker.
 */
package no.dravivio.im.common.feedback;

import java.util.ArrayList;
import java.util.Map;

import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

public class MultiStatusQueue extends ArrayList implements IMultiStatusFeedback {
	private static final long serialVersionUID = -9170341558163939678L;
	private IMultiStatusFeedback target;
	/**
	 * Capacity of the buffer, distinct from size(), which is the current number of pending
	 * updates.
	 */
	private int size;

	public MultiStatusQueue(IMultiStatusFeedback target, int size) {
		super();
		this.target=target;
		this.size=size;
		Thread t = new Thread(new Runnable(){
			public void run() {
				// waits on the queue itself, which updateFeedback() notifies
				try {
					while(true) {
						AttributeList atts;
						synchronized(MultiStatusQueue.this) {
							while(0==size()) MultiStatusQueue.this.wait();
							// The update is removed under the lock but delivered outside it, so a
							// slow target does not block producers.
							atts = (AttributeList) remove(0);
						}
						target.updateFeedback((MOID)atts.getValue("Id"),atts);
					}
				} catch(InterruptedException e) {}
			}},"feedback-buffer");
		t.setDaemon(true);	
		t.start();
	}

	/* (non-Javadoc)
	 * @see no.dravivio.im.common.feedback.IMultiStatusFeedback#registerFeedback(no.dravivio.mgt.MOID, java.lang.String[])
	 */
	public void registerFeedback(MOID root, String[] operations) {
		target.registerFeedback(root,operations);
	}

	/* (non-Javadoc)
	 * @see no.dravivio.im.common.feedback.IMultiStatusFeedback#updateFeedback(no.dravivio.mgt.MOID, no.dravivio.mgt.AttributeList)
	 */
	public void updateFeedback(MOID root, AttributeList atts) {
		synchronized(this) {
			// With a capacity of 3 and three pending updates, the oldest is discarded before the
			// new one is added.
			if(size<=size()) remove(0);
			// The root is stored in the caller's list under Id, which the worker reads back when
			// it calls the target.
			atts.set("Id",root);
			add(atts);
			this.notify();
		}
	}

	/* (non-Javadoc)
	 * @see no.dravivio.im.common.feedback.IMultiStatusFeedback#addListener(no.dravivio.im.common.feedback.IFeedbackListener)
	 */
	public void addListener(IFeedbackListener l) {
		target.addListener(l);
	}

	/* (non-Javadoc)
	 * @see no.dravivio.im.common.feedback.IMultiStatusFeedback#removeListener(no.dravivio.im.common.feedback.IFeedbackListener)
	 */
	public void removeListener(IFeedbackListener l) {
		target.removeListener(l);
	}

	/* (non-Javadoc)
	 * @see no.dravivio.im.common.feedback.IMultiStatusFeedback#isCancelled()
	 */
	public boolean isCancelled() {
		return target.isCancelled();
	}

	/* (non-Javadoc)
	 * @see no.dravivio.im.common.feedback.IMultiStatusFeedback#requestErrorHandling(no.dravivio.mgt.MOID, int, java.lang.String, java.lang.String, java.lang.Throwable, java.util.Map)
	 */
	public int requestErrorHandling(
		MOID root,
		int cause,
		String request,
		String fixHint,
		Throwable exception,
		Map replyOptions) {
		return target.requestErrorHandling(root,cause,request,fixHint,exception,replyOptions);
	}

}
