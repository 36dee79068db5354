package no.dravivio.im.common.wfm;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A model attribute holding a table: the rows read from the NE (the attribute value, an iterator of
 * AttributeLists with an "Id") and the changes made in the workflow, not yet committed.
 */
public interface TableView {

    /**
     * @return the names of the columns
     */
    List getAllColumnNames();

    /**
     * @return the rows added in the workflow: row id (MOID) to row (AttributeList)
     */
    Map getAddMap();

    /**
     * @return the ids (MOIDs) of the rows deleted in the workflow
     */
    Set getDeleteSet();

    /**
     * @return the edited rows: row id (MOID) to the changed columns (AttributeList)
     */
    Map getEditMap();
}
