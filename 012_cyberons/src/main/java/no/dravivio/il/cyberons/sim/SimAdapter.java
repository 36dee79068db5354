/*
 * Simulates an SNMP device by answering reads and writes from text files instead of the network.
 * Every read calls load(), which merges a base file under the config root (or found through
 * ResourceRepository) with an optional per-user local file, and answers from that map. Table rows
 * are found by matching key prefixes, and each value passes through a value converter chosen by
 * attribute name. Writes go only to the local file, with type suffixes on keys so that
 * loadSimulatorFile restores the same Java types on the next read. Reads that return null are
 * appended to a log file in the user's home directory.
 */
package no.dravivio.il.cyberons.sim;

import com.normevan.snmp.Integer32;
import com.normevan.snmp.IpAddress;
import com.normevan.snmp.OID;
import com.normevan.snmp.OctetString;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;

import no.dravivio.common.Globals;
import no.dravivio.common.Logger;
import no.dravivio.common.ResourceRepository;
import no.dravivio.common.StringUtil;
import no.dravivio.common.config.ConfigContainer;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.config.ConfigTypeManager;
import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.msg.SystemException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.il.cyberons.CybAdapter;
import no.dravivio.il.cyberons.cybvc.ByteArrayValueConverter;
import no.dravivio.il.cyberons.cybvc.DateAndTimeValueConverter;
import no.dravivio.il.cyberons.cybvc.IPAddressValueConverter;
import no.dravivio.il.cyberons.cybvc.IfIndexValueConverter;
import no.dravivio.il.cyberons.cybvc.MacAddressValueConverter;
import no.dravivio.il.snmp.NEPinger;
import no.dravivio.il.snmp.SnmpProperties;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.il.snmp.SnmpTableIterator;
import no.dravivio.il.snmp.ValueConverter;
import no.dravivio.im.IMLookup;
import no.dravivio.im.common.IPAddress;
import no.dravivio.mgt.AttributesOperationException;

public class SimAdapter extends CybAdapter {
	static Logger log = Logger.getLogger();

	/**
	 * Builds every row eagerly in the constructor from one snapshot of the simulator map, so later
	 * file changes are not seen by an iterator already created.
	 */
	static class SimTableIterator implements SnmpTableIterator {
		private final List<Map<String, Object>> view;
		private final Iterator<Map<String, Object>> iter;
		private final String[] columnOIDs;

		public SimTableIterator(String tableOID, String[] columnOIDs,
				String startIndex, int start, Object context,
				Map<String, Object> values) {
			this.columnOIDs = columnOIDs;
			// With no startIndex the prefix has no trailing dot, so any key whose text begins with
			// tableOID matches.
			String prefix = tableOID;
			if (startIndex != null && startIndex.length() > 0) {
				prefix = prefix + "." + startIndex + ".";
			}
			// The values of the matching keys, not the keys, become row indices: a line
			// "tableOID.x=3" yields index 3, whose cells are then read from keys column + ".3".
			List<Object> indices = getAllValuesStartingWith(prefix, values);
			view = new ArrayList<Map<String, Object>>();
			for (Object index : indices) {
				// A LinkedHashMap keeps "index" as the first entry, which next_n_table relies on
				// to separate the index from the cells.
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				row.put("index", index);
				for (String column : columnOIDs) {
					// A column with no entry for this index is stored as a null cell.
					Object value = values.get(column + "." + index);
					row.put(column, value);
				}
				view.add(row);
			}
			System.out.println("getting tableIterator for " + tableOID
					+ " (returning " + view.size() + " rows)");
			iter = view.iterator();
		}

		public Object next() {
			return next_n_table(1);
		}

