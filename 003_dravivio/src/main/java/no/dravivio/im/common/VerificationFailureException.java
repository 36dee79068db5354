/*
 * Exception carrying an optional MoVerification alongside the message id and text passed to
 * ApplicationException; the verification object is transient, so it is not serialized and reads
 * back as null after deserialization.
 */
package no.dravivio.im.common;

import no.dravivio.common.msg.ApplicationException;

/**
 * This exception is thrown when verification of an MO fails.
 */
public class VerificationFailureException extends ApplicationException
{
  private static final long    serialVersionUID = 6451200324705553059L;
  private transient MoVerification verOp      = null;

  public VerificationFailureException()
  {
    super(-999999999, "");
  }
  public VerificationFailureException(int msgId, String msg, MoVerification mv)
  {
    super(msgId,msg);
    setMoVerification(mv);
  }

  public void setMoVerification(MoVerification mv){verOp=mv;}
  public MoVerification getMoVerification(){return verOp; }

}
