/*
 * Holds the shared state of one client application: named objects, the object currently active for
 * each class, the registered actions, context-change listeners and a lazily started operation
 * thread. Adding or activating objects fires context-change events to listeners registered on the
 * id or class. Operation threads reach the user through the dialog methods, which hand the dialog
 * to the event thread and block until it closes, while other threads show it directly.
 * setApplication links the window and this context in both directions, and the status and frame
 * calls rely on it having run.
 */
package no.dravivio.client.gui;

import java.awt.Component;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.CommandContainer;
import no.dravivio.client.gui.action.ContextChangeEvent;
import no.dravivio.client.gui.action.ICommand;
import no.dravivio.client.gui.action.IContextChangeListener;
import no.dravivio.client.gui.action.Run;
import no.dravivio.client.gui.action.ShowInfo;
import no.dravivio.client.gui.addressing.Address;
import no.dravivio.client.gui.cmd.ContextSensitiveHelp;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.Env;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.IPlugin;
import no.dravivio.common.Logger;
import no.dravivio.common.OpThread;
import no.dravivio.common.lang.TranslationManager;
import no.dravivio.common.msg.AxxRuntimeException;
import no.dravivio.common.msg.ValidationException;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.mgt.MOID;

public abstract class ApplicationContext extends CommandContainer implements IStatus,IPlugin, Cloneable {

	/**
	 * Key under which addOp stores the operation thread in the object store.
	 */
	public static final String ACAPPTHREAD="AC-AppThread";
	private IStatus statusImpl;

	private DesktopWindow applicationInstance;

	/**
	 * objectStore maps string ids to objects, and activeStore maps a Class to the object currently
	 * active for it.
	 */
	private HashMap objectStore;
	private HashMap activeStore;

	private ChangeListenerMap changeListeners;

	private Class applicationClass;

	private String baseContextId;

	protected Logger log;

	private Component dialogParent;

	private FileFilter[] extensions;

	private String help;

	/**
	 * The base context id starts as the name. Run and ShowInfo are registered through the
	 * overriding add, so they are bound to this context.
	 */
	public ApplicationContext(String name,Class applicationClass){
		super(name);
		baseContextId=name;
		objectStore=new HashMap();
		activeStore=new HashMap();
		changeListeners=new ChangeListenerMap();
		log=Logger.getLogger("client.appl."+name);
		this.applicationClass=applicationClass;
		add(new Run());
		add(new ShowInfo());
	}
	
	public abstract void initialize();
	
	/**
	 * The action is bound to this context before it is registered, so it can reach the context as
	 * soon as it can be looked up.
	 */
	public void add(AxxAction action){
		action.setApplicationContext(this);
		super.add(action);
	}

	/**
	 * The object is made active under its concrete class, replacing any other active object of
	 * that class. An unknown id only logs a warning.
	 */
	public void activate(String id){
		Object o=objectStore.get(id);
		if(o!=null){
			setActive(o.getClass(),o);
		}else{
			warn("Attempting to activate non-existing object with id: "+id);
		}
	}

	public void activate(Object o){
		setActive(o.getClass(),o);
	}

	public void setActive(Class interfaceClass,Object implementingObject){
		activeStore.put(interfaceClass,implementingObject);
		fireContextChangeEvent(new ContextChangeEvent(8,interfaceClass,implementingObject));
	}

	/**
	 * The event carries the string id, while deactivate(Object) builds it from the class, so the
	 * two reach listeners registered under different keys.
	 */
	public void deactivate(String id){
		Object o=objectStore.get(id);
		if(o!=null){
			activeStore.remove(o.getClass());
			fireContextChangeEvent(new ContextChangeEvent(16,id,null));
		}else{
			warn("Attempting to deactivate non-existing object with id: "+id);
		}
	}

	public void deactivate(Object o){
		activeStore.remove(o.getClass());
		fireContextChangeEvent(new ContextChangeEvent(16,o.getClass(),null));
	}

	public AxxAction getAction(String actionId){
		ICommand cmd=super.getCommand(actionId);
		if(cmd instanceof AxxAction){
			return (AxxAction)cmd;
		}
		return null;
	}

