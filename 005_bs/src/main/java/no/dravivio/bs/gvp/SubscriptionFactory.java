package no.dravivio.bs.gvp;

import no.dravivio.bs.dyndata.DataSubscription;
import no.dravivio.common.Logger;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class has the responsibility of chaeking in a map file for which objects to subscribe.
 */

public class SubscriptionFactory {
    protected Logger log = Logger.getLogger();
    /**
   * Characters that escape symbolic variable name from other parts of attributevalue.
   */
  public final static char VARIABLE_ESCAPE = '%';

  /**
     * Returns the subscriptions for the objects in a graphical map that want data.
     *
     * Variables in the source attributes are resolved against the given MOID
     * when it is not null.
     *
     * @return DataSubscription holding the sources to listen for
     */
    public DataSubscription getDataSubcriptions(Document doc, MOID moid) throws RuntimeException {

        DataSubscription subscr = new DataSubscription();

        NodeList objectNodeList = doc.getElementsByTagName("object");
        //Handle all objects in map
        for (int i = 0; i < objectNodeList.getLength(); i++) {
            handleObject((Element) objectNodeList.item(i), moid, subscr);
        }//end for
        return subscr;
    }


    private void handleObject(Element objectElem, MOID moid, DataSubscription subscr) {

        String objId = objectElem.getAttribute("id");
        //Get the source event elements of the object
        NodeList dataEventNodeList = objectElem.getElementsByTagName("sourceevent");

        //check if data refresh for object is wanted
        if (dataEventNodeList.getLength() > 0) {
            Element dataEventElem = (Element) dataEventNodeList.item(0);
            handleSourceEvent(dataEventElem, moid, subscr, objId);
        }
    }


    private void handleSourceEvent(Element dataEventElem, MOID moid, DataSubscription subscr, String objId) {

        Attr enable = dataEventElem.getAttributeNode("enable");
        if (enable == null || !enable.getNodeValue().equals("true")) {
          return;
        }

        NodeList sourceNodeList = dataEventElem.getElementsByTagName("source");
        if (sourceNodeList.getLength() > 0) {
            try {
                //handle <SOURCE>
                Element sourceElem = (Element) sourceNodeList.item(0);
                Attr classAttr = sourceElem.getAttributeNode("class");
                Attr oidAttr = sourceElem.getAttributeNode("oid");
                Attr ridAttr = sourceElem.getAttributeNode("rid");
                Attr idAttr = sourceElem.getAttributeNode("id");
                Attr aggrAttr = sourceElem.getAttributeNode("aggregationtype");
                if (moid != null) {
                    //resolve MOID variables
                    resolveVariables(oidAttr, moid);
                    resolveVariables(ridAttr, moid);
                    resolveVariables(classAttr, moid);
                }//end if

                String eventType = getEventType(dataEventElem);

                if (eventType == null) {
                  return;
                }

                MOID resolvedMoid = createMOID(classAttr, oidAttr, ridAttr);

                //Alarm eventType
                if (eventType.equals("ALARM")) {
                    String aggrType = aggrAttr.getNodeValue();
                    if (aggrType.equalsIgnoreCase("OBJECT")) {
                        subscr.addAlarmSource(resolvedMoid, null, objId);
                    }
                    else if (aggrType.equalsIgnoreCase("ME")) {
                        subscr.addMeAggregation(resolvedMoid, objId);
                    }
                    else if (aggrType.equalsIgnoreCase("DEFINED")) {
                        subscr.addDefinedAggregation(resolvedMoid, objId);
                    }
                    else if (aggrType.equalsIgnoreCase("TOPOLOGYLINK")) {
                        subscr.addTopologyLinkAggregation(resolvedMoid, objId);
                    }
                    else if (aggrType.equalsIgnoreCase("TOPOLOGYTRUNK")) {
                        subscr.addTopologyTrunkAggregation(resolvedMoid, objId);
                    }
                    else if (aggrType.equalsIgnoreCase("DOMAIN")) {
                        if (!resolvedMoid.getClassname().equals("")) {
                          subscr.addDomainAggregation(resolvedMoid, objId);
                        }
                    }
                    else {
                      log.warn("Alarm aggregation type:" + aggrType +
                                   " is not recognised.Defined in map object:" + objId);
                    }
                }
                //AVC eventType
                else if (eventType.equals("AVC")) {
                    subscr.addAttributeSource(resolvedMoid, idAttr.getNodeValue(), objId);
                } //Availability eventType
                else if (eventType.equals("AVAILABILITY")) {
                  subscr.addAvailabilitySource(resolvedMoid, objId);
                } //Protection eventType
                else if (eventType.equals("PROTECTION")) {
                  subscr.addProtectionSource(resolvedMoid, objId);
                }
            }
            catch (Exception e) {
                log.warn("Could not resolve XML element 'SourceEvent'", e);
            }
        }//end if
    }

