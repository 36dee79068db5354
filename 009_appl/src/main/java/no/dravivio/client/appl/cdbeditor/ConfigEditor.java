/*
 * Edits a binary configuration file made of SNMP PDUs. The file is read as 512-byte blocks of
 * length-prefixed records, and each record is decoded into a PDU that appears as one titled block
 * in the left list; selecting a block shows its variable bindings as name/value rows in the right
 * table. The equipment identifier taken from the file name selects the MIB dictionary and the
 * value converter that turn OIDs into names and SNMP values into Java objects and back. Table
 * edits are written back into the PDU objects by updateEdited when another block is shown and
 * before saving, and save re-encodes the PDUs into the same block layout. The pdus list and the
 * list model share indexes, so adding or deleting a block changes both at the same position.
 */
package no.dravivio.client.appl.cdbeditor;

import com.normevan.snmp.CommunityTarget;
import com.normevan.snmp.Integer32;
import com.normevan.snmp.Message;
import com.normevan.snmp.OID;
import com.normevan.snmp.OctetString;
import com.normevan.snmp.PDU;
import com.normevan.snmp.VariableBinding;

import java.awt.BorderLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import no.dravivio.client.gui.AxxScrollPane;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.SplitPane;
import no.dravivio.client.gui.Statusbar;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.table.AxxAttributeTableModel;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.TableManager;
import no.dravivio.client.gui.template.CommonWindow;
import no.dravivio.client.gui.template.IClipboardOperations;
import no.dravivio.client.gui.template.IEditOperations;
import no.dravivio.client.gui.template.IFileOperations;
import no.dravivio.common.Env;
import no.dravivio.common.Globals;
import no.dravivio.common.IEnvParam;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.config.ConfigTypeManager;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.il.cyberons.DictionaryEntry;
import no.dravivio.il.cyberons.MIBContainer;
import no.dravivio.il.cyberons.SnmpValueConverterImpl;
import no.dravivio.il.snmp.SnmpConfigEntry;
import no.dravivio.il.snmp.SnmpValueConverter;
import no.dravivio.il.snmp.SnmpValueConverterContainer;
import no.dravivio.mgt.Attribute;

public class ConfigEditor extends CommonWindow implements IFileOperations, IEnvParam, IEditOperations, IClipboardOperations {
	
	/**
	 * Chooses whether column 0 shows dictionary names or raw OIDs; copy and paste also read it to
	 * restore the table mode afterwards.
	 */
	private boolean			showOid			= false;
	private String			configName		= "ConfigEditor";
	private String			VALUE			= "Value";
	private String			NAME			= "Object identifier";
	JList					list			= new JList();
	AxxScrollPane			listScroll		= new AxxScrollPane(list);
	ConfigTable				table			= new ConfigTable(1);
	AxxScrollPane			tableScroll		= new AxxScrollPane(table);
	ConfigTableModel		model			= new ConfigTableModel(NAME, VALUE);
	SplitPane				split			= new SplitPane(SplitPane.HORIZONTAL_SPLIT);
	/**
	 * Decoded PDUs in file order; entry i belongs to list entry i. Stays null until a file has
	 * been loaded, which the selection listener checks.
	 */
	ArrayList				pdus;
	/**
	 * Maps the display name of each row in the shown PDU to its binding, so updateEdited can write
	 * edited values back into that same binding. Rows whose display names are equal share one key,
	 * and the later row wins.
	 */
	HashMap					pduVarMap		= new HashMap();
	String					eqName;
	DefaultListModel		listModel		= new DefaultListModel();
	/**
	 * Every selection change shows the PDU at the new index. showPdu first flushes pending edits
	 * of the block being left.
	 */
	ListSelectionListener	listListener	= new ListSelectionListener() {
												public void valueChanged(ListSelectionEvent e) {
													int idx = list.getSelectedIndex();
													if (pdus != null && pdus.size() > 0 && idx >= 0)
														showPdu((PDU)pdus.get(idx), eqName);
												}
											};
	/**
	 * Set by the two focus listeners; add and delete do nothing unless the list was focused last.
	 */
	private boolean			listFocus		= false;
	/**
	 * Set by initNetworkType for the current equipment; showPdu and updateEdited need it before
	 * the first block is shown.
	 */
	private SnmpValueConverter valConverter;
	private MIBContainer mibCont;

