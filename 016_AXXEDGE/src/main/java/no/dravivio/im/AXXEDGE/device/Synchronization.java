/*
 * Manages the T0 and T4 synchronization settings of the device. Getters for the current and switch
 * source attributes attach a dynamic enum constraint built from the rows of the matching synch
 * source table. Each row index is labelled by its type, slot and port, and 0 carries a fixed
 * fallback label. setAttributes writes the switch source and switch command for T0 and then T4
 * directly to the resource. It removes them from the list before the remaining attributes go
 * through the default handling.
 */
package no.dravivio.im.AXXEDGE.device;

import no.dravivio.common.StringUtil;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributeNotFoundException;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.TableRef;

import org.apache.log4j.Category;

public class Synchronization extends DefaultDynamicMBean {

    private static Category cat = Category.getInstance( "no.dravivio.im.AXXEDGE.device.Syncronization" );

    private static final String ATTR_T0SYNCHSOURCES = "T0SynchSources";
    private static final String ATTR_T0SWITCHSOURCE = "T0SwitchSource";
	private static final String ATTR_T0SWITCHCOMMAND = "T0SwitchCommand";
	private static final String ATTR_T0CURRENTSOURCE = "T0currentSource";
	private static final String ATTR_T0INDEX = "T0Index";
    private static final String ATTR_T4SYNCHSOURCES = "T4SynchSources";
    private static final String ATTR_T4SWITCHSOURCE = "T4SwitchSource";
	private static final String ATTR_T4SWITCHCOMMAND = "T4SwitchCommand";
	private static final String ATTR_T4CURRENTSOURCE = "T4currentSource";
	private static final String ATTR_T4INDEX = "T4Index";
    private static final String ATTR_C_ROWS = "Rows";
    private static final String ATTR_C_TYPE = "Type";
	private static final String ATTR_C_SLOT = "Slot";
	private static final String ATTR_C_PORT = "Port";

	public Synchronization( MBeanInfo info ) {
        super( info );
    }

	public AxxEnum getT0currentSource() {
		return populateDynamicConstraint(ATTR_T0CURRENTSOURCE, ATTR_T0SYNCHSOURCES, ATTR_T0INDEX, "free run");
	}

	public AxxEnum getT4currentSource() {
		return populateDynamicConstraint(ATTR_T4CURRENTSOURCE, ATTR_T4SYNCHSOURCES, ATTR_T4INDEX, "squelched");
	}

    public AxxEnum getT0SwitchSource() {
		return populateDynamicConstraint(ATTR_T0SWITCHSOURCE, ATTR_T0SYNCHSOURCES, ATTR_T0INDEX, "no source");
    }

	public AxxEnum getT4SwitchSource() {
		return populateDynamicConstraint(ATTR_T4SWITCHSOURCE, ATTR_T4SYNCHSOURCES, ATTR_T4INDEX, "no source");
    }

    /**
     * Reads the current value and the table reference, builds the constraint, and forces the value
     * to 0 when its number has no label. Exceptions are printed and the value read so far is
     * returned, which is null if the first read failed.
     */
    private final AxxEnum populateDynamicConstraint( String attname, String  tableAtt, String indexName, String zeroLabel ) {
		AxxEnum val = null;

        try {
		    val = (AxxEnum)super.defaultGetObject( attname );
			TableRef tref = (TableRef)super.defaultGetObject( tableAtt );
			AxxEnumConstraint con = new AxxEnumConstraint();

			if (tref != null) {
				populateConstraint(tref,indexName,con);

				// Added after the table rows, giving index 0 the caller's zeroLabel.
				con.addValue(0,zeroLabel,null);

				// Only the zero entry exists when the table has no rows, so the value is set to 0.
				if (con.getLabels().length == 1) {
					val.setValue(0);
				}
			} else {
				// When the table reference cannot be read, this error message becomes the only
				// label, at index 0.
				String msg = "Could not read "+getId()+":"+tableAtt;

				con.addValue(0,msg,null);

				cat.error(msg);
			}

			int ival = val.value();

			String currentLabel = con.getLabel(ival);

			// Example: a value of 4 with rows only at 1 and 2 has no label, so it becomes 0 and
			// shows the zero label.
			if ( currentLabel == null || currentLabel.equals("<Unknown>")) {
				val.setValue( 0 );
			}

			val.setDynamicConstraint(con);
		} catch (AttributeNotFoundException anfe) {
			anfe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return val;
    }

	private final void populateConstraint(TableRef ref, String indexName, AxxEnumConstraint con) throws Exception {
		MOID tableMOID = ref.getMoid();
		ManagementServer server = context.getManagementServer();
		// Each row's index, type, slot and port are read through the management server, one call
		// per attribute.
		MOID[] rowMOIDs = (MOID[])server.getAttribute(tableMOID,ATTR_C_ROWS);

		for (int i=0;i<rowMOIDs.length;++i) {
			MOID rowMOID = rowMOIDs[i];

			Integer idx = (Integer)server.getAttribute(rowMOID,indexName);
			AxxEnum type = (AxxEnum)server.getAttribute(rowMOID,ATTR_C_TYPE);
			Integer slot = (Integer)server.getAttribute(rowMOID,ATTR_C_SLOT);
			Integer port = (Integer)server.getAttribute(rowMOID,ATTR_C_PORT);

			addSwitchSourceContraint(con,idx,type,slot,port);
		}
	}

	/**
	 * The label is the capitalised type label, a space, then slot/port, so for slot 3 port 1 it
	 * ends in 3/1.
	 */
	public static void addSwitchSourceContraint(AxxEnumConstraint con,Integer idx, AxxEnum type, Integer slot, Integer port) {
		con.addValue(idx,
				StringUtil.capitalize(type.getLabel()) + " " + slot + "/" + port,null);
	}

    /**
     * Writes the source before the command, as the raw values of their enums, and returns the
     * attributes it handled. Both are removed from the caller's list so the later default set does
     * not write them again.
     */
    private AttributeList switchCommand( AttributeList attributes, String source, String command) {
        AttributeList result = new AttributeList();
        Attribute currentSource = attributes.getAttribute( source );
        Attribute switchCommand = attributes.getAttribute( command );

        if( currentSource != null ) {
            attributes.removeAttribute( source );
            AxxEnum value = (AxxEnum)currentSource.getValue();
            resource.setAttribute(moid,source,value.getValue());

            result.add( currentSource );
        }
        if( switchCommand != null ) {
            attributes.removeAttribute( command );
            AxxEnum value = (AxxEnum)switchCommand.getValue();
            resource.setAttribute(moid,command,value.getValue());

            result.add( switchCommand );
        } else if( currentSource != null ) {
          // Only the source was given: re-send the current command value
          Integer prevCommand = (Integer)resource.getAttribute(moid,command);
          if( prevCommand != null ) {
            resource.setAttribute(moid,command,prevCommand);
          }
        }
        return result;
    }


    @Override
    public AttributeList setAttributes( AttributeList attributes ) throws OperationException,MBeanException {
        // T0 is handled before T4, and both before the remaining attributes, which
        // super.setAttributes receives with the four switch attributes removed.
        AttributeList result = switchCommand( attributes, ATTR_T0SWITCHSOURCE, ATTR_T0SWITCHCOMMAND );
        result.addAll( switchCommand( attributes, ATTR_T4SWITCHSOURCE, ATTR_T4SWITCHCOMMAND ) );

        result.addAll( super.setAttributes( attributes ) );

        return result;
    }

}
