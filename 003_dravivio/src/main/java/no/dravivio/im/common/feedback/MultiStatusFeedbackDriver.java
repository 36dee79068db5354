/*
 * Simulates progress on a set of root objects to exercise feedback consumers. The constructor
 * registers the operations for each MOID up front. A daemon thread then walks all objects once per
 * operation, advancing each by one step and sleeping a random number of whole seconds after every
 * update.
 */
package no.dravivio.im.common.feedback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import no.dravivio.im.IMLookup;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;

public class MultiStatusFeedbackDriver implements Runnable {
	private Thread thrd;
	private List ops;
	private IMultiStatusFeedback fb;
	private int opscount;
	private int maxWait;
	public static final String[] DUMMY_OPS=new String[] {
			"Starting.",
			"Waiting around",
			"Doing some stuff",
			"Committing and cleaning up",
			"Done"
		};

	private class Op {
		private String[] ops; 
		private MOID m;
		private int curOp=0;

		public Op(MOID m, String[] ops) {
			super();
			this.m=m;
			this.ops = ops;
		}
		public void update(IMultiStatusFeedback fb) {
			if(curOp<ops.length) {
				FeedbackAttributes fat = new FeedbackAttributes();
				fat.setId(m);
				fat.setOperation(ops[curOp]);
				// Progress is the step index as a share of the last index. With five operations,
				// step 2 gives 2/4*100 = 50, and the last step gives 100, which consumers treat as
				// completed.
				fat.setProgress((int)(((double)curOp/(double)(ops.length-1))*100));
				fb.updateFeedback(m,fat);
				curOp++;
			}
		}
	}
	/**
	 * @param fb
	 * @param maxWait The maximum wait time in seconds
	 * @param moids
	 * @param opers
	 */
	public MultiStatusFeedbackDriver(IMultiStatusFeedback fb, int maxWait, MOID[] moids, String[] opers) {
		super();
		this.fb=fb;
		this.ops=new ArrayList();
		this.opscount=opers.length;
		this.maxWait=maxWait;
		for(int i=0;i<moids.length;i++)  {
			ops.add(new Op(moids[i],opers));
			fb.registerFeedback(moids[i],opers);
		}
		this.thrd = new Thread(this);
	}
	public static void dummyOnAllRoots(IMultiStatusFeedback fb, int maxWait) {
		MOIDList roots = IMLookup.getNeRoots();
		MultiStatusFeedbackDriver drv = 
			new MultiStatusFeedbackDriver(fb,maxWait,roots.toMOIDArray(),DUMMY_OPS);
		drv.start();		
	}
	private void start() {
		// Marked as a daemon so an unfinished simulation does not keep the JVM running.
		this.thrd.setDaemon(true);
		this.thrd.start();
	}
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		Random r = new Random(System.currentTimeMillis());
		for(int i=0;i<opscount;i++) {
			Iterator iter = this.ops.iterator();
			while(iter.hasNext()) {
				Op op = (Op)iter.next();
				op.update(this.fb);
				// maxWait must be positive, since nextInt rejects zero; each sleep lasts from 0 to
				// maxWait-1 seconds.
				long sleep =(long) ( r.nextInt(this.maxWait)*1000);
				try {
					Thread.sleep(sleep);
				} catch(InterruptedException ie) {}
			}
		}
	}

}