	/**
	 * Returns the first command, in list order, whose class is actionClass or a subclass of it, or
	 * null if there is none.
	 */
	public AxxAction getAction(Class actionClass){
		Iterator i=super.getCommandList().iterator();
		while(i.hasNext()){
			Object o=i.next();
			Class oCls=o.getClass();
			if(actionClass==oCls || actionClass.isAssignableFrom(oCls)){
				return (AxxAction)o;
			}
		}
		return null;
	}

	/**
	 * statusImpl must be set before it is stored under "status"; add stores a null value without
	 * making it active. The window gets this context last, once it is already reachable as
	 * "window".
	 */
	public void setApplication(DesktopWindow dw){
		applicationInstance=dw;
		setDialogParent(applicationInstance.getUI());
		statusImpl=dw;
		add("window",dw);
		add("status",statusImpl);
		add("startTime",new Date());
		applicationInstance.setApplicationContext(this);
	}

	public DesktopWindow getDesktopWindow(){
		return applicationInstance;
	}
	
	public Component getComponent(){
		DesktopWindow dw=getDesktopWindow();
		if(dw!=null){
			return dw.getContentPane();
		}
		return null;
	}

	/**
	 * Valid only after setApplication; until then applicationInstance is null.
	 */
	public IFrame getFrame(){
		return applicationInstance.getFrame();
	}

	/**
	 * An exact class key wins. Otherwise the first active object assignable to the class is
	 * returned, and because HashMap order is not fixed, which of several matches comes first is
	 * not fixed either.
	 */
	public Object get(Class interfaceClass){
		Object o=activeStore.get(interfaceClass);
		if(o!=null){
			return o;
		}
		Iterator i=activeStore.values().iterator();
		while(i.hasNext()){
			o=i.next();
			if(interfaceClass.isAssignableFrom(o.getClass())){
				return o; // the interface is really implemented in this object
			}
		}
		return null;
	}
	
	/**
	 * An exact key hit limits the active-store part to that one object. Matches from the object
	 * store are added after it, so an object added through add(String,Object), which sits in both
	 * maps, may appear twice. Returns null rather than an empty array when nothing matches.
	 */
	public Object[] getAll(Class interfaceClass){
		ArrayList matches=new ArrayList();
		Object o=activeStore.get(interfaceClass);
		if(o!=null){
			matches.add(o);
		}else{
			Iterator i=activeStore.values().iterator();
			while(i.hasNext()){
				o=i.next();
				if(interfaceClass.isAssignableFrom(o.getClass())){
					matches.add(o); // the interface is really implemented in this object
				}
			}
		}
		Iterator i=objectStore.values().iterator();
		while(i.hasNext()){
			o=i.next();
			if(interfaceClass.isAssignableFrom(o.getClass())){
				matches.add(o); // the interface is really implemented in this object
			}
		}
		if(matches.size()>0){
			return matches.toArray();
		}
		return null;
	}

	public Object get(String id){
		return objectStore.get(id);
	}

	/**
	 * This replaces any object under the same id. A non-null object also becomes the active one
	 * for its concrete class and fires an event, while a null value is stored silently.
	 */
	public void add(String id,Object o){
		objectStore.put(id,o);
		if(o!=null){
			activeStore.put(o.getClass(),o);
			fireContextChangeEvent(new ContextChangeEvent(2,id,o));
		}
	}

	public void remove(){
		throw new RuntimeException("ApplicationContext.remove(Object) not implemented yet");
	}

	public void setStatusImpl(IStatus impl){
		statusImpl=impl;
	}

	/**
	 * The status calls delegate to statusImpl, which stays null until setApplication or
	 * setStatusImpl has run.
	 */
	public void setStatus(Object id,Object statusValue){
		statusImpl.setStatus(id,statusValue);
	}

	public void setStatusProgress(int value){
		statusImpl.setStatusProgress(value);
	}

	public void setStatusText(String status,int mode){
		statusImpl.setStatusText(status,mode);
	}

	public void setStatusText(String status){
		statusImpl.setStatusText(status);
	}

	public Class[] getPluginBindings(){
		return null;
	}

	public String getPluginVersion(){
		return "1.0";
	}

	public String getPluginId(){
		return getName();
	}

	/**
	 * The window is created only once, reflectively through its no-argument constructor. If that
	 * fails, the error is logged and null is returned.
	 */
	public DesktopWindow instantiateApplication(){
		if(!isApplicationCreated()){
			try{
				setApplication((DesktopWindow)applicationClass.newInstance());
			}catch(Throwable e){
				log.error("Could not instantiate application",e);
				e.printStackTrace();
			}
		}
		return applicationInstance;
	}