    private MOID createMOID(Attr classAttr, Attr oidAttr, Attr ridAttr) {
      MOID moid = new MOID(classAttr.getNodeValue(),
                           oidAttr.getNodeValue(), new RID(ridAttr.getNodeValue()));
      return moid;
    }

    private String getEventType(Element dataEventElem) {
      String eventType = null;
      //Get event type
      String eventTypeAtt = dataEventElem.getAttribute("type");
      if (eventTypeAtt != null && !eventTypeAtt.equalsIgnoreCase("NONE")){
        if (eventTypeAtt.equalsIgnoreCase("ALARM")) {
          eventType = "ALARM";
        }
        else if (eventTypeAtt.equalsIgnoreCase("AVC")) {
            eventType = "AVC";
        }
        else if (eventTypeAtt.equalsIgnoreCase("AVAILABILITY")) {
            eventType = "AVAILABILITY";
        }
        else if (eventTypeAtt.equalsIgnoreCase("PROTECTION")) {
            eventType = "PROTECTION";
        }
        if (eventType == null) {
            log.warn("Incorrect data in map file. A graphical object can not subscribe for event type :" +
                         eventTypeAtt);
        }
      }

      return eventType;
    }

    /**
   * Resolves all variables enclosed in % in the attribute value from the moid info and
   * writes the result back to the attribute. Variables that can not be resolved are left as they are.
   *
   * @param attr The attribute to resolve variables for.
   * @param moid The MOID used to resolve the variables.
   *
   * @return boolean True if a resolver was found for every variable, false otherwise.
   **/
  private boolean resolveVariables(Attr attr, MOID moid) {

    boolean result = true;
    int var_start = -1;
    int var_end = -1;

    String attrValue = attr.getValue();
    StringBuffer sb = new StringBuffer(attrValue);

    for (int index = 0; index < sb.length(); index++) {
      if (sb.charAt(index) == VARIABLE_ESCAPE) { //% found
        if (var_start == -1) { //The first % for a variable
          var_start = index;
        }
        else { //The last % for a variable reached
          var_end = index;
          String varName = sb.substring(var_start + 1, var_end);
          VariableResolver varResolver =
              VariableResolverFactory.getVariableResolver(varName);
          //Resolve variable value
          if (varResolver != null) {
            try {
              String varValue = varResolver.resolve(moid).toString();
              if (log.isDebugEnabled()) {
                  log.debug("VarName:" + varName + " VarValue:" + varValue);
              }
              sb.replace(var_start, var_end + 1, varValue);
              index = var_start + (varValue.length() - 1);
            }
            catch (Exception e) {
              log.warn("Exception while resolving " + VARIABLE_ESCAPE +
                           varName + VARIABLE_ESCAPE + ".Not resolved." + moid.toString());
            } //Value not found
            var_start = -1;
            var_end = -1;
          }
          else { //No variable resolver found for varname
            result = false;
            var_start = -1;
            var_end = -1;
          }
        }
      }
    }

    attr.setValue(sb.toString());
    return result;
  }


}//End class