		/**
		 * Takes up to n remaining rows; row numbers restart at 0 on each call, and indices go into
		 * a separate one-column table attached with setIndexTable.
		 */
		public SnmpTable next_n_table(int n) {
			SnmpTable result = new SnmpTable();
			SnmpTable indexTable = new SnmpTable();
			indexTable.addColumn("Index");
			for (String column : columnOIDs) {
				result.addColumn(column);
			}
			for (int row = 0; row < n && iter.hasNext(); row++) {
				Map<String, Object> next = iter.next();
				Set<Map.Entry<String, Object>> entrySet = next.entrySet();
				Iterator<Map.Entry<String, Object>> entries = entrySet
						.iterator();
				if (entries.hasNext()) {
					// The first entry is always the "index" put in by the constructor; the
					// remaining entries are the cells, keyed by column OID.
					Object index = (entries.next().getValue());
					indexTable.setValueAt(row, 0, index);
					while (entries.hasNext()) {
						Map.Entry<String, Object> entry = entries.next();
						result.setValueAt(row, entry.getKey(), entry.getValue());
					}
				}
			}
			result.setIndexTable(indexTable);
			return result;
		}

		public void close() {
		}

		public int getPreferredBatchSize() {
			return 0;
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}

		public boolean hasNext() {
			return iter.hasNext();
		}

		/**
		 * Unlike next_n, which returns an empty array when exhausted, this throws
		 * NoSuchElementException when no rows remain.
		 */
		public List nextN(int n) {
			if (!hasNext()) {
				throw new NoSuchElementException();
			} else {
				Object[] next_n = next_n(n);
				return Arrays.asList(next_n);
			}
		}

		/**
		 * Splits one batch into single-row tables, copying columns by position; the index table
		 * attached to the batch is not copied into them.
		 */
		public Object[] next_n(int n) {
			SnmpTable st = next_n_table(n);
			int len = st.getRowCount();
			if (n < len) {
				len = n;
			}
			Object[] objs = new Object[len];
			for (int m = 0; m < len; m++) {
				SnmpTable t = new SnmpTable();
				for (int o = 0; o < st.getColumnCount(); o++) {
					t.addColumn(st.getColumnName(o));
					t.setValueAt(0, o, st.getValueAt(m, o));
				}
				objs[m] = t;
			}
			return objs;
		}

		public int size() {
			return -1;
		}
	}

	public SimAdapter(SnmpProperties props) {
		super(props);
	}

	@Override
	public SnmpTableIterator getSnmpTableIterator(String tableOID,
			String[] columnOIDs, String startIndex, int start, Object context) {
		// The files are read again on every call, so edits to either file show up in the next
		// iterator.
		Map<String, Object> values = load();
		return new SimTableIterator(tableOID, columnOIDs, startIndex, start,
				context, values);
	}

	@Override
	public String getTableOidForColumn(String oid) {
		// The simulator map is used only when the superclass has no answer; there the key is the
		// column OID and the value is the table OID, so that value must be a plain string.
		String tableOidForColumn = super.getTableOidForColumn(oid);
		if (tableOidForColumn == null) {
			Map<String, Object> values = load();
			tableOidForColumn = (String) values.get(oid);
		}
		// The console_logging feature is checked again at each print, so logging can be turned on
		// or off between calls.
		if(IMLookup.getMS().getFeature(getRootMoid(), "console_logging").isEnabled()) {
			System.out.print("getTableOidForColumn ");
			System.out.println(oid + "=" + tableOidForColumn + " ");
		}
		return tableOidForColumn;
	}

	@Override
	public Map getAttributes(List oids, boolean supressError, Object context)
			throws SystemException,
			IllegalArgumentException {
		Map<String, Object> values = load();
		if(IMLookup.getMS().getFeature(getRootMoid(), "console_logging").isEnabled()) {
			System.out.print("get ");
		}
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		// Each requested OID is looked up in the merged map; the list elements must be Strings
		// because of the casts below.
		for (Object oid : oids) {
			Object value = values.get(oid);
			if(IMLookup.getMS().getFeature(getRootMoid(), "console_logging").isEnabled()) {
				System.out.print(oid + "=" + value + " ");
			}
			value = convertToJava(value, (String) oid);
			result.put((String) oid, value);
			
			// Both an absent key and a {NULL} entry give null here, and each is appended to the
			// missing-OID log without stopping the loop.
			if (value == null)
				reportMissingOID((String) oid);

		}
		if(IMLookup.getMS().getFeature(getRootMoid(), "console_logging").isEnabled()) {
			System.out.println("");
		}
		return result;
	}

	@Override
	public SnmpTable getIndexTable(String entryOid, Object context) {
		// A null start index means the full entryOid prefix is matched with no row restriction.
		return getIndexTable(entryOid, (SnmpTable) null, (String) null, context);
	}