	public boolean isApplicationCreated(){
		return applicationInstance!=null;
	}

	public boolean isApplicationVisible(){
		return (applicationInstance!=null) && applicationInstance.isVisible();
	}

	public Class getApplicationClass(){
		return applicationClass;
	}

	public void info(Object o){
		log.info(o);
	}

	public void debug(Object o){
		log.debug(o);
	}

	public void error(Object o,Throwable t){
		log.error(o,t);
	}

	public void error(Object o){
		log.error(o);
	}

	public void warn(Object o){
		log.warn(o);
	}

	public void setActionEnabled(String actions[],boolean enable){
		for(int i=0;i<actions.length;i++){
			setActionEnabled(actions[i],enable);
		}
	}

	public void setActionEnabled(Class actions[],boolean enable){
		for(int i=0;i<actions.length;i++){
			setActionEnabled(actions[i],enable);
		}
	}

	public void setActionEnabled(String action,boolean enable){
		AxxAction a=getAction(action);
		if(a!=null){
			a.setEnabled(enable);
		}
	}

	public void setActionEnabled(Class action,boolean enable){
		AxxAction a=getAction(action);
		if(a!=null){
			a.setEnabled(enable);
		}
	}
	
	public boolean isActionEnabled(Class action){
		AxxAction a=getAction(action);
		if(a!=null){
			return a.isEnabled();
		}
		return false;
	}

	public boolean isActionEnabled(String action){
		AxxAction a=getAction(action);
		if(a!=null){
			return a.isEnabled();
		}
		return false;
	}

	/**
	 * An interface counts as implemented only when the object's own class declares it directly,
	 * compared by name, so interfaces inherited from a superclass do not count. Each interface's
	 * static Class[] ACTIONS field lists the actions to switch. For example, if obj's class
	 * declares A but not B, A's actions are enabled and obj becomes active under A, while B's
	 * actions are disabled.
	 */
	public void setActionsEnabled(Class[] interfaces,Object obj){
		Class[] impl=obj.getClass().getInterfaces();
		for(int i=0;i<interfaces.length;i++){
			// check if object implements interfaces[i]
			String name=interfaces[i].getName();
			boolean enabled=false;
			for(int j=0;j<impl.length && !enabled;j++){
				if(name.equals(impl[j].getName())){
					enabled=true; //impl[j] implements interfaces[i]
				}
			}
			try{
				Field field=interfaces[i].getField("ACTIONS");
				// Because ACTIONS is static, the argument to get is ignored.
				Class actions[]=(Class[])field.get(field);
				for(int k=0;k<actions.length;k++){
					try{
						// An action class with no registered action is skipped, because the null
						// lookup is caught here.
						getAction(actions[k]).setEnabled(enabled);
					}catch(NullPointerException t){
					}
				}
			}catch(Throwable t){
				// interfaces without an ACTIONS field are skipped
			}
			if(enabled){
				setActive(interfaces[i],obj);
			}
		}
	}

	public void initPlugin(){}

	public String getBaseContextId(){
		return baseContextId;
	}

	public void setBaseContextId(String baseContextId){
		this.baseContextId=baseContextId;
	}

	/**
	 * A String id is sent with the stored object and a Class with the active object from
	 * get(Class). Any other kind of identifier fires nothing.
	 */
	public void fireObjectUpdated(Object identifier){
		if(identifier instanceof String){
			fireContextChangeEvent(new ContextChangeEvent(1,(String)identifier,get((String)identifier)));
		}else if(identifier instanceof Class){
			fireContextChangeEvent(new ContextChangeEvent(1,(Class)identifier,get((Class)identifier)));
		}
	}

	/**
	 * Listeners are found under the event's id, or under its class when the id is null. They are
	 * called on the caller's thread in registration order, and a listener registered twice under
	 * one key is called twice.
	 */
	public void fireContextChangeEvent(ContextChangeEvent e){
		Object id=e.getId();
		if(id==null){
			id=e.getObjectClass();
		}
		if(id!=null){
			ArrayList listeners=changeListeners.getListeners(id);
			if(listeners!=null){
				Iterator iter=listeners.iterator();
				while(iter.hasNext()){
					IContextChangeListener element=(IContextChangeListener)iter.next();
					element.contextChanged(e);
				}
			}
		}
	}

