/*
 * Runs the topology discovery workflow on top of the generic engine, with a TopologyDiscoveryModel
 * bound to the management server as its only supported model. Activities are checked in validate
 * against the discovery scope, the completion flag and the discovery result held as workflow
 * attributes. getModificationSummary reads the same DiscoveryResult attribute to describe, as
 * HTML, what applying it would change in the link repository.
 */
package no.dravivio.bs.tplgy;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.im.common.wfm.Activity;
import no.dravivio.im.common.wfm.oldimpl.WFEngineImpl;
import no.dravivio.im.util.IMUtil;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;

public class TopologyDiscoveryEngineImpl extends WFEngineImpl implements TopologyDiscoveryEngine {

    /**
     * The model gets the management server before it is installed, so getManagementServer must
     * already work once super() returns.
     */
    public TopologyDiscoveryEngineImpl() {
        super();
        try {
            TopologyDiscoveryModel model = new TopologyDiscoveryModel();
            model.setManagementServer(getManagementServer());
            setModel(model);
        } catch (MBeanException me) {
            // A checked MBeanException becomes an unchecked EnvironmentException, so construction
            // fails outright instead of leaving the engine without a model.
            throw new EnvironmentException(-999999999, "Failed to initialize workflow model", me);
        }
    }

    public String getProcessDefinitionName() {
        return WORKFLOW_ID;
    }

    /**
     * Only this one model class is advertised, and it matches the model set in the constructor.
     */
    public Class[] getSupportedModels() {
        return new Class[]{TopologyDiscoveryModel.class};
    }

    /**
     * Builds an HTML fragment with one sentence per non-empty category, pluralised by count: a
     * count of 1 gives "1 link will be added", and a count of 3 gives "3 links". Any Throwable,
     * including a failed cast of the attribute, appends generateError() to whatever was already
     * built, so a partly written body may come before the error text.
     */
    public String getModificationSummary() {
        final StringBuffer sb = new StringBuffer();
        try {
            sb.append("<html><body>");

            TopologyDiscoveryModel.DiscoveryResult dr = (TopologyDiscoveryModel.DiscoveryResult) getAttribute(TopologyDiscoveryEngine.ATT_DISCOVERY_RESULT);
            int cSize = dr.getCreateableLinks().size();
            if (cSize > 0) {
                sb.append("<br>");
                sb.append(cSize + " link" + ((cSize > 1) ? "s" : "") + " will be added to link repository.");
                sb.append("<br>");
            }
            int uSize = dr.getUpdateableLinks().size();
            if (uSize > 0) {
                sb.append("<br>");
                sb.append(uSize + " link" + ((uSize > 1) ? "s" : "") + " will be updated.");
                sb.append("<br>");
            }
            int dSize = dr.getDeleteableLinks().size();
            if (dSize > 0) {
                sb.append("<br>");
                sb.append(dSize + " link" + ((dSize > 1) ? "s" : "") + " will be deleted.");
                sb.append("<br>");
            }
            List rl = dr.getReassignableLinks();
            int rSize = rl.size();
            if (rSize > 0) {
                // A set, so a link named by several reassignments is listed once; HashSet gives no
                // fixed order for the list.
                Set linksToDelete = new HashSet();
                AttributeList linkAtts;
                Iterator iter = rl.iterator();
                MOIDList deleteList;
                Iterator ilter;
                MOID link;
                String linkLabel;
                IMUtil imu = IMUtil.getInstance();
                while (iter.hasNext()) {
                    linkAtts = (AttributeList) iter.next();
                    deleteList = (MOIDList) linkAtts.getValue("LinksToDelete");
                    // An entry with no LinksToDelete list, or an empty one, adds no labels but is
                    // still counted in rSize.
                    if (deleteList != null && deleteList.size() > 0) {
                        ilter = deleteList.iterator();
                        while (ilter.hasNext()) {
                            link = (MOID) ilter.next();
                            linkLabel = imu.getLabel(link);
                            linksToDelete.add(linkLabel);
                        }
                    }
                }
                sb.append("<br>");
                // rSize counts reassignable entries, while the list shows unique labels of
                // displaced links, so the two numbers can differ.
                sb.append(rSize + " link" + ((rSize > 1) ? "s" : "") + " will be added, but will cause deletion of the following links in link repository due to port conflicts:");
                sb.append("<ul>");
                String s;
                for (Iterator it = linksToDelete.iterator(); it.hasNext();) {
                    s = (String) it.next();
                    sb.append("<li>" + s + "</li>");
                }
                sb.append("</ul>");
            }
            // The fallback text appears only when all four categories are empty.
            if (cSize == 0 && uSize == 0 && rSize == 0 && dSize == 0) {
                sb.append("No operations will be performed");
            }
            sb.append("</body></html>");

        } catch (Throwable e) {
            sb.append(generateError());
            log.error("Could not generate summary", e);
        }
        return sb.toString();
    }

    /**
     * Sets an activity's state from the workflow attributes. START_SCOPE is checked with no
     * precondition. DATA_COLLECTION and EDIT_TOPOLOGY are handled here only after the completion
     * attribute is set. Before that, and for every other activity such as DISCOVERY_TYPE, the
     * superclass decides.
     */
    @Override
    public void validate(Activity act) {
        Object a;
        String actId = act.getId();
        if (actId.equals(ACT_START_SCOPE)) {
            a = getAttribute(ATT_DISCOVERY_SCOPE);
            if (((TopologyDiscoveryModel.DiscoveryScope) a).isValid()) {
                act.setState("OK");
            } else {
                // An invalid scope leaves the activity enabled for rework and marks the whole
                // workflow incomplete.
                act.setState("ENABLED");
                postWorkflowState("INCOMPLETE");
            }
        } else if (actId.equals(TopologyDiscoveryEngine.ACT_DATA_COLLECTION)
                && isAttributeSet(TopologyDiscoveryEngine.ATT_DISCOVERY_COMPLETE)) {
            act.setState("OK");
        } else if (actId.equals(TopologyDiscoveryEngine.ACT_EDIT_TOPOLOGY)
                && isAttributeSet(TopologyDiscoveryEngine.ATT_DISCOVERY_COMPLETE)) {
            // The result is only read once collection is complete, so validity is judged on a
            // finished discovery.
            a = getAttribute(TopologyDiscoveryEngine.ATT_DISCOVERY_RESULT);
            if (((TopologyDiscoveryModel.DiscoveryResult) a).isValid()) {
                act.setState("OK");
            } else {
                act.setState("ENABLED");
                postWorkflowState("INCOMPLETE");
            }
        } else {
            super.validate(act);
        }
    }
}