	public ConfigEditor() {}

	public void initUI() {
		super.initUI(ConfigEditorApplicationContext.ACTIONS);
		setSize(700, 500);
		setTitle("Configuration Editor");
		setCaptionIcon(ResourceService.getInstance().getImage("hw/Configuration.gif"));
		setLayout(new BorderLayout());
		split.setLeftComponent(listScroll);
		split.setRightComponent(tableScroll);
		split.setDividerLocation(250);
		add(split, BorderLayout.CENTER);

		list.setModel(listModel);
		list.addListSelectionListener(listListener);
		// Add rendering component
		table.installDefaultCells();
		table.setModel(model);
		table.installDefaultFocusListener();

		list.addFocusListener(listFocusListener);
		table.addFocusListener(tableFocusListener);

		// Insert status bar
		Statusbar sb = new Statusbar("Statusbar");
		addStatusbar(sb);

		// Default file settings; edit actions stay disabled until a component gets focus
		appContext.add("nofile", "Untitled.cdb");
		appContext.add("path", Globals.getProductStorageDir("CFG").getPath());
		appContext.setActionEnabled("Add", false);
		appContext.setActionEnabled("Delete", false);
		appContext.setActionEnabled("Copy", false);
		appContext.setActionEnabled("Paste", false);

		AxxAction showOidAction = appContext.getAction(ShowOidAction.class);
		toolbar.addSeparator();
		toolbar.add(showOidAction);

		getViewMenu(viewMenu);
		viewMenu.addSeparator();
		viewMenu.add(showOidAction);
		viewMenu.setVisible(true);
	}

	/**
	 * List focus enables the block actions and disables the row actions. Losing focus changes
	 * nothing; the table listener switches the actions back.
	 */
	FocusListener	listFocusListener	= new FocusListener() {
											public void focusGained(FocusEvent e) {
												list.setSelectionBackground(AxxTable.SELECTION_BACKGROUND);
												listFocus = true;
												appContext.setActionEnabled("Add", true);
												appContext.setActionEnabled("Delete", true);
												appContext.setActionEnabled("Copy", false);
												appContext.setActionEnabled("Paste", false);
											}

											public void focusLost(FocusEvent e) {}
										};

	FocusListener	tableFocusListener	= new FocusAdapter() {
											public void focusGained(FocusEvent e) {
												list.setSelectionBackground(AxxTable.UNFOCUSED_BACKGROUND);
												listFocus = false;
												appContext.setActionEnabled("Add", false);
												appContext.setActionEnabled("Delete", false);
												appContext.setActionEnabled("Copy", true);
												appContext.setActionEnabled("Paste", true);
											}
										};

	/**
	 * Clears both views first, then loads only names ending in ".cdb"; any other name leaves the
	 * editor empty. Any exception while loading leaves the failure status instead of the loaded
	 * one.
	 */
	private void readFile(String filename) {
		model.removeAll();
		listModel.removeAllElements();
		if (filename.endsWith(".cdb")) {
			try {
				// The equipment id is the segment between the last two dots, e.g. "dir/ABC_3.cdb"
				// gives "ABC_3", cut at the first underscore to "ABC"; "AXX155_R2" is kept whole.
				int idx1 = filename.lastIndexOf(".");
				int idx2 = filename.lastIndexOf(".", idx1 - 1);
				eqName = filename.substring(idx2 + 1, idx1);
				if (!"AXX155_R2".equals(eqName))
					eqName = eqName.substring(0, eqName.indexOf("_"));

				// The PDUs are read and decoded only after the MIBs and the value converter for
				// this equipment are installed, because decoding uses them to name the blocks.
				if (initNetworkType(eqName)) {
					ArrayList l = createPDUs(filename);
					pdus = addPdus(l, eqName);
					// Selecting the first block fires the selection listener, which fills the
					// table.
					list.setSelectedIndex(0);
					super.setFileName(filename);
					appContext.add("filename", filename);
					setStatusText("Loaded configuration file: " + filename);
				} else {
					setStatusText("Unable to read configuration file: " + filename);
				}
			} catch (Exception ex) {
				log.error("Unable to read configuration file: " + filename, ex);
				setStatusText("Unable to read configuration file: " + filename);
			}
		}
	}

