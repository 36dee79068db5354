package no.dravivio.bs.swdl.module;

import java.util.ArrayList;
import java.util.Map;

import no.dravivio.bs.swdl.SoftwareEntry;
import no.dravivio.bs.util.BSUtil;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;

/**
 * The device implementation of OMS846
 */
public class OMS846DeviceDestination extends AXXEDGEDeviceDestination {

	public OMS846DeviceDestination(MOID slot, int slotNumber, int portNumber, String itemNr, int type) {
		super(slot, slotNumber, portNumber, itemNr, type);
	}

	/**
	 * Overrides the inherited implementation.
	 * Collects and updates the bank info.
	 * 
	 * @return ArrayList containing the bank info.
	 */
	@Override
	public ArrayList getFromEq() {
		// The bank list is rebuilt on every call, except for type 3, which goes to initLicenseInfo
		// instead.
		initBankInfo();
		return banks;
	}

	/**
	 * Fetches the data from the AXXMBTable.
	 */
	private void initBankInfo() {
		try {
			if (type == 3) {
				initLicenseInfo();
			} else {
				// A fresh list is made before any lookup, so on failure callers get an empty or
				// partial list, never the previous one.
				banks = new ArrayList();

				BSUtil mgtUtil = BSUtil.getInstance();
				ManagementServer mgtService = mgtUtil.getMgtService();

				String swAtt = "Software";
				String physInvAtt = "PhysicalInventory";
				String swTypeAtt = "SwType";
				String opBankAtt = "OperBank";
				String nameAtt = "Name";
				String b1ProdNrAtt = "Bank1productNumber";
				String b1IcsAtt = "Bank1ics";
				String b2ProdNrAtt = "Bank2productNumber";
				String b2IcsAtt = "Bank2ics";

				// INTFIRMWARE and SOFTWARE share SwType 1, so slot firmware and device software
				// match the same rows.
				final int INTFIRMWARE = 1;
				final int SOFTWARE = 1;
				final int FIRMWARE = 2;
				final int NETWORK = 3;

				int seekType = 0;

				MOID deviceMoid = getDeviceMoid();
				MOID swMoid;
				if (deviceMoid != null) {
					if (slotMoid == null) {
						// It's not a slot, so we look for either Software, Firmware or NetworkCard
						AttRef physInv = (AttRef) mgtUtil.getAttribute(deviceMoid, physInvAtt);
						// A missing PhysicalInventory or Software reference throws here; the outer
						// catch leaves banks empty.
						AttRef sw = (AttRef) mgtUtil.getAttribute(physInv.getMoid(), swAtt);
						swMoid = sw.getMoid();

						if (type == 2) {
							seekType = FIRMWARE;
						} else if (type == 1) {
							seekType = SOFTWARE;
						} else if (type == 0) {
							// Any other type leaves seekType at 0, and no table is read.
							seekType = NETWORK;
						}
					} else {
						// We have a slot, so we get the internal firmware of the slot
						AttRef physInv = (AttRef) mgtUtil.getAttribute(slotMoid, physInvAtt);
						AttRef sw = (AttRef) mgtUtil.getAttribute(physInv.getMoid(), swAtt);
						swMoid = sw.getMoid();

						seekType = INTFIRMWARE;
					}

					// Fetch the AXXMBTable
					if (seekType > 0) {
						AxxMBTableMBean table = (AxxMBTableMBean) MBeanProxy.createInstance(swMoid, mgtService);
	
						MOID[] rows = table.getRows();
						if (rows != null && rows.length > 0) {
							for (int i = 0; i < rows.length; i++) {
								try {
									AxxEnum swType = (AxxEnum) mgtUtil.getAttribute(rows[i], swTypeAtt);
									if (swType.value() == seekType) {
										Map atts = mgtUtil.getAttributes(rows[i]);
	
										// The first non-network row with the wanted SwType ends
										// the loop through the break below. Network rows do not
										// break, so every matching row adds an entry.
										if (seekType != NETWORK) {
											AxxEnum admBank = (AxxEnum) atts.get("Adminbank");
											AxxEnum opBank = (AxxEnum) atts.get(opBankAtt);
											activeBank = opBank.value();
											int adminBank = admBank.value();
	
											// OperBank 9999 marks a row without a bank pair. Such
											// a row still ends the search, but adds no entries.
											if (activeBank != BANK_NA) {
												// This really IS a set of banks
												switchMoid = rows[i];
	
												// Collect the active ProductNumber
												String seekItemNrAtt = (activeBank == 1) ? b1ProdNrAtt : b2ProdNrAtt;
												String seekItemNr = atts.get(seekItemNrAtt).toString();
												if (seekItemNr == null) {
													seekItemNr = "";
												}
	
												// BANK 1----------------------------------
												SoftwareEntry sm = new SoftwareEntry();
												sm.setType(1);
												String b1ProdNr = atts.get(b1ProdNrAtt).toString();
												String b1Ics = atts.get(b1IcsAtt).toString();
	
												if ("".equals(b1ProdNr)) {
													sm.setName("<bank is empty>");
												} else {
													// Extract the Version String
													String swVersionString = "(" + b1ProdNr + ")-" + b1Ics;
													// Bank 1 passes "(product)-ics"; bank 2 passes the
													// ICS alone, which resolveSWVersion returns
													// unchanged unless it contains '('.
													sm.setVersion(resolveSWVersion(swVersionString));
	
													// Status 1 is the operating bank, 9 the admin bank
													// for the next reset, and 0 otherwise. An idle bank
													// 1 also gets feature bit 2048 added.
													if (activeBank == 1) {
														sm.setStatus(1);
														seekItemNr = atts.get(b1ProdNrAtt).toString().trim();
														sm.setName(atts.get(nameAtt).toString().trim() + " (" + seekItemNr + ")");
													} else if (adminBank == 1) {
														sm.setStatus(9);
														sm.setName("(" + atts.get(b1ProdNrAtt) + ") - Operational on next reset");
													} else {
														sm.setStatus(0);
														sm.setFeatures(sm.getFeatures() + 2048);
														sm.setName("(" + atts.get(b1ProdNrAtt) + ")");
													}
												}
												sm.setLocation("On equipment");
												banks.add(sm);
	
												// BANK 2----------------------------------
												sm = new SoftwareEntry();
												sm.setType(2);
												String b2ProdNr = atts.get(b2ProdNrAtt).toString();
												String b2Ics = atts.get(b2IcsAtt).toString();
	
												if ("".equals(b2ProdNr)) {
													sm.setName("<bank is empty>");
												} else {
													// Extract the Version String
													String swVersionString = b2Ics;
													sm.setVersion(resolveSWVersion(swVersionString));
	
													if (activeBank == 2) {
														sm.setStatus(1);
														seekItemNr = atts.get(b2ProdNrAtt).toString().trim();
														sm.setName(atts.get(nameAtt).toString().trim() + " (" + seekItemNr + ")");
													} else if (adminBank == 2) {
														sm.setStatus(9);
														sm.setName("(" + atts.get(b2ProdNrAtt) + ") - Operational on next reset");
													} else {
														sm.setStatus(0);
														sm.setName("(" + atts.get(b2ProdNrAtt) + ")");
													}
												}
	
												sm.setLocation("On equipment");
												banks.add(sm);
	
												// Update the "FULL" ProductNumber
												if (seekItemNr.length() >= 2) {
													seekItemNr = seekItemNr.substring(0, seekItemNr.length() - 2);
												}
												partNumber = seekItemNr;
											}
	
											// We have found the table, so we exit
											break;
										} else {
											// NETWORK ------------------------------------------------
											SoftwareEntry sm = new SoftwareEntry();
											sm.setType(0);
											sm.setLocation("On equipment");
											sm.setStatus(0);
	
											String nameString = "<bank is empty>";
											String versionString = "";
	
											// Network rows read Bank 1 only; an empty product
											// number leaves status 0, the placeholder name and an
											// empty version.
											String seekItemNr = atts.get(b1ProdNrAtt).toString();
											if (!"".equals(seekItemNr)) {
												// We have a value for active bank
												nameString = atts.get(nameAtt).toString().trim() + " (" + seekItemNr + ")";
	
												// Extract the Version String
												versionString = (atts.get(b1IcsAtt) == null) ? "" : atts.get(b1IcsAtt).toString();
												versionString = "(" + seekItemNr + ")-" + versionString;
												sm.setStatus(1);
											}
	
											// Cuts at the first '(', so "Card (X1)" becomes "Card
											// ".
											sm.setName(resolveSWName(nameString));
											sm.setVersion(resolveSWVersion(versionString));
											banks.add(sm);
										}
									}
								} catch (Exception e1) {
									// Unable to get info from this AXXMBTable row
									log.warn("Unable to find necessary information", e1);
								}
							}
						} else {
							log.warn("Software Inventory is empty for NE on ip:" + ne.getResourceId());
						}
					}
				} else {
					log.error("Unable to find device object!");
				}
			}
		} catch (Exception e) {
			// Unable to get the bank info
			log.error("Unable to find necessary information", e);
		}
	}

