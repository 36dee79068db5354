package no.dravivio.bs.dyndata;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.poll.PollListener;
import no.dravivio.mgt.poll.PollResultReport;

import org.apache.commons.collections.Transformer;

/**
 * A source reporting the polled value of one attribute of a managed object.
 */
public class AttributeValueSource extends DataSource implements PollListener {

    private static final long serialVersionUID = 1L;

    private final String attName;
    private final Transformer transformer;

    /**
     * @param trans converts each polled value before it is reported, or null
     */
    public AttributeValueSource(MOID moid, String attName, String srcId, Transformer trans) {
        super(moid, srcId);
        this.attName = attName;
        this.transformer = trans;
    }

    public String getAttributeName() {
        return attName;
    }

    public int getType() {
        return DataChangeReport.TYPE_ATTRIBUTE;
    }

    /**
     * Values come with the poll results; only a status telling that the attribute cannot be read
     * is reported here.
     */
    public void init(int status) {
        if (status != DataChangeReport.STATUS_OK) {
            fireChange(getType(), null, status);
        }
    }

    public void handlePollResult(PollResultReport result) {
        Object value = result.getValue();
        if (transformer != null) {
            value = transformer.transform(value);
        }
        fireChange(getType(), value, DataChangeReport.STATUS_OK);
    }
}