	/**
	 * Updates edited values from JTable to PDUs
	 */
	private void updateEdited() {
		// Rows are keyed by Attribute; the attribute's name finds the original binding, and its
		// value is converted to SNMP form and replaces the binding's variable in place, so the PDU
		// held in pdus is changed directly.
		Map edited = model.getEditedRows();
		if (edited != null) {
			if (edited.size() > 0) {
				Iterator i = edited.keySet().iterator();
				while (i.hasNext()) {
					Attribute att = (Attribute) i.next();
					VariableBinding var = (VariableBinding) pduVarMap.get(att.getName());
					VariableBinding result = (VariableBinding)valConverter.convertToSNMP(eqName, att.getName().toString(), att.getValue());
					var.setVariable(result.getVariable());
				}
			}
		}
	}

	/**
	 * Writes pending edits back before the table is cleared, then rebuilds the rows and pduVarMap
	 * from the given PDU.
	 */
	public void showPdu(PDU pdu, String eqId) {
		updateEdited();
		model.removeAll();
		pduVarMap.clear();
		MIBContainer container = MIBContainer.getInstance();
		VariableBinding[] vars = pdu.getVariableBindingList();
		if (vars != null) {
			for (int j=0; j<vars.length; j++) {
				OID oid = vars[j].getOid();
				String name = oid.toString();
				DictionaryEntry de = container.lookupOID(eqId, name);
				if (de != null) {
					String o = de.getOID();
					if (name.length() > o.length())
						name = de.getName() + name.substring(o.length());
					else
						name = de.getName();
				}
				Object value = valConverter.convertToJava(eqId, vars[j]);
				Attribute attribute = new Attribute(name, value);
				// The original OID text is kept with the row so OID mode can show it.
				model.add(attribute, oid.toString());
				pduVarMap.put(name, vars[j]);
			}
		}
	}

