package no.dravivio.client.appl.commissioning.pages;

/**
 * <p><strong>IBusinessRuleComponent</strong> is a general Business Rule interface implemented by
 * different Components (gui and non-gui). It acts as a data access object that Business Rules
 * can get and set values in and get Component data as Context hints.
 */
public interface IBusinessRuleComponent
{

	/**
	 * <p>Returns the attribute ID of the final BusinessRule recipient.</p>
	 *
	 * @return the attributeID of the Component
	 */
  public String getAttributeID();
	/**
	 * <p>Returns the Context of the GUI or non-GUI Component if it is issuing the Rule.</p>
	 *
	 * @return the type, mask of Document it is or a user defined String.
	 */
  public Object getAttributeContext();

	/**
	 * <p>Set a returned value or Object to the rule recipient.</p>
	 *
	 * @param value the value to be set.
	 */
  public void setComponentValue(Object value);

  /**
   * <p>getComponentValue.</p>
   *
   * @return Object Get the current Component value.
   */
  public Object getComponentValue();

	/**
	 * <p>Enable or Disable the Business Rule component.<p>
	 *
	 * @param enabled state of Business Rule (enabled = true, disabled = false)
	 * should be set and component applicable changed/reacted.
	 */
  public void setComponentEnabled(boolean enabled);

	/**
	 * <p>Add the Business Rule component to the registered listeners for Document, Button or other
	 * change.</p>
	 *
	 * @param enabled true (register) or false (unregister).
	 */
  public void enableBusinessRules(boolean enabled);


}