	/**
	 * The converter is chosen by the attribute name before the first dot, e.g. "ifDescr.3" uses
	 * "ifDescr". Its id comes from the "RLD" container of the "valueconverter" type manager, and
	 * the instance comes from the "cyberons" container of the "types" manager.
	 */
	private Object convertToJava(Object value, String name) {

		if (name.contains(".")) {
			name = name.split("[.]")[0];
		}
		ConfigManager confmgr = ConfigManager.Default.lookup();
		ConfigTypeManager vcTypemgr = confmgr.getTypeManager("valueconverter");
		ConfigContainer<String> vcCont = vcTypemgr.getContainer("RLD", true);

		ConfigTypeManager vctypeTypemgr = confmgr.getTypeManager("types");
		String adapterType = "cyberons";
		String contName = adapterType;
		ConfigContainer<ValueConverter> vctypeCont = vctypeTypemgr
				.getContainer(contName);

		String convId = vcCont.get(name);
		ValueConverter converter = vctypeCont.get(convId);

		Object rc = null;

		// No converter, or a null value, returns the raw value unchanged.
		if (converter != null && value != null) {
			// These branches wrap the raw value in an SNMP type before converting and cast it to
			// String. They therefore need file entries with no type suffix.
			if (converter instanceof IPAddressValueConverter) {
				rc = converter.convertToJava("RLD", new IpAddress(
						(String) value));
			} else if (converter instanceof MacAddressValueConverter
					|| converter instanceof ByteArrayValueConverter
					|| converter instanceof DateAndTimeValueConverter) {
				rc = converter.convertToJava("RLD", new OctetString(
						(String) value));
			} else if (converter instanceof IfIndexValueConverter) {
				rc = converter.convertToJava("RLD", new OID((String) value));
			} else {
				rc = converter.convertToJava("RLD", value);
			}
		} else {
			rc = value;
		}
		return rc;

	}

	/**
	 * Uses the same converter lookup as convertToJava but in the other direction. Unlike
	 * convertToJava, a null value is still passed to the converter; a String given to an IP
	 * converter is first wrapped in IPAddress.
	 */
	protected Object convertToSNMP(Object value, String name) {
		if (name.contains(".")) {
			name = name.split("[.]")[0];
		}
		ConfigManager confmgr = ConfigManager.Default.lookup();
		ConfigTypeManager vcTypemgr = confmgr.getTypeManager("valueconverter");
		ConfigContainer<String> vcCont = vcTypemgr.getContainer("RLD", true);

		ConfigTypeManager vctypeTypemgr = confmgr.getTypeManager("types");

		String adapterType = "cyberons";
		String contName = adapterType;
		ConfigContainer<ValueConverter> vctypeCont = vctypeTypemgr
				.getContainer(contName);

		String convId = vcCont.get(name);
		ValueConverter converter = vctypeCont.get(convId);

		Object rc = null;

		if (converter != null) {
			if (converter instanceof IPAddressValueConverter) {
				if (value instanceof String)
					value = new IPAddress(((String) value));
				rc = converter.convertToSNMP("RLD", value, null, null);
			} else {
				rc = converter.convertToSNMP("RLD", value, null, null);
			}
		} else {
			rc = value;

		}
		return rc;
	}