	/**
	 * Decodes each raw record into a PDU and adds a title for it to the list model. Titles come
	 * from the common start and end of the binding names, e.g. "port.a.4" and "port.b.4" give
	 * prefix "port." and shared end ".4", which yields "port-4".
	 */
	private ArrayList addPdus(ArrayList pduData, String eqId) {
		ArrayList pduList = new ArrayList();
		try {
			int i = 1;
			ArrayList names = new ArrayList();
			Iterator iter = pduData.iterator();
			while (iter.hasNext()) {
				byte[] pdudata = (byte[]) iter.next();
				Message msg = new Message();
				msg.setData(pdudata, pdudata.length);
				// The decoded PDU goes into the result before naming, so list titles and PDUs stay
				// at the same index. A PDU without bindings is kept but gets no title.
				PDU pdu = (PDU) msg.decode(new Integer32(0), new OctetString());
				pduList.add(pdu);
				VariableBinding[] vars = pdu.getVariableBindingList();
				if (vars != null) {
					int max = 0;
					names.clear();
					for(int j=0; j<vars.length; j++) {
						OID oid = vars[j].getOid();
						String name = oid.toString();
						DictionaryEntry de = mibCont.lookupOID(eqId, name);
						if (de != null) {
							String o = de.getOID();
							if (name.length() > o.length())
								name = de.getName() + name.substring(o.length());
							else
								name = de.getName();
						}
						names.add(name);
						if (name.length() > max)
							max = name.length();
					}
					int commonLen = 0;
					int commonNr = 0;
					// An empty binding array makes this lookup throw, which ends in the catch
					// below and clears everything.
					String firstName = (String)names.get(0);
					// A single binding uses its whole name as the title, e.g. "port.4" stays
					// "port.4".
					if (names.size() == 1) {
						commonLen = firstName.length();
					} else {
						// Setting k to max ends the outer loop once the first differing position
						// is found. If no position differs, commonLen is the whole first name.
						commonLen = firstName.length();
						for (int k=0; k<firstName.length(); k++) {
							char ch = firstName.charAt(k);
							for (int j=1; j<vars.length; j++) {
								if (k >= ((String)names.get(j)).length() || ch != ((String)names.get(j)).charAt(k)) {
									commonLen = k;
									k = max;
									break;
								}
							}
						}
						// Scans from the end. commonNr counts trailing characters equal in every
						// name up to the first difference, e.g. "port.a.4" against "port.b.4"
						// gives 2 for ".4". If no difference is found it stays 0 and no number is
						// added.
						max = firstName.length();
						for (int k=0; k<max; k++) {
							char ch = firstName.charAt(max-k-1);
							for (int j=1; j<vars.length; j++) {
								int len = ((String)names.get(j)).length();
								if (k < len && ch != ((String)names.get(j)).charAt(len-k-1)) {
									commonNr = k;
									k = max;
									break;
								}
							}
						}
					}
					// Drops a trailing dot from the shared prefix, so "port." becomes "port".
					if (commonLen > 0) {
						if (firstName.charAt(commonLen-1) == '.')
							commonLen--;
					}
					String blockTitle = firstName.substring(0, commonLen);
					String blockNr = "";
					if (commonNr > 0)
						blockNr = firstName.substring(max-commonNr+1);
					if (blockTitle.length() == 0)
						blockTitle = "<mixed>";
					if (blockNr.length() > 0)
						blockTitle = blockTitle + "-" + blockNr;

					listModel.addElement(blockTitle);
				} // if vars != null
				i++;
			} // while pdu's
		} catch (Exception e) {
			String error = "Config parsing failed!";
			log.error(error, e);
			appContext.showErrorDialog(error);
			pduList.clear();
			listModel.removeAllElements();
			model.removeAll();
		}
		return pduList;
	}

	/**
	 * Reads records as a two-byte big-endian length followed by that many bytes, packed into
	 * 512-byte blocks. A zero length means the rest of the block is padding. Reaching the end of
	 * the file throws from readUnsignedByte; the catch reports it and the records read so far are
	 * returned.
	 */
	public ArrayList<byte[]> createPDUs(String file) throws Exception {
		setStatusProgress(0);
		File f = new File(file);
		long fileLength = f.length();
		long filePos = 0;
		FileInputStream fis = new FileInputStream(f);
		DataInputStream dis = new DataInputStream(fis);
		int counter = 0;
		int size = 0;
		int lowByte = 0;
		ArrayList<byte[]> result = new ArrayList<byte[]>();
		byte[] current = null;

		try {
			while (true) {
				// Fewer than two bytes would remain in the block at 511 or more, so no length can
				// start there and the remainder is skipped.
				if (counter < 511) {
					size = dis.readUnsignedByte();
					counter++;
					lowByte = dis.readUnsignedByte();
					counter++;
					// Bytes 0x01 and 0x2C give a record length of 1*256+44 = 300.
					size = (size * 256) + lowByte;
					if (size != 0) {
						current = new byte[size];
						dis.read(current, 0, size);
						counter += size;
						result.add(current);
					} else {
						// After a 100-byte record and a zero length, counter is 104, so 408 bytes
						// are skipped to reach the next block.
						dis.skipBytes(512 - counter);
						counter = 0;
						filePos += 512;
						// Progress is blocks consumed against file size, e.g. the first block of a
						// 2048-byte file gives 25.
						setStatusProgress((int)(filePos * 100 / fileLength));
					}
				} else {
					// A counter above 512 means the last record ran past the block end, so reading
					// stops and the records read so far are returned.
					if (counter > 512) {
						appContext.error("Seriour error in config data");
						break;
					} else {
						dis.skipBytes(512 - counter);
						counter = 0;
						filePos += 512;
						setStatusProgress((int)(filePos * 100 / fileLength));
					}
				}
			}
		}
		catch (Exception e) {
			appContext.error("PDU Error", e);
		}
		finally {
			dis.close();
			fis.close();
		}
		setStatusProgress(100);
		return result;
	}

