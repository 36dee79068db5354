/*
 * Defines the data of the PUB workflow as three attributes: a media type enum with Map as default,
 * a list of source files and a destination directory. Setting a new media type empties the source
 * list. commit hands each source file and the destination to the feedback object, removes the file
 * from the list and advances the progress.
 */
package no.dravivio.bs.pub;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.util.Duration;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.im.common.wfm.oldimpl.Committable;
import no.dravivio.im.common.wfm.oldimpl.ModelAttribute;
import no.dravivio.im.common.wfm.oldimpl.WFModel;
import no.dravivio.mgt.MBeanException;

public class PUBModel extends WFModel {

	public PUBModel() throws MBeanException {
		super();
	}

	protected void initAttributes() throws MBeanException {
		// The three choices carry the PUBEngine values with display labels; the default enum value
		// is VAL_MAP.
		AxxEnumConstraint c = new AxxEnumConstraint();
		c.addValue(PUBEngine.VAL_MAP,"Map","");
		c.addValue(PUBEngine.VAL_TEMPLATE,"Template","");
		c.addValue(PUBEngine.VAL_IMAGE,"Image","");

		AxxEnum e = new AxxEnum(PUBEngine.VAL_MAP);
		e.setDynamicConstraint(c);
		ModelAttribute dataSource = new MediaType(
				PUBEngine.ATT_MEDIATYPE,
				PUBEngine.ACT_MEDIATYPE,
				e,
				true);
		add(dataSource);

		Committable sourceList = new SourceList(PUBEngine.ATT_SOURCE_LIST, PUBEngine.ACT_SOURCE);
		add(sourceList);

		Committable destinationDir = new Committable(
				PUBEngine.ATT_DESTINATION_DIR,
				PUBEngine.ACT_DESTINATION,
				"");
		add(destinationDir);
	}
	/*
	 * Clear the source list when changing the source data type.
	 */
	protected class MediaType extends ModelAttribute{
		public MediaType(String name, String actGroup, Object defData, boolean isWorkflowAttribute){
			super(name,actGroup,defData,isWorkflowAttribute);
		}
		
		public void setValue(Object data){
			ModelAttribute srcAtt = getModel().getAttribute(PUBEngine.ATT_SOURCE_LIST);
			List val = (List) srcAtt.getValue();
			// The list is cleared in place, so the source-list attribute itself becomes empty
			// before the new type is stored.
			val.clear();
			super.setValue(data);
		}
	}

	protected class SourceList extends Committable {
		public SourceList(String name, String actGroup) {
			// Each SourceList starts with its own new, empty ArrayList.
			super(name, actGroup, new ArrayList());
		}

	}
	
	public boolean commit(IStatusFeedback fb) {
		setCommitException(null);
		fb.setStatusText("Publishing file(s) to the server\n");
		long start = System.currentTimeMillis();
		boolean res = true;
		List srcList = (List) getValue(PUBEngine.ATT_SOURCE_LIST);
		Object dsr = getValue(PUBEngine.ATT_DESTINATION_DIR);
		double cur = 0;
		double incr = 0;
		int totOp = srcList.size();
		if (totOp > 0){
			// Each file adds 100/totOp percent; with 3 files progress goes 33, 66, 99 through the
			// int cast, and then 100 after the loop.
			incr = (100.0/totOp);
		}
		boolean execute = true;
			try {
				Iterator iter = srcList.iterator();
	            while (iter.hasNext() && execute) {
					File file = (File) iter.next();
					fb.setStatusText("Copying " + file.toString());
					// Only the feedback object receives the file and the destination; no copying
					// happens in this method.
					fb.setStatus(file, dsr);
					// Handled files leave the model's list, so after success the list is empty,
					// and after an exception only the unhandled files remain.
					iter.remove();
					fb.setStatusProgress((int)(cur+=incr));
				}
				fb.setStatusProgress(100);
                fb.setStatusText("\nPublishing of " + totOp + " file(s) done in "+new Duration(System.currentTimeMillis() - start).toString());
			}catch(Exception e){
				res = false;
				execute = false;
				setCommitException(e);
			}
		return res;

	}
	
}