	/**
	 * Resolve the SW Version from a "(product number)-ics" string. <br>
	 * If the version can not be resolved, the input string is returned.
	 * 
	 * @param in
	 * @return String The version string
	 */
	private String resolveSWVersion(String in) {
		int pipeIdx = in.indexOf("|");
		if (pipeIdx != -1) {
			// slice out the whole server-path to the file
			in = in.substring(pipeIdx + 1);
		}

		// Everything is measured from the first '('. Input with no '(', or too short to index, is
		// returned as given after the pipe slice.
		int dot_idx = in.indexOf("(");
		if (dot_idx != -1) {
			try {
				String fileName = in.substring(dot_idx);
				// An ICS exists only when the last '-' comes after the last ')' and non-blank text
				// follows it; otherwise the build part is "00".
				boolean containsIcs = in.lastIndexOf("-") > in.lastIndexOf(")") && (in.substring(in.lastIndexOf("-") + 1).trim().length() > 0);
				String majorVersionStr = fileName.substring(12, 14);
				String minorVersionStr = containsIcs ? fileName.substring(fileName.lastIndexOf("-") + 1) : "00";

				String majorVersion = "1.0";

				// Digits minus '0' (48): characters 12 and 13 after '(' being "04", with ICS
				// "1.03", give "0.4 1.03".
				majorVersion = ((int) majorVersionStr.charAt(0) - 48) + "." + ((int) majorVersionStr.charAt(1) - 48);
				return majorVersion + " " + minorVersionStr;
			} catch (Throwable t) {
				// Ignore any exception or error.
				return in;
			}
		}

		return in;
	}

	/**
	 * Resolve the SW name from the ICS string. <br>
	 * LW0002951-AA041600(999-1000001) 1.03 becomes LW0002951-AA041600
	 * 
	 * @param in
	 * @return String The software name
	 */
	private String resolveSWName(String in) {
		int pipeIdx = in.indexOf("|");
		if (pipeIdx != -1) {
			// slice out the whole server-path to the file
			in = in.substring(pipeIdx + 1);
		}
		int dot_idx = in.indexOf("(");
		if (dot_idx != -1) {
			return in.substring(0, dot_idx);
		} else {
			return in;
		}
	}
}