	/**
	 * Returns true only when the "snmpsig" configuration has an entry for the equipment and a
	 * value converter exists for it. The entry's MIB list is installed in the shared MIBContainer
	 * and the converter gets its "valueconverter" container. Both failure paths show the same
	 * dialog.
	 */
	private boolean initNetworkType(String eqId) {
		eqName = eqId;
		mibCont = MIBContainer.getInstance();
		ConfigManager confmgr = ConfigManager.Default.lookup();
        ConfigTypeManager typeMgr = confmgr.getTypeManager("snmpsig");
        SnmpConfigEntry entry = (SnmpConfigEntry) typeMgr.getContainer(eqName, true);
		if (entry != null) {
			Collection mibList = entry.getMibs("cyberons");
			mibCont.setMibs(eqName, (List) mibList);
			ConfigTypeManager typemgr = confmgr.getTypeManager("valueconverter");
			SnmpValueConverterContainer svcc = (SnmpValueConverterContainer) typemgr.getContainer(eqName, true);
			this.valConverter = SnmpValueConverterImpl.getInstance(eqName);
			if (this.valConverter != null) {
				this.valConverter.setConfigContainer(svcc);
				return true;
			}
		} else {
			appContext.showErrorDialog("Unsupported configuration!");
			return false;
		}
		appContext.showErrorDialog("Unsupported configuration!");
		return false;
	}
	
	public void open(String location) {
		readFile(location);
	}

	/**
	 * Pending table edits are first written into the PDUs, then each PDU is encoded with version 0
	 * and community "p" and written in the layout createPDUs reads.
	 */
	public void save(String location) throws IOException {
		updateEdited();
		FileOutputStream fos = new FileOutputStream(location);
		DataOutputStream dos = new DataOutputStream(fos);
		try {
		int len = 0;
		byte[] fill = new byte[512];
		Iterator i = pdus.iterator();
		while (i.hasNext()) {
			PDU pdu = (PDU) i.next();
			Message msg = new Message();
			CommunityTarget community = new CommunityTarget();
			community.setVersion(0);
			community.setCommunity(new OctetString("p"));
			msg.encode(pdu, community);
			byte[] data = msg.getData();
			int size = data.length;
			// A 300-byte message gives high 1 and low 44.
			byte high = (byte)(size / 256);
			byte low =  (byte)(size - (high * 256));
			// When the length prefix and message would not fit in the rest of the block, zeros
			// fill it; the reader sees a zero length there. With len 500 and size 20, 12 zero
			// bytes are written first. The last block is not padded.
			if (len + size + 2 > 512) {
				dos.write(fill, 0, 512 - len);
				len = 0;
			}
			dos.writeByte(high);
			dos.writeByte(low);
			len += 2;
			dos.write(data);
			len += size;
		}
		} finally {
			dos.close();
			fos.close();
		}
		setStatusText("Saved configuration to file: " + location);
	}

	/**
	 * Loads the file named by the "filename" parameter, if present.
	 */
	public void setParams(Env env) {
		if (env != null) {
			String filename = env.getString("filename", null);
			if (filename != null)
				readFile(filename);
		}
	}

	public Env getParams(Env env) {
		return null;
	}

	/**
	 * Saves the table layout under "ConfigEditor" and adds the divider position to the window
	 * configuration.
	 */
	public Env getConfig() {
        TableManager.getInstance().storeTableSettings(configName, table, true);
		Env config = super.getConfig();
		if (config == null)
			config = new Env();
		config.set("split", new Integer(split.getDividerLocation()));
		return config;
	}