	/**
	 * Synchronized so that two sets on the same adapter cannot interleave the read-modify-write of
	 * the local file. Only the local file is read and rewritten, so the base file keeps its
	 * values.
	 */
	@Override
	public synchronized Map setAttributes(Map<String, ? extends Object> values,
			Object context, boolean supressError)
			throws AttributesOperationException {
		if(IMLookup.getMS().getFeature(getRootMoid(), "console_logging").isEnabled()) {
			System.out.println("Saving attributes");
		}
		String simFilePath = getLocalFilePath();

		// check if file exist
		if (!new File(simFilePath).exists()) {
			try {
				new File(simFilePath).createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Map<String, Object> currentValues = loadSimulatorFile(simFilePath, false);

		// Looks for a status column to detect a row create or delete. For example, a base
		// "fooRowStatus" with value 4 means create of table prefix "foo", and 6 means delete; for
		// a plain "...Status" the codes are 2 and 4. The scan stops at the first match.
		boolean create = false, delete = false;
		String tablePrefix = null, index = null;
		List<String> keyset = new ArrayList<String>(values.keySet());
		Iterator<String> oids = keyset.iterator();
		while (oids.hasNext()) {
			String oid = oids.next();
			String base = StringUtil.substring(oid, '.', 1);
			String idx = StringUtil.substringFrom(oid, '.', 1);
			if (!base.endsWith("Status"))
				continue;
			int createOp, deleteOp;
			if (base.endsWith("RowStatus")) {
				tablePrefix = base.substring(0, base.length()
						- "RowStatus".length());
				createOp = 4;
				deleteOp = 6;
			} else {
				tablePrefix = base
						.substring(0, base.length() - "Status".length());
				createOp = 2;
				deleteOp = 4;
			}
			Object op = values.get(oid);
			// equals against an int autoboxes to Integer, so only Integer values match; a Long 4
			// is treated as neither create nor delete.
			if (op.equals(createOp)) {
				create = true;
				index = idx;
				break;
			} else if (op.equals(deleteOp)) {
				delete = true;
				index = idx;
				break;
			}
		}

		// On delete none of the incoming values are stored. Otherwise each value is converted to
		// SNMP form and overrides the local entry with the same key.
		Iterator<?> entries = values.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry<String, ?> entry = (Map.Entry) entries.next();
			String key = entry.getKey();
			Object value = entry.getValue();
			if (!delete) {
				value = convertToSNMP(value, key);
				currentValues.put(key, value);
			}
		}

		// Keys get type suffixes that loadSimulatorFile strips again: Integer and AxxEnum get (i),
		// with the enum stored as its getValue, Long gets (l) and Integer32 gets (b). Values with
		// no suffix, including OID values, are read back as Strings.
		Map<String, Object> newCurrentValues = new LinkedHashMap<String, Object>();
		Iterator<Map.Entry<String, Object>> it = currentValues.entrySet()
				.iterator();
		while (it.hasNext()) {
			Map.Entry<String, Object> e = it.next();
			String key = e.getKey();
			Object value = e.getValue();
			if (value instanceof Integer) {
				key = key + "(i)";
			}
			if (value instanceof AxxEnum) {
				key = key + "(i)";
				value = ((AxxEnum) value).getValue();
			}

			if (value instanceof java.lang.Long) {
				key = key + "(l)";
			}

			if (value instanceof Integer32) {
				// Integer32 values are written back with the (b) suffix
				key = key + "(b)";
			}
			// match the row on the key without the type suffix
			if (delete && e.getKey().startsWith(tablePrefix) && e.getKey().endsWith("."
					+ index)) {
				continue;
			}
			newCurrentValues.put(key, value);
		}

		// Overwrites the whole local file. The map returned to the caller has the suffixed keys,
		// not the keys that were passed in.
		save(newCurrentValues);

		return newCurrentValues;

	}

	@Override
	public SnmpTable getIndexTable(String entryOid, SnmpTable prevIdxInp,
			String startIndex, Object context) {
		Map<String, Object> values = load();
		String prefix = entryOid;
		// Only null skips the suffix here, so an empty startIndex gives the prefix entryOid +
		// "..", unlike the iterator, which also checks the length.
		if (startIndex != null) {
			prefix = prefix + "." + startIndex + ".";
		}
		List<Object> indices = getAllValuesStartingWith(prefix, values);
		SnmpTable result = new SnmpTable();
		result.growTo(indices.size());
		int row = 0;
		// Indices fill the "Index" column in map order: base-file keys first, then keys that
		// appear only in the local file.
		for (Object index : indices) {
			result.setValueAt(row, "Index", index);
			row++;
		}
		if (result.getRowCount() == 0 && IMLookup.getMS().getFeature(getRootMoid(), "console_logging").isEnabled()) {
			System.out.println(entryOid + " has no rows in simulator");
		}
		return result;
	}

	/**
	 * Returns the values of the matching keys, in the map's iteration order; a key is matched by
	 * plain text prefix, not by OID components.
	 */
	private static List<Object> getAllValuesStartingWith(String prefix,
			Map<String, Object> values) {
		List<Object> result = new ArrayList<Object>();
		Set<Map.Entry<String, Object>> entrySet = values.entrySet();
		Iterator<Map.Entry<String, Object>> entries = entrySet.iterator();
		while (entries.hasNext()) {
			Map.Entry<String, Object> entry = entries.next();
			if (entry.getKey().startsWith(prefix)) {
				result.add(entry.getValue());
			}
		}
		return result;
	}

	/**
	 * Writes one key=value line per entry and truncates any previous content. A null value is
	 * written as {NULL}, which loadSimulatorFile turns back into null.
	 */
	private void save(Map<String, Object> currentValues) {
		String simFilePath = getLocalFilePath();
		java.io.File simFile = null;

		simFile = new java.io.File(simFilePath);

		BufferedWriter w = null;
		try {
			simFile.createNewFile();
			w = new BufferedWriter(new FileWriter(simFile, false));

			Iterator<Map.Entry<String, Object>> it = currentValues.entrySet()
					.iterator();
			while (it.hasNext()) {
				Map.Entry<String, Object> e = it.next();
				String line = "";
				if (e.getKey() != null && e.getValue() != null) {
					line = e.getKey() + "=" + e.getValue().toString() + "\n";
				} else {
					line = e.getKey() + "=" + (e.getValue() == null ? "{NULL}" : e.getValue()) + "\n";
				}
				w.write(line);
			}
		} catch (IOException ioe) {
			// An IOException is rethrown unchecked, so callers of setAttributes see a
			// RuntimeException rather than AttributesOperationException.
			throw new RuntimeException("Failed writing " + simFile.getPath(),
					ioe);
		} finally {
			if (w != null)
				try {
					w.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * A missing base file makes loadSimulatorFile throw a RuntimeException. A missing local file
	 * is skipped. Local keys that also exist in the base replace its value but keep the base
	 * position in iteration order, and new local keys are appended at the end.
	 */
	private Map<String, Object> load() throws RemoteException {
		String simfilePath = getBaseFilePath();
		Map<String, Object> values = loadSimulatorFile(simfilePath, true); // base

		// The local file, if present, is read on every call and overrides the base values
		simfilePath = getLocalFilePath();
		if (new File(simfilePath).exists()) {
			Map<String, Object> overrideValues = loadSimulatorFile(simfilePath, false); // override file
			Iterator<Map.Entry<String, Object>> it = overrideValues.entrySet()
					.iterator();
			while (it.hasNext()) {
				Map.Entry<String, Object> e = it.next();
				values.put(e.getKey(), e.getValue());
			}
		}

		return values;
	}

	private String getBaseFilePath() {
		// configRoot is joined directly to "sim/", so it must end with a separator; the result is
		// configRoot + "sim/<ip>.sim".
		return Globals.configRoot + "sim/" + getIp() + ".sim";
	}

	private String getLocalFilePath() {
		// The overrides live in the home directory as <ip>.local.sim, so each OS user has a
		// separate set of written values.
		return System.getProperty("user.home") + File.separator + getIp() + ".local.sim";
	}

	private Map<String, Object> loadSimulatorFile(String fileName,
			boolean tryClassLoader) {
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		Reader r = null;

		// Only the base file is looked up through ResourceRepository. A URL naming an existing
		// file is read as a file, any other URL is read as a stream, and with no URL the path
		// itself is opened below.
		if (tryClassLoader) {
			URL simUrl = null;
			simUrl = (ResourceRepository.getInstance().getURL(new File(
					fileName)));

			if (simUrl != null) {

				File cpFile = new File(simUrl.getFile());
				if (cpFile.exists()) {
					try {
						r = new FileReader(cpFile);
					} catch (FileNotFoundException e1) {
						// ignored; fileName is opened directly below when r is null
					}
				} else {

					try {
						r = new InputStreamReader(simUrl.openStream());
					} catch (IOException e) {
						throw new RuntimeException(
								"Failed opening simulator response resource "
										+ simUrl, e);
					}
				}
			}
		}

		try {
			if (r == null) {
				r = new FileReader(fileName);
			}
			BufferedReader br = new BufferedReader(r);
			String line;
			while ((line = br.readLine()) != null) {
				// Only the whole line is trimmed, so "a = b" stores key "a " with value " b".
				// Lines starting with # and lines without "=" produce no entry.
				line = line.trim();
				if (line.startsWith("#")) {
					continue; // this is a comment line
				}
				// The "=" delimiters are returned as tokens, so "a=" gives two tokens and an empty
				// value. In "a=b=c" the value is only "b" and the rest is dropped.
				StringTokenizer st = new StringTokenizer(line, "=", true);
				if (st.countTokens() >= 2) {

					// This line defines an SNMP value

					String oid = st.nextToken();
					Object value;
					st.nextToken();
					if (st.hasMoreTokens()) {
						value = st.nextToken();

						// {NULL} is matched without regard to case or surrounding spaces and
						// stores a null value under the key.
						if ("{NULL}".equalsIgnoreCase(String.valueOf(value)
								.trim())) {
							value = null;
						} else if (oid.toLowerCase().endsWith("(i)")) {
							oid = oid.substring(0, oid.length() - 3);
							value = new Integer(value.toString());
						} else if (oid.toLowerCase().endsWith("(i32)")) {
							oid = oid.substring(0, oid.length() - 5);
							value = new Integer32(Integer.parseInt(value
									.toString()));
						} else if (oid.toLowerCase().endsWith("(l)")) {
							oid = oid.substring(0, oid.length() - 3);
							value = new Long(value.toString());
						} else if (oid.toLowerCase().endsWith("(b)")) {
							oid = oid.substring(0, oid.length() - 3);
							value = new Integer32(Integer.parseInt(value
									.toString()));
						} else if (oid.toLowerCase().endsWith("(oid)")) {
							oid = oid.substring(0, oid.length() - 5);
							value = new OID(value.toString());
						} else if (oid.toLowerCase().endsWith("(ba)")) {
							oid = oid.substring(0, oid.length() - 4);
							StringTokenizer st2 = new StringTokenizer(value
									.toString(), ", ");
							List<Byte> bytes = new ArrayList<Byte>();
							while (st2.hasMoreTokens()) {
								String bStr = st2.nextToken();
								boolean hex = bStr.startsWith("0x");
								int b = hex ? Integer.parseInt(
										bStr.substring(2), 16) : Integer
										.parseInt(bStr);
								bytes.add((byte) (0xFF & b));
							}
							byte[] ba = new byte[bytes.size()];
							int idx = 0;
							for (Byte b : bytes) {
								ba[idx++] = b;
							}
							value = new String(ba);
						}
					} else {
						// Value that is an empty string
						value = "";
					}
					// If an OID appears on more than one line, the later line wins but keeps the
					// first line's position.
					values.put(oid, value);
				}
			}
		} catch (IOException ioe) {
			throw new RuntimeException("Failed reading " + fileName, ioe);
		} finally {
			if (r != null)
				try {
					r.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return values;
	}

	@Override
	public void setTrapsEnabled(boolean enabled) {
		if(IMLookup.getMS().getFeature(getRootMoid(), "console_logging").isEnabled()) {
			System.out.println("Setting traps enabled=" + enabled);
		}
	}

	/**
	 * Appends a timestamped line to RLDSimMissingOID.txt in the home directory. Write errors are
	 * only printed, so the getAttributes call that triggered it still completes.
	 */
	private void reportMissingOID(String key) {

		String filePath = System.getProperty("user.home") + File.separator
				+ "RLDSimMissingOID.txt";

		File file = new File(filePath);

		BufferedWriter w = null;
		try {

			w = new BufferedWriter(new FileWriter(file, true));

			w.write(getCurrentDateAndTime() + " - Missing OID : " + key);
			w.newLine();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			if (w != null)
				try {
					w.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
		}
	}

	private String getCurrentDateAndTime() {
		// A new SimpleDateFormat is created on each call, so no formatter instance is shared
		// between threads.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		return dateFormat.format(date);
	}

	/**
	 * Returns a SimNEPinger bound to this adapter and the given ip.
	 */
	public NEPinger createNEPinger(String ip) {
		return new SimNEPinger(this, ip, "", 1, 1L);
	}

}
