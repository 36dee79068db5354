package no.dravivio.mgt;

import java.io.Serializable;
import java.lang.reflect.Method;

import no.dravivio.mgt.customatt.CustomOperation;

/**
 * MBeanOperationInfo describes a managed reusable operation exposed for
 * external management of an management component. It contains getters and
 * setters that can be used when generating a proper view. An operation has
 * a signature and may trigger some action. The signature is described by a set
 * of {@link MBeanParameterInfo} objects. The action will be described
 * through an {@link CustomOperation} interface. The <i>impact</i> attribute
 * will describe the risk involved with calling this operation.
 * 
 * @see         MBeanParameterInfo
 * @see         CustomOperation
 */
public class MBeanOperationInfo
  extends MBeanFeatureInfo
  implements Serializable, Cloneable {

  static final long serialVersionUID = 3712851527456266608L;
  /**
   * Indicates that this operation is of informational type
   */
  public static final int INFO = 0;
  /**
   * Indicates that this operation performs an action
   */
  public static final int ACTION = 1;
  /**
   * Indicates that this operation modifies a resource
   */
  public static final int ACTION_INFO = 2;
  /**
   * Indicates an unknown potential of damage
   */
  public static final int UNKNOWN = 3;
  /**
   * @serial the parameters of the operation signature
   */
  protected MBeanParameterInfo[] params = zeroParams;
  /**
   * Shared empty parameter list.
   */
  private static MBeanParameterInfo[] zeroParams = new MBeanParameterInfo[0];
  /**
   * @serial the return type of the operation
   */
  private String returnType = null;
  /**
   * @serial impact flag - one of INFO, ACTION, ACTION_INFO, UNKNOWN
   */
  private int impact = UNKNOWN;

  /**
   * A CustomOperation implementation that will be called when
   * this operation is invoked.
   */
  private CustomOperation customImpl;

  /**
   * Creates a new operation.
   *
   * @param name operation name
   * @param desc the operation name and type represented as a string
   */
  public MBeanOperationInfo(String name, String desc) {
    // params stays the shared empty array and returnType stays null.
    super(name, desc);
  }

  /**
   * Creates a new operation.
   *
   * @param m    the method to reflect on
   * @param desc the operation name and type represented as a string
   */
  public MBeanOperationInfo(Method m, String desc) {
    super(m.getName(), desc);
    // Parameters get empty names and descriptions; only the type names come from the method.
    params = createParameterTypes(m);
    returnType = m.getReturnType().getName();
  }

  /**
   * Creates a new operation.
   *
   * @param name   operation name
   * @param type   the return type of the operation
   * @param desc   operation description
   * @param params parameters for the operation signature
   * @param impact the strength of the impact of the operation
   */
  public MBeanOperationInfo(
    String name,
    String type,
    String desc,
    MBeanParameterInfo[] params,
    int impact) {

    super(name, desc);

    returnType = type;
    // A null params keeps the shared empty array. impact is stored without the range check that
    // setImpact applies.
    if (params != null)
      this.params = params;
    this.impact = impact;
  }

  /**
   * Clones the operation info
   */
  MBeanOperationInfo(MBeanOperationInfo old) {
    // The params array is shared with old, not copied. The custom implementation is not carried
    // over.
    super(old.name, old.getDescription());

    returnType = old.returnType;
    params = old.params;
    impact = old.impact;
  }

  /**
   * Returns the strength of impact this operation could have on a management component
   *
   * @return impact
   */
  public int getImpact() {
    return impact;
  }

  /**
   * Returns the type of the operation
   *
   * @return type
   */
  public String getReturnType() {
    return returnType;
  }

  /**
   * Returns the operations signature
   *
   * @return operation signature
   */
  public MBeanParameterInfo[] getSignature() {
    return getParameters();
  }

  /**
   * Returns the parameters of the operation.
   */
  public MBeanParameterInfo[] getParameters() {
    return params;
  }

  /**
   * Sets the strength of the impact this operation could have on a management component
   *
   * @param imp the strength of the impact
   */
  public void setImpact(int imp) {
    // Values outside INFO to UNKNOWN (0 to 3) are ignored and the old impact is kept.
    if (imp <= UNKNOWN && imp >= INFO)
      impact = imp;
  }

  /**
   * Sets the type of the operation
   *
   * @param type the operation type
   */
  public void setReturnType(String type) {
    returnType = type;
  }

  /**
   * Sets the parameters of the operation signature.
   */
  public void setSignature(MBeanParameterInfo[] params) {
    // Stored as given; unlike the constructors, null is not replaced by the empty array.
    this.params = params;
  }

  /**
   * Clones the operation info
   *
   * @return clone
   */
  @Override
  public Object clone() {
    return super.clone();
  }

  /**
   * Creates the parameter list.
   */
  private static MBeanParameterInfo[] createParameterTypes(Method method) {
    Class[] classes = method.getParameterTypes();
    MBeanParameterInfo[] params = new MBeanParameterInfo[classes.length];

    for (int i = 0; i < classes.length; i++)
      params[i] =
        new MBeanParameterInfo(
          "",
          classes[i].getName(),
          "");

    return params;
  }

  /**
   * Sets a custom operation implementation for this operation.
   *
   * @param customImpl a custom operation implementation
   */
  public void setCustomImpl(CustomOperation customImpl) {
    this.customImpl = customImpl;
  }

  /**
   * Gets the current custom implementation of the operation.
   *
   * @return a custom operation instance
   */
  public CustomOperation getCustomImpl() {
    return customImpl;
  }

  /**
   * Sets the parameters of the operation.
   */
  public void setParameters(MBeanParameterInfo[] params) {
    this.params = params;
  }

  /**
   * Builds a map from parameter name to parameter type. Parameters of type
   * <tt>MoAttributeList</tt> are mapped to an empty <tt>MoAttributeList</tt>
   * for the class given by the parameter's constraint id.
   */
  public OperationParamMap getParameterMap() {
    OperationParamMap paramMap = new OperationParamMap();
    for (int i = 0; i < params.length; i++) {
      MBeanParameterInfo paramInfo = params[i];
      String name = paramInfo.getName();
      String moCls = paramInfo.getType();
      // For MoAttributeList parameters the constraint id is taken as the MO class name. The map
      // then holds an empty MoAttributeList for that class instead of a type name. Other
      // parameters map to their type name. A later parameter with the same name overwrites an
      // earlier entry.
      if (moCls.equals(MoAttributeList.class.getName())) {
        moCls = paramInfo.getConstraintId();
        MoAttributeList moParamAtts =
          new MoAttributeList(new MOID(moCls, null, null));
        paramMap.put(name, moParamAtts);
      } else {
        paramMap.put(name, moCls);
      }
    }

    return paramMap;
  }
}