	/**
	 * A missing "split" value falls back to 250, the same position initUI uses.
	 */
	public void setConfig(Env env) {
        TableManager.getInstance().readTableSettings(configName, null, table, true);
		split.setDividerLocation(env.getInt("split", 250));
		super.setConfig(env);
	}
	/**
	 * Works only on a selected block whose title has a dot; the text after the first dot is shown
	 * in the dialog as the block's current index, and the dialog's apply passes the typed index to
	 * applyConfig.
	 */
	public void add() {
		if (listFocus) {
			int idx = list.getSelectedIndex();
			if (idx > -1) {
				String sel = list.getSelectedValue().toString();
				int i = sel.indexOf('.');
				if (i > -1) {
					sel = sel.substring(i + 1);
					AddNewConfigBlock d = new AddNewConfigBlock(this, sel) {
						public boolean apply() {
							return applyConfig(indexField.getText());
						}						
					};
					d.setDefaultCloseOperation(DesktopWindow.DISPOSE_ON_CLOSE);
					d.initConfig();
					d.setVisible(true);
				} else {
					appContext.showErrorDialog("This block has no index. Unable to add a copy.");
				}
			}
		}
	}

	/**
	 * The new title keeps the selected title up to and including its first dot, e.g. "port.4" with
	 * new index "5" becomes "port.5". A title without a dot returns true and adds nothing.
	 */
	public boolean applyConfig(String newidx) {
		String oldidx = list.getSelectedValue().toString();
		int i = oldidx.indexOf('.');
		if (i > -1) {
			String name = oldidx.substring(0, i+1);
			oldidx = oldidx.substring(i + 1);
			name = name + newidx;
			// Returning false keeps the dialog open with the error shown, and duplicate titles are
			// never added.
			if (nameUnused(name)) {
				int idx = list.getSelectedIndex();
				PDU pdu = (PDU)pdus.get(idx);
				pdu = makeclone(pdu, oldidx, newidx);
				// The clone goes into pdus and the list model at the same index; selecting it
				// shows it through the selection listener.
				pdus.add(idx+1, pdu);
				listModel.add(idx+1, name);
				list.setSelectedIndex(idx+1);
			} else {
				appContext.showErrorDialog("Index already in use. Please type a different one!");
				return false;
			}
		}
		return true;
	}

	/**
	 * Compares against every list title, so an unused name is one no block currently has.
	 */
	private boolean nameUnused(String name) {
		for (int i=0; i<listModel.size(); i++) {
			Object o = listModel.elementAt(i);
			if (name.equals(o.toString()))
				return false;
		}
		return true;
	}

	/**
	 * Only bindings whose OID text contains oldidx are copied. The OID is cut at the last
	 * occurrence and newidx is appended, so "1.3.6.1.4.1.2" with old "2" and new "7" becomes
	 * "1.3.6.1.4.1.7". Anything after that occurrence is dropped.
	 */
	public PDU makeclone(PDU pdu, String oldidx, String newidx) {
		PDU newpdu = new PDU();
		VariableBinding[] vars = pdu.getVariableBindingList();
		if (vars != null) {
			for (int i=0; i<vars.length; i++) {
				VariableBinding v = vars[i];
				VariableBinding copy = (VariableBinding)v.clone();
				String oidstr = v.getOid().toString();
				int idx = oidstr.lastIndexOf(oldidx);
				if (idx > -1) {						
					oidstr = oidstr.substring(0, idx);
					oidstr = oidstr + newidx;
					OID newoid = new OID(oidstr);
					copy.setOid(newoid);
					newpdu.append(copy);
				}
			}
		}
		return newpdu;
	}
	
