/*
 * Runs queued application operations one at a time on a dedicated worker thread. addOp appends an
 * operation and wakes the loop in safeRun, which takes operations from the head of the queue,
 * gives each the context and logger, and executes it with a running sequence number. Failures are
 * logged and, unless a window is closing, reported through the context's error dialog.
 */
package no.dravivio.client.gui;

import java.util.List;
import java.util.Vector;

import no.dravivio.common.ICleanUp;
import no.dravivio.common.Logger;
import no.dravivio.common.msg.AxxException;
import no.dravivio.common.msg.AxxRuntimeException;
import no.dravivio.common.thread.AxxThread;

public class AppThread extends AxxThread implements ICleanUp {

	private Logger log;

	private Object lock=new Object();

	private boolean running=true;

	private AppOperation current;

	private int idCounter=0;

	private List<AppOperation> queue=new Vector<AppOperation>();

	private int max=1;

	private ApplicationContext appContext;

	public AppThread(String name,int max,ApplicationContext appContext){
		this(name,max);
		setApplicationContext(appContext);
	}

	public AppThread(String name,int max){
		super(name);
		log= Logger.getLogger("client.gui.AppThread."+name);
		this.max=max;
	}

	public void setApplicationContext(ApplicationContext appContext){
		this.appContext=appContext;
	}

	/**
	 * Once max or more operations are waiting, the running one is asked to cancel, so with max 1
	 * every new operation cancels whatever is in progress.
	 */
	public void addOp(AppOperation op){
		queue.add(op);
		if(queue.size()>=max){
			cancelCurrent(false);
		}
		synchronized(lock){
			lock.notify();
		}
	}

	public void endThread(){
		queue.clear();
		cancelCurrent(false);
		running=false;
		synchronized(lock){
			lock.notifyAll();
		}
	}

	/**
	 * With wait set, this polls every 100 ms until the operation stops running or another one has
	 * become current.
	 */
	public void cancelCurrent(boolean wait){
		AppOperation op=current;
		if(op!=null){
			op.cancel();
			if(wait){
				while(current==op && op.isRunning()){
					try{
						Thread.sleep(100);
					}catch(Exception ex){}
				}
			}
		}
	}

	public void safeRun(){
		while(running){
			synchronized(lock){
				// The loop sleeps only while the queue is empty; addOp and endThread wake it.
				if(queue.size()==0 && running){
					try{
						lock.wait();
					}catch(Exception ex){}
				}
			}
			synchronized(queue){
				if(queue.size()>0){
					current=queue.remove(0);
				}
			}
			if(current!=null){
				try{
					current.setApplicationContext(appContext,log);
					current.execute(idCounter);
				}catch(Exception ex){
					DesktopWindow dt=Desktop.getInstance();
					DesktopWindow app=(appContext!=null ? appContext.getDesktopWindow():null);
					boolean isClosing=false;
					if(dt!=null){
						isClosing=dt.windowClosingCalled;
					}
					if(!isClosing && app!=null){
						isClosing=app.windowClosingCalled;
					}
					String error="Operation failed! See log for details!";
					if(ex instanceof AxxException){
						error=((AxxException)ex).getMsg().getMsg();
					}else if(ex instanceof AxxRuntimeException){
						error=((AxxRuntimeException)ex).getMsg().getMsg();
					}
					if(!isClosing && appContext!=null){
						appContext.showErrorDialog(error);
					}
					log.error(error,ex);
				}
				// The sequence number advances after every operation, whether it succeeded or
				// failed.
				idCounter++;
				current=null;
			}
		}
	}

	public void cleanUp(){
		endThread();
	}

	public AppOperation getCurrentOperation(){
		return current;
	}

}
