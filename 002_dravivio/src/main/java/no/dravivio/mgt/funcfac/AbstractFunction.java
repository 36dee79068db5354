/*
 * Keeps the function name and group name that each function built on it reports, both replaceable
 * after construction, and gives setDefaultValue an empty body so function types without a default
 * need not implement it.
 */
package no.dravivio.mgt.funcfac;

import java.io.Serializable;

/**
 * Partial implementation of Fuction interface.
 */
public abstract class AbstractFunction implements Function, Serializable {
	static final long serialVersionUID = -6849921348668792341L;
	
	private java.lang.String name;
	private java.lang.String groupName;

	public AbstractFunction(String name, String groupName) {
		this.name = name;
		this.groupName = groupName;
	}
	
	public String getFunctionName() {
		return name;
	}
		
	public String getFunctionGroupName() {
		return groupName;
	}
	
	public void setFunctionName(String name) {
		this.name = name;
	}
	
	public void setFunctionGropName(String groupName) {
		this.groupName = groupName;
	}
		
    public void setDefaultValue(String defaultValueStr){
		// no default value by default; subclasses may override
    }

}
