/*
 * Checked exception that keeps a nested Throwable in its own field, not as the standard cause.
 * getMessage adds that nested exception's message to its own message, or for a
 * NullPointerException, its top stack frame.
 */
package no.dravivio.mgt.confhelp;

public class RollbackInProgressException extends Exception {
  Throwable t;
  
  public RollbackInProgressException(String msg) {
    super(msg);
  }

  public RollbackInProgressException(String msg, Throwable t) {
    super(msg);
    this.t = t;
  }
  
  public Throwable getThrowed() {
    return t;
  }

  @Override
  public String getMessage() {
    String rc = super.getMessage();
    if (null != t) {
      StringBuffer buf = new StringBuffer();
      buf.append(rc);
      buf.append("\nEmbedded exception's message:\n");
      // For a NullPointerException the first stack frame is shown in place of its message,
      // provided a frame exists.
      if (t instanceof NullPointerException && null != t.getStackTrace() && 0 < t.getStackTrace().length) {
        buf.append("Nullpointer at " + t.getStackTrace()[0]);
      } else {
        buf.append(t.getMessage());
      }
      rc = buf.toString();
    }
    return rc;
  }
}
