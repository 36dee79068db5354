/*
 * Base for performance monitors: it holds one monitor's configuration and turns it into one PMTask
 * per source, and each task reports back through handlePMData. Subclasses supply the type, the
 * task class and a validate check against the other monitors. Results reach the assigned
 * PMRepository only while storeResult is true. clone gives the copy its own source list, so the
 * copy can be reconfigured and validated without touching the live monitor. cleanUp drops the
 * repository and the sources once the monitor is retired.
 */
package no.dravivio.bs.pm;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.dravivio.common.ICleanUp;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;

public abstract class Monitor implements PMListener, ICleanUp, Cloneable {

	private MOID id = null;

	private boolean suspend = false; // Used by manager

	private PMRepository repository = null;

	private MOIDList sources = null;

	private String attribute = null;

	private Date expiration = null;

	private int interval = 0;

	private boolean storeResult = true;

	private boolean active = false;

	public Monitor(MOID id) {
		this.id = id;
	}

	public String toString() {
		return "Monitor[id=" + id.getObjectId().toString() + ",type="
				+ getType() + ",interval=" + getInterval() + "]";
	}

	/**
	 * Returns 0 when no source list is set, including after cleanUp, so summing over monitors
	 * never meets a null.
	 */
	public int getNumberOfSources() {
		int num = 0;
		if (sources != null) {
			num = sources.size();
		}
		return num;
	}

	public abstract Integer getType();

	public abstract String validate(Map monitors);

	public abstract Class getTaskClass();

	/**
	 * Each task is built through the task class's no-argument constructor and gets this monitor's
	 * id, so all tasks of one monitor share that id; with three sources the list holds three
	 * tasks. A null source list yields an empty list, not null.
	 */
	public List createTasks() throws InstantiationException,
			IllegalAccessException {
		List tasks = new ArrayList();
		MOIDList sources = getSources();
		if (sources == null)
			return tasks;
		Iterator iter = sources.iterator();
		while (iter.hasNext()) {
			MOID source = (MOID) iter.next();
			Class taskDef = getTaskClass();

			PMTask task = (PMTask) taskDef.newInstance();
			task.setId(this.getId());
			task.setSource(source);
			task.setAttribute(this.getAttribute());
			task.setInterval(this.getInterval());
			task.setExpiration(this.getExpiration());
			task.setListener(this);
			tasks.add(task);
		}
		return tasks;
	}

	public void handlePMData(Object data) {
		if (this.repository != null && isStoreResult())
			repository.handlePMData(data);
	}

	public String getAttribute() {
		return attribute;
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}

	public Date getExpiration() {
		return expiration;
	}

	public void setExpiration(Date expiration) {
		this.expiration = expiration;
	}

	public MOID getId() {
		return id;
	}

	public void setId(MOID id) {
		this.id = id;
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public PMRepository getRepository() {
		return repository;
	}

	public void setRepository(PMRepository repository) {
		this.repository = repository;
	}

	public MOIDList getSources() {
		return sources;
	}

	public void setSources(MOIDList source) {
		this.sources = source;
	}

	public synchronized boolean isStoreResult() {
		return storeResult;
	}

	public synchronized void setStoreResult(boolean storeToDB) {
		this.storeResult = storeToDB;
	}

	/**
	 * For Manager
	 * 
	 * @return true if monitor is suspended
	 */
	public boolean isSuspend() {
		return suspend;
	}

	/**
	 * For Manager
	 * 
	 * @param suspend
	 */
	public void setSuspend(boolean suspend) {
		this.suspend = suspend;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	protected ManagementServer getManagementServer() {
		ServiceLocator sl = ServiceLocator.getInstance();
		ManagementServer server = (ManagementServer) sl.lookup(
				"ManagementServer", true);
		return server;
	}

	public void setup() {

	}

	/**
	 * Only the source list is copied; the attribute, the expiration date and the repository
	 * reference stay shared with the original. If cloning fails, null is returned.
	 */
	public Object clone() {
		try {
			MOIDList sources = getSources();
			Monitor clone = (Monitor) super.clone();
			clone.setSources(sources == null ? null : (MOIDList) sources.clone());
			return clone;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void cleanUp() {
		repository = null;
		sources = null;
	}
}