	/**
	 * Each interest entry, for example a string id or a Class, becomes a key that the listener is
	 * appended under. A null listener or an empty list registers nothing and only logs a warning.
	 */
	public void addContextChangeListener(IContextChangeListener listener,Object[] interestList){
		if(listener==null || interestList==null || interestList.length<=0){
			warn("No event interest list specified for ContextChangeListener "+listener+", the listener was not added to "+getName()+" application context");
		}else{
			for(int i=0;i<interestList.length;i++){
				Object object=interestList[i];
				changeListeners.put(object,listener);
			}
		}
	}

	public void removeContextChangeListener(IContextChangeListener listener){
		throw new RuntimeException("Not implemented yet");
	}

	/**
	 * This removes one registration per key and silently ignores null or empty arguments.
	 */
	public void removeContextChangeListener(IContextChangeListener listener,Object[] interestList){
		if(listener!=null && interestList!=null && interestList.length>0){
			for(int i=0;i<interestList.length;i++){
				Object object=interestList[i];
				changeListeners.removeListener(object,listener);
			}
		}
	}

	/**
	 * Maps each interest key to an ArrayList of listeners. Its put appends to that list instead of
	 * replacing it.
	 */
	class ChangeListenerMap extends HashMap{

		private static final long serialVersionUID=5539491176760003366L;

		public ChangeListenerMap(){}

		public Object put(Object objectId,Object listener){
			ArrayList listenerList=null;
			Object o=get(objectId);
			if(o==null){
				listenerList=new ArrayList();
			}else{
				listenerList=(ArrayList)o;
			}
			listenerList.add(listener);
			return super.put(objectId,listenerList);
		}
		
		public void removeListener(Object objectId,Object listener){
			ArrayList list=(ArrayList)get(objectId);
			if(list!=null){
				list.remove(listener);
			}
		}
		
		public ArrayList getListeners(Object objectId){
			return (ArrayList)super.get(objectId);
		}		
	}

	public HashMap getActiveStore(){
		return activeStore;
	}

	public HashMap getObjectStore(){
		return objectStore;
	}

	/**
	 * Finds the DesktopWindow that encloses the component and returns its context, or null if
	 * there is none.
	 */
	public static ApplicationContext getApplicationContext(Component comp){
		DesktopWindow app=DesktopWindow.getDesktopWindow(comp);
		if(app!=null){
			return app.getApplicationContext();
		}
		return null;
	}

	/**
	 * A parent that is not a Window is replaced by its root window when one is found, so dialogs
	 * are owned by the top-level window.
	 */
	public void setDialogParent(Component parent){
		dialogParent=parent;
		if(dialogParent!=null && !(dialogParent instanceof Window)){
			Window w=DesktopWindow.getRootWindow(dialogParent);
			if(w!=null){
				dialogParent=w;
			}
		}
	}

	public Component getDialogParent(){
		return dialogParent;
	}

	/**
	 * Unlike _showMessageDialog, this uses the message and title exactly as given, without
	 * translation or prefix.
	 */
	private void _showTitledMessageDialog(String msg,String title,int type){
		if(applicationInstance!=null){
			applicationInstance.toFront();
		}
		JOptionPane.showMessageDialog(getDialogParent(),msg,title,type);
	}

