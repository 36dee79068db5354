package no.dravivio.im.common;

import java.io.Serializable;

/**
 * This class represents a single VLAN port, its type and tagging.
 *
 */
public class VLANPort implements Serializable
{
  /**
   * A fixed serialVersionUID keeps serialized instances readable as long as the fields stay
   * compatible.
   */
  static final long serialVersionUID = 1375073541608180876L;

  /** Indicates vlan tagging in enabled on a interface */
  public static final int TAGGING_ENABLED      = 1;
  /** Indicates vlan tagging in disabled on a interface */
  public static final int TAGGING_DISABLED     = 2;
  /** Indicates that the interface is a static vlan interface. */
  public static final int PORT_TYPE_STATIC     = 1;
  /** Indicates that the interface is a dynamic vlan interface. */
  public static final int PORT_TYPE_DYNAMIC    = 2;

  protected int portNumber;
  /**
   * Tagging and type constants share the values 1 and 2, so an argument of one kind passed where
   * the other is expected is not told apart by value.
   */
  protected int portType = PORT_TYPE_STATIC;
  protected int tagging  = TAGGING_DISABLED;

  /**
   * Create a new instance of VLANPort. The specified port will have tagging disabled and type set to static.
   * @param pNum port number.
   */
  public VLANPort(int pNum)
  {
    // Type stays static and tagging stays disabled from the field defaults.
    this.portNumber = pNum;
  }

  /**
   * Create a new instance of VLANPort. The specified port will have specified tagging and type set to static.
   * @param pNum port number.
   * @param tag should be either <code>TAGGING_ENABLED</code> or <code>TAGGING_DISABLED</code>
   */
  public VLANPort(int pNum, int tag)
  {
    if(tag != TAGGING_DISABLED && tag != TAGGING_ENABLED ){
      throw new IllegalArgumentException("Invalid tagging value.");
    }
    // Type is not assigned here, so it stays static.
    this.portNumber = pNum;
    this.tagging = tag;
  }

  /**
   * Create a new instance of VLANPort.
   * @param pNum port number.
   * @param tag should be either <code>TAGGING_ENABLED</code> or <code>TAGGING_DISABLED</code>
   * @param type should be either <code>PORT_TYPE_STATIC</code> or <code>PORT_TYPE_DYNAMIC</code>
   * @throws IllegalArgumentException if type is not either <code>PORT_TYPE_STATIC</code> or
   * <code>PORT_TYPE_DYNAMIC</code>.
   */
  public VLANPort(int pNum, int tag, int type)
  {
    if(tag != TAGGING_DISABLED && tag != TAGGING_ENABLED ){
      throw new IllegalArgumentException("Invalid tagging value.");
    }
    // Only the two port type constants pass; any other value throws before a field is assigned.
    if(type != PORT_TYPE_STATIC && type != PORT_TYPE_DYNAMIC){
      throw new IllegalArgumentException("Invalid port type.");
    }
    this.portNumber = pNum;
    this.tagging = tag;
    this.portType =type;
  }

  /** Gets this port's port number */
  public int getPortNumber()
  {
    return this.portNumber;
  }

  /**
   * Gets the type of this port.
   * @return Returns one of <code>PORT_TYPE_STATIC</code> or <code>PORT_TYPE_DYNAMIC</code>.
   */
  public int getPortType()
  {
    return this.portType;
  }

  /** Returns the taggingfor this port. One of <code>TAGGING_ENABLED</code> or <code>TAGGING_DISABLED</code>. */
  public int getTagging()
  {
    return this.tagging;
  }

  public void setTagging(int tag)
  {
    this.tagging = tag;
  }

}
