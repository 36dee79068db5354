package no.dravivio.client.appl.mgttree;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import no.dravivio.client.gui.addressing.MOIDPath;
import no.dravivio.mgt.MOID;

/**
 *  This class implements a thread that expands a tree to the receiving
 * moid.
 * The code looks somewhat complex due to the fact that the nodes are
 * queried from the server side. It waits while a parent node is refreshing
 * before looking for its children.
 */
public class ExpandToThread extends Thread {
	private MOIDPath path;
	private boolean autoSelect;
	private ManagementTreePanel treePanel;
	private boolean runSelectionScript;
	private volatile boolean resolving=false;
	private volatile boolean stopped=false;
	private static volatile ExpandToThread current=null;
	private static final int MAX_RETRIES=20;
	private static final int DELAY_BETWEEN=300;

	/**
	 *  Starts expand toward the specified MOID
	 */
	public static void expandTo(MOIDPath path,ManagementTreePanel tree,
								boolean select,boolean runSelectionScript)
	{
		// A new request first asks the running expander to stop, then waits up to 10 x 300 ms for
		// it to clear current. After that wait a new thread is started whether or not the old one
		// has finished.
		if (current!=null) {
			// Kill running expander
			current.stopExpanding();
			// Wait until it is done before we can expand to new target
			int retries=10;
			while (current!=null && retries>0) {
				try {
					Thread.sleep(300);
				} catch (Exception ex) {
					// Its ok to be interrupted
				}
				retries--;
				if (current==null)
					retries=0;
			}
		}
		// The constructor calls start(), so the new expander is already running when this returns.
		synchronized (ExpandToThread.class) {
			current=new ExpandToThread(path,tree,select,runSelectionScript);
		}
	}

	private void stopExpanding()
	{
		// Sets the stop flag, which run does not reset, and clears the loop flag. The thread leaves
		// at its next check of the flags, which can come after a pending sleep.
		stopped=true;
		resolving=false;
	}

	public ExpandToThread(MOIDPath moid,ManagementTreePanel tree,boolean select,
						  boolean runSelectionScript)
	{
		this.path=moid;
		this.treePanel=tree;
		this.autoSelect=select;
		this.runSelectionScript=runSelectionScript;
		start();
	}

	public void run()
	{
		// A null or empty path expands nothing and only clears current.
		if (path!=null && path.getSize()>0) {
			resolving=true;

			ManagementTreeModel model=
				treePanel.getModel();

			MOIDTreeNode node=null;
			TreePath treepath=null;
			int pos=0;
			int retries=MAX_RETRIES;
			boolean retry=false;
			while (resolving && !stopped) {
				MOIDTreeNode findnode=null;
				MOID moid=(MOID)path.get(pos);
				if (pos==0) {
					// Root element must be found!
					node=(MOIDTreeNode)model.getRoot();
					if (moid.equals(node.getMOID())) {
						treepath=new TreePath(node);
					} else {
						// Wrong root, break out
						resolving=false;
					}
				} else {
					retry=false;
					// While the parent node is still loading its children, pos does not advance.
					// After 20 waits in a row (20 x 300 ms = 6 s) the expansion is given up.
					// Finding a child resets the count.
					if (node!=null && node.isRefreshing()) {
						retry=true;
						retries--;
						// Decrease retries, stop when expired and sleep a while
						if (retries==0) {
							resolving=false;
						}
						try {
							Thread.sleep(DELAY_BETWEEN);
						} catch (Exception ex) {
						}
					} else {
						// Get new node
						if(node!=null) {
							findnode=node.getChildWithMOID(moid);
						}
						// If the child is not found and the parent is not refreshing, node and
						// treepath stay as they are while pos still advances. That path element is
						// skipped, and the following ones are looked up under the last matched
						// node.
						if (findnode!=null && treepath!=null) {
							node=findnode;
							treepath=treepath.pathByAddingChild(node);
							retries=MAX_RETRIES;
						}
					}
				}
				// Final copy, so the posted Runnable sees this exact path.
				final TreePath expandPath=treepath;

				if (!retry) {
					if (pos<path.getSize()-1) {
						boolean doExpand=true;
						// Expansion is only requested when the next element is not yet a child.
						// Opening the node makes it query its children. The sleep gives that
						// refresh time to start before the next isRefreshing check.
						MOID next=(MOID)path.get(pos+1);
						if (node!=null)
							findnode=node.getChildWithMOID(next);
						if (findnode!=null)
							doExpand=false;
						if (resolving && doExpand) {
							// There might be more to come
							SwingUtilities.invokeLater(new Runnable() {
								public void run()
								{
									treePanel.tree.expandPath(expandPath);
								}
							});
							try {
								Thread.sleep(DELAY_BETWEEN);
							} catch (Exception ex) {
							}
						}
					}
					pos++;
				}
				if (resolving && pos==path.getSize()) {
					// Done path, select
					if (autoSelect) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run()
							{
								// The selection-script flag is switched and restored inside the
								// same event-thread task, so only this selection sees the
								// requested value.
								boolean oldVal=treePanel.getRunSelectionScript();
								treePanel.setRunSelectionScript(runSelectionScript);
								treePanel.tree.setSelectionPath(expandPath);
								treePanel.tree.scrollPathToVisible(expandPath);
								treePanel.setRunSelectionScript(oldVal);
							}
						});
					}
					resolving=false;
				}
			}
		}
		// Clearing the static lets a waiting expandTo call go ahead.
		synchronized (ExpandToThread.class) {
			if (current==this)
				current=null;
		}
	}
}
