/*
 * Custom getter that joins two 32-bit counter attributes into one 64-bit value. The names of the
 * low and high halves come, in that order, from the comma-separated RequiredAtts parameter, and
 * their values arrive in requiredAttributes as an Integer or a Long.
 */
package no.dravivio.im.AXXEDGE.es;

import java.util.ArrayList;
import java.util.StringTokenizer;

import no.dravivio.common.Logger;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.customatt.AbstractCustomImplementation;
import no.dravivio.mgt.customatt.CustomAttributeGetter;

public class JoinCountersAttribute extends AbstractCustomImplementation implements CustomAttributeGetter
{
  private static final String PARAM_REQ_ATT = "RequiredAtts";
  private static Logger log = Logger.getLogger();
  /**
   * 2^32, so that the high half fills the upper 32 bits of the result.
   */
  private static final long HIGH_MULTIPLIER = (long)Math.pow(2,32);

  public Object getAttribute(MOID moid, String attributeName, AttributeList requiredAttributes,
                             MBeanContext context)
  {
    String[] int_counters = getRequiredAttributes();
    // Exactly two names are needed; any other count, or a missing parameter, logs a configuration
    // warning and returns 0. For example, low 5 and high 1 give 1 * 4294967296 + 5 = 4294967301.
    if (int_counters != null && int_counters.length == 2)
    {
      Object low_cnt = requiredAttributes.getValue(int_counters[0]);
      Object high_cnt = requiredAttributes.getValue(int_counters[1]);
      Long low = (low_cnt instanceof Long ? (Long)low_cnt : new Long(((Integer)low_cnt).longValue()));
      Long high = (high_cnt instanceof Long ? (Long)high_cnt : new Long(((Integer)high_cnt).longValue()));
      long newValue = high * HIGH_MULTIPLIER + low;
      return new Long(newValue);
    }
    else
      log.warn("Configuration error " + moid + ":" + attributeName);
    return new Long(0);
  }

  /**
   * StringTokenizer skips empty tokens and does not trim spaces, so "a, b" gives "a" and " b".
   * Returns null when the parameter is absent or has no tokens.
   */
  public String[] getRequiredAttributes()
  {
    String att = getParemeterValue(PARAM_REQ_ATT);
    if (att != null)
    {
      StringTokenizer tkn = new StringTokenizer(att, ",");
      ArrayList holder = new ArrayList();
      while (tkn.hasMoreTokens())
      {
        holder.add(tkn.nextToken());
      }
      if (holder.size() > 0)
      {
        String[] rc = new String[holder.size()];
        rc = (String[])holder.toArray(rc);
        return rc;
      }
    }
    return null;
  }

}