	/**
	 * The table is emptied before the selection moves to the next block, or the previous one for
	 * the last block, so the listener shows the neighbour; the PDU and its title are then removed
	 * at the same index. Table focus shows only a message.
	 */
	public void delete() {
		if (listFocus) {
			int idx = list.getSelectedIndex();
			if (idx > -1) {
				int result = appContext.showWarningDialog("Are you sure you want to delete block '" + list.getSelectedValue() + "'", JOptionPane.YES_NO_OPTION);		
				if (result == JOptionPane.YES_OPTION) {
					model.removeAll();
					if (pdus.size() > 0) {
						if(idx < pdus.size() - 1) {
							list.setSelectedIndex(idx +1);							
						} else {
							list.setSelectedIndex(idx -1);							
						}
					} else {
						list.clearSelection();
					}
					pdus.remove(idx);
					listModel.remove(idx);
				}
			}
		} else {
			appContext.showMessageDialog("Will delete from table!");
		}
	}
	
	public void copy() {
		table.copy();
	}

	public void cut() {
		table.copy();
	}

	public void paste() {
		table.paste();
	}

	/**
	 * Around the inherited copy and paste, the model switches to copy/paste mode, then returns to
	 * the mode matching showOid.
	 */
	class ConfigTable extends AxxTable {
		private static final long serialVersionUID = -5601670328054522822L;

		public ConfigTable(int direction) {
			super(direction);
		}

		public void copy() {
			model.setMode(ConfigTableModel.COPYPASTE_MODE);
			super.copy();
			model.setMode(showOid?ConfigTableModel.OID_MODE:ConfigTableModel.NAME_MODE);
		}

		public void paste() {
			model.setMode(ConfigTableModel.COPYPASTE_MODE);
			super.paste();
			model.setMode(showOid?ConfigTableModel.OID_MODE:ConfigTableModel.NAME_MODE);
		}
	}

	/**
	 * Adds a name-to-OID map beside the inherited rows and three display modes that change what
	 * getValueAt returns for column 0.
	 */
	class ConfigTableModel extends AxxAttributeTableModel {
		private static final long serialVersionUID = 983982736445640219L;

		public static final int NAME_MODE = 0;
		public static final int OID_MODE = 1;
		public static final int COPYPASTE_MODE = 2;
		
		int mode = NAME_MODE;
		
		/**
		 * Row name to the original OID text; filled by add(Attribute, String) and cleared with the
		 * rows.
		 */
		HashMap map = new HashMap();
		
		public ConfigTableModel(String nameColumnName, String valueColumnName) {
			super(nameColumnName, valueColumnName);
		}
		
		public void setMode(int mode) {
			this.mode = mode;
		}

		public void add(Attribute attribute, String oid) {
			add(attribute);
			map.put(attribute.getName(), oid);
		}

		public void removeAll() {
			map.clear();
			super.removeAll();
		}

		/**
		 * OID mode shows the stored OID, copy/paste mode shows the name up to its first dot, e.g.
		 * "port.7" as "port", and name mode uses the inherited lookup. Rows past the end give null
		 * in the first two modes.
		 */
		public Object getValueAt(int row, int col) {
			if (mode == OID_MODE) {
				if (row < data.size()) {
					if(col == 0) {
						return map.get(((Attribute)data.get(row)).getName());
					} else {
						return ((Attribute)data.get(row)).getValue();
					}
				}
			} else if (mode == COPYPASTE_MODE) {
				if (row < data.size()) {
					if(col == 0) {
						String name = ((Attribute)data.get(row)).getName();
						int idx = name.indexOf('.');
						if (idx > -1)
							return name.substring(0, idx);
						else
							return name;
					} else {
						return ((Attribute)data.get(row)).getValue();
					}
				}
			} else {
				return super.getValueAt(row, col);
			}
			return null;
		}
	}
	
	/**
	 * Flips between names and OIDs in column 0 and repaints so the table shows the new mode at
	 * once.
	 */
	public void toggleShowOid() {
		showOid = !showOid;
		model.setMode(showOid?ConfigTableModel.OID_MODE:ConfigTableModel.NAME_MODE);
		table.repaint();
	}	
}