	/**
	 * Hands the dialog to the event thread and blocks until it is dismissed, or has failed, or
	 * this thread is interrupted (its interrupt is kept). Holding msg's monitor while posting means
	 * the dialog's notify cannot run before this thread is waiting. msg must not be null.
	 */
	static void showAndWait(final String msg,final Runnable dialog){
		synchronized(msg){
			SwingUtilities.invokeLater(new Runnable(){
				public void run(){
					try{
						dialog.run();
					}finally{
						synchronized(msg){
							msg.notify();
						}
					}
				}
			});
			try{
				msg.wait();
			}catch(InterruptedException e){
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * On an OpThread or AppThread the dialog runs on the event thread and the caller blocks in
	 * showAndWait until it closes. Any other thread shows it directly.
	 */
	public void showErrorDialog(String title,final String msg){
		if(Thread.currentThread() instanceof OpThread || Thread.currentThread() instanceof AppThread){
			showAndWait(msg,new Runnable(){
				public void run(){
					_showTitledMessageDialog(msg,title,JOptionPane.ERROR_MESSAGE);
				}
			});
		}else{
			_showTitledMessageDialog(msg,title,JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * The message is translated and the title is prefixed with the base context id; for example,
	 * base id "Inventory" with title "error" gives "Inventory error".
	 */
	private void _showMessageDialog(String msg,String title,int type){
		if(applicationInstance!=null){
			applicationInstance.toFront();
		}
		JOptionPane.showMessageDialog(getDialogParent(),TranslationManager.getInstance().getString(msg),baseContextId+" "+title,type);
	}

	public void showErrorDialog(final String msg){
		if(Thread.currentThread() instanceof OpThread || Thread.currentThread() instanceof AppThread){
			showAndWait(msg,new Runnable(){
				public void run(){
					_showMessageDialog(msg,"error",JOptionPane.ERROR_MESSAGE);
				}
			});
		}else{
			_showMessageDialog(msg,"error",JOptionPane.ERROR_MESSAGE);
		}
	}

	public void showMessageDialog(final String msg){
		showMessageDialog("message",msg);
	}

	public void showMessageDialog(final String title,final String msg){
		if(Thread.currentThread() instanceof OpThread || Thread.currentThread() instanceof AppThread){
			showAndWait(msg,new Runnable(){
				public void run(){
					_showMessageDialog(TranslationManager.getInstance().getString(msg),title,JOptionPane.INFORMATION_MESSAGE);
				}
			});
		}else{
			_showMessageDialog(msg,title,JOptionPane.INFORMATION_MESSAGE);
		}
	}

	public void showWarningDialog(final String msg){
		if(Thread.currentThread() instanceof OpThread || Thread.currentThread() instanceof AppThread){
			showAndWait(msg,new Runnable(){
				public void run(){
					_showMessageDialog(msg,"warning",JOptionPane.WARNING_MESSAGE);
				}
			});
		}else{
			_showMessageDialog(msg,"warning",JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Holds the option from the most recent showWarningDialog call; calls from operation threads
	 * write it on the event thread.
	 */
	int result;

	/**
	 * A null title becomes the base context id followed by " warning". Message and title are both
	 * translated, and type is the JOptionPane option type, such as YES_NO_OPTION.
	 */
	private int _showWarningDialog(String msg,String title,int type){
		if(applicationInstance!=null){
			applicationInstance.toFront();
		}
		if(title==null){
			title=baseContextId+" warning";
		}
		msg=TranslationManager.getInstance().getString(msg);
		title=TranslationManager.getInstance().getString(title);
		return JOptionPane.showConfirmDialog(getDialogParent(),msg,title,type,JOptionPane.WARNING_MESSAGE);
	}

	public int showWarningDialog(String msg,int type){
		return showWarningDialog(msg,null,type);
	}

	/**
	 * Operation threads get the answer in per-call arrays. The loop keeps waiting until done is
	 * set, so an interrupt does not end the wait early; it is restored once the answer has
	 * arrived.
	 */
	public int showWarningDialog(final String msg,final String title,final int type){
		if(Thread.currentThread() instanceof OpThread || Thread.currentThread() instanceof AppThread){
			final int[] answer=new int[1];
			final boolean[] done=new boolean[1];
			synchronized(msg){
				SwingUtilities.invokeLater(new Runnable(){
					public void run(){
						// The answer is kept per call; result also holds the JOptionPane option
						// the user chose. A dialog that fails to show answers CLOSED_OPTION.
						int r=JOptionPane.CLOSED_OPTION;
						try{
							r=_showWarningDialog(msg,title,type);
						}finally{
							synchronized(msg){
								answer[0]=r;
								done[0]=true;
								result=r;
								msg.notifyAll();
							}
						}
					}
				});
				boolean interrupted=false;
				while(!done[0]){
					try{
						msg.wait();
					}catch(InterruptedException e){
						interrupted=true;
					}
				}
				if(interrupted){
					Thread.currentThread().interrupt();
				}
			}
			return answer[0];
		}else{
			result=_showWarningDialog(msg,title,type);
		}
		return result;
	}

	public String getLicenseKey(){
		return null;
	}
	
	/**
	 * Without a window the object is not registered, and only a warning is logged.
	 */
	public void addCleanUp(ICleanUp cleanUpObject){
		if(applicationInstance!=null){
			applicationInstance.addCleanUp(cleanUpObject);
		}else{
			log.warn("Cannot add cleanUp object to Application Context that does not belong to an instance!");
		}
	}
	
	public void setFileFilters(FileFilter[] extensions){
		this.extensions=extensions;
	}
	
	/**
	 * Never returns null; if no filters were set, it returns an empty array.
	 */
	public FileFilter[] getFileFilters(){
		return (extensions!=null ? extensions:new FileFilter[0]);
	}
	
	/**
	 * Creates the thread on first use with a limit of 1, so each new operation cancels the one in
	 * progress. Storing it under ACAPPTHREAD also makes it active and fires an event, and it is
	 * stopped with the window only if a window already exists.
	 */
	public void addOp(AppOperation op){
		AppThread appThread=getAppThread();
		if(appThread==null){
			appThread=new AppThread(getName(),1,this);
			appThread.start();
			add(ACAPPTHREAD,appThread);
			if(applicationInstance!=null){
				applicationInstance.addCleanUp(appThread);
			}
		}
		appThread.addOp(op);
	}
	
	public AppThread getAppThread(){
		return (AppThread)get(ACAPPTHREAD);
	}
	
	/**
	 * The text is the translated msg followed by one line per AxxRuntimeException message. If that
	 * stays empty, each throwable's message, or its toString when the message is null, is used
	 * instead. The see-log note is added if any throwable is not a ValidationException. For
	 * example, msg null with one IOException "disk full" gives "disk full", a blank line, then the
	 * translated note.
	 */
	public void showExceptionDialog(String msg,Throwable exceptions[]){
		StringBuffer buf=new StringBuffer(msg!=null ? TranslationManager.getInstance().getString(msg):"");
		boolean loggable=false;
		for(int i=0;i<exceptions.length;i++){
			Throwable t=exceptions[i];
			if(!loggable && !(t instanceof ValidationException)){
				loggable=true;
			}
			if(t instanceof AxxRuntimeException){
				if(buf.length()>0){
					buf.append('\n');
				}
				buf.append(((AxxRuntimeException)t).getMsg().toString());
			}
		}
		if(buf.length()==0){
			for(int i=0;i<exceptions.length;i++){
				Throwable t=exceptions[i];
				String desc=t.getMessage();
				if(buf.length()>0){
					buf.append('\n');
				}
				buf.append(desc!=null ? desc:t.toString());
			}
		}
		if(loggable){
			buf.append("\n\n"+TranslationManager.getInstance().getString("$SEE_LOG_FOR_MORE_DETAILS"));
		}
		showErrorDialog(buf.toString());
	}
	
	public void showExceptionDialog(String msg,Throwable exception){
		showExceptionDialog(msg,new Throwable[] {exception});
	}
	
	/**
	 * Help is taken in this order: the address's "help" parameter, then the "help" of the
	 * "moc.help" entry whose "id" matches the "help_id" parameter, then view, then the repository
	 * resource for the MOID's class and NE type. A failed resource lookup, including a null moid,
	 * leaves help null. The help action is enabled only when help was found.
	 */
	public String setContextSensitiveHelp(Address address, String view, MOID moid) {
		help=null;
		if (address!=null) {
			help = address.getParam("help");
		}
		if (help==null) { 
			String help_id = address!=null ? address.getParam("help_id") : null;
			ArrayList list = Env.getInstance().getList("moc.help"); 
			if (help_id!=null && list!=null) {
				int num = list.size();
				for (int i=0; i<num; i++) {	
					Env env = (Env)list.get(i);
					String id = env.getString("id");
					if (id!=null && help_id.equals(id)) {
						help = env.getString("help");
						break;
					}
				}
			}
		}		
		if (help==null) {
			help=view;
		}		
		if (help==null) {
			try {											
				String neType = MgtUtil.getInstance().getNeType(moid);
				Env env = (Env)ResourceService.getInstance().getResource("RepositoryObject",moid.getClassname(),neType);
				help = env.getString("help");
			} catch (Throwable t) {				
			}
		}
		setActionEnabled(ContextSensitiveHelp.class,help!=null);		
 		return help;
	}
	
	/**
	 * Returns the value found by the last setContextSensitiveHelp call, or null.
	 */
	public String getContextSensitiveHelp(){
		return help;
	}
	
}
