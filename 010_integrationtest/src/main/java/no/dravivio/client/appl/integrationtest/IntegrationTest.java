/*
 * Runs an integration test over a managed equipment tree from a Swing window, and shows and saves
 * what failed. The start button queues one reusable AppOperation whose execute calls testMBeans,
 * which runs setUp, testMO on the root, the recursive traverseTree/traverseAttributes walk, and
 * then tearDown. During the walk, AttRef and TableRef values are followed into further MOs. Other
 * values are deduplicated per MO and attribute name, then checked according to their exact class
 * name. Failures go through registerError into category sets and the on-screen counters. The sets
 * exist only between setUp and tearDown, so traversal must run inside that window; tearDown writes
 * one report file per non-empty category before discarding them.
 */
package no.dravivio.client.appl.integrationtest;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import junit.framework.TestCase;

import no.dravivio.client.gui.AppOperation;
import no.dravivio.client.gui.SideBarPanel;
import no.dravivio.client.gui.template.CommonWindow;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.Env;
import no.dravivio.common.Globals;
import no.dravivio.common.IEnvParam;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.common.val.AxxStringEnumConstraint;
import no.dravivio.common.val.AxxValue;
import no.dravivio.common.val.AxxValueConstraint;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.InstanceNotFoundException;
import no.dravivio.mgt.IntrospectionException;
import no.dravivio.mgt.MBeanAttributeInfo;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.ReflectionException;
import no.dravivio.mgt.TableRef;
import no.dravivio.mgt.query.AnyElement;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;
import no.dravivio.mgt.relation.RelationNotFoundException;

/**
 * A CommonWindow that hosts the test UI; its IEnvParam methods neither read from nor write to the
 * environment.
 */
public class IntegrationTest extends CommonWindow implements IEnvParam {


    /**
     * These three texts double as the button's state. actionPerformed compares the current text to
     * choose between starting and aborting, so changing one of them changes that decision too.
     */
    private static final String BTN_TXT_START_TEST = "Start test";
    private static final String BTN_TXT_ABORT = "Abort";
    private static final String BTN_TXT_ABORTING = "Aborting...";
    /**
     * Reports are written to this directory, the profile property "IntegrationTest.resultDir"
     * (default: the folder testResults of the user's data directory). handleFileoutput clears it
     * on every run.
     */
    private final static String DIR_TO_STORE_RESULTS = resultDir();

    /**
     * Initial header of the results area; setUp writes its own header text when a run starts.
     */
    private static final String ERRORS_FOUND = "Errors found: \n";

    /**
     * Computed once, when the class is initialised, from the current profile, so a later change to
     * the profile property does not affect an already loaded class.
     */
    private static String resultDir() {
        String dir = ApplicationRunner.getCurrentProfile().getProperty("IntegrationTest.resultDir",
                new File(Globals.getUserDataDir(), "testResults").getPath());
        // The file names in handleFileoutput are built by plain concatenation, so the path must
        // end in a separator. For example, "/data/testResults" becomes "/data/testResults/" where
        // the separator is "/", and a path that already ends in one is kept as is.
        return dir.endsWith(File.separator) ? dir : dir + File.separator;
    }

    /** The attribute did not have any entry in the MIB, i.e gatekeeper return enoent error **/
    private static final String NO_ENTRY_FOUND = "Error in MIB mapping";

    /** The attribute had no constraint **/
    private static final String NO_CONSTRAINT = "Constraint missing";

    /** The attribute had a constraint id, but no constraint **/
    private static final String NO_CONSTRAINT_ID = "Constraint ID missing";

    /** The value of the attribute was not specified in the constraint **/
    private static final String INVALID_VALUE = "Attribute value out of range";

    /** A remote exception occured while testing the attribute **/
    private static final String REMOTE_EXCEPTION = "A remote exception occured";

    /**
     * These counters are static, so all instances share them. setUp zeroes them at the start of
     * each run, and each one feeds the text label next to its caption.
     */
    private static int moCounter = 0;
    private static int attributeCounter = 0;
    private static int errorCounter = 0;
    private static int duplicatesCounter = 0;

    /**
     * Used both as the window title and as the side bar title.
     */
    private static String STR_TITLE = "Integration Test";

    /** List with all attributes that has been tested **/
    private SortedSet<Attribute> allElements;

    /** List with all attributes that gatekeeper returned enoent error **/
    private SortedSet<Attribute> noEntryFound;

    /** List with all atributes where no constraint is specified **/
    private SortedSet<Attribute> noConstraint;

    /** List with all atributes where a constraint id is specified, but no
     * constraint **/
    private SortedSet<Attribute> noConstraintId;

    /** List with all atributes where the value is not within the specified
     * constraints **/
    private SortedSet<Attribute> invalidValue;

    /** List with attributes where a RemoteException occured **/
    private SortedSet<Attribute> remoteException;

    /** List with duplicate attributes tested **/
    private SortedSet<Attribute> duplicates;

    /**
     * startTime is taken in setUp and endTime in tearDown; their difference is the run time
     * printed in the summary.
     */
    private long startTime;
    private long endTime;

    /**
     * Set from the environment in testMBeans and read by getEquipmentType, so it must be set
     * before tearDown writes the reports.
     */
    private MOID eqRoot;

    /**
     * One instance is created in initUI and queued again on every start. traverseTree and
     * traverseAttributes poll its cancelled flag to stop an aborted run.
     */
    private testAppOperation op;
    private Container container;
    private JScrollPane scrollPane;
    private JButton btnStartTest;

    private JLabel lblNoOfTestedMOsLabel;
    private JLabel lblNoOfTestedMOsText;
    private JLabel lblNoOfTestedAttributesLabel;
    private JLabel lblNoOfTestedAttributesText;
    private JLabel lblNoOfFailedTestsLabel;
    private JLabel lblNoOfFailedTestsText;
    private JLabel lblNoOfDuplicatesLabel;
    private JLabel lblNoOfDuplicatesText;
    private JTextArea txtAreaTestSummary;
    private JTextArea txtAreaTestResults;

    /**
     * One constraints object is mutated between the add calls. Each add takes the values current
     * at that moment, because GridBagLayout keeps its own copy of the constraints.
     */
    private GridBagConstraints c;

    /**
     * The components are built in initUI, not here.
     */
    public IntegrationTest() {
        super();

    }

    /* (non-Javadoc)
     * @see no.dravivio.client.gui.template.CommonWindow#initUI()
     */
    public void initUI() {

        // The parent's initUI receives this application's action set before any component of this
        // window is created.
        super.initUI(IntegrationTestApplicationContext.ACTIONS);

        setTitle(STR_TITLE);

        // The grid panel is placed inside a SideBarPanel, which in turn sits in an outer scroll
        // pane.
        container = new JPanel();

        SideBarPanel panel = new SideBarPanel();
        panel.setTitle(STR_TITLE);

        // Each counter has a fixed caption label and a value label that starts empty; only the
        // value labels change during a run.
        btnStartTest = new JButton(BTN_TXT_START_TEST);
        lblNoOfTestedMOsLabel = new JLabel("Tested MOs: ");
        lblNoOfTestedMOsText = new JLabel("");
        lblNoOfTestedAttributesLabel = new JLabel("Tested attributes: ");
        lblNoOfTestedAttributesText = new JLabel("");
        lblNoOfFailedTestsLabel = new JLabel("Failed tests: ");
        lblNoOfFailedTestsText = new JLabel("");
        lblNoOfDuplicatesLabel = new JLabel("Duplicates: ");
        lblNoOfDuplicatesText = new JLabel("");
        txtAreaTestSummary = new JTextArea("");
        txtAreaTestResults = new JTextArea(ERRORS_FOUND);
        // Only the error list gets its own scroll pane. Its vertical bar is always shown, and it
        // asks for 250 by 250 pixels.
        JScrollPane resultsScrollPane = new JScrollPane(txtAreaTestResults);
        resultsScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

        resultsScrollPane.setPreferredSize(new Dimension(250, 250));

        // Rows 0 to 3 hold the caption/value pairs in columns 0 and 1, row 4 holds the button, and
        // row 5 holds the summary area and the error list.
        container.setLayout(new GridBagLayout());
        container.setBackground(Color.white);
        c = new GridBagConstraints();
        c.fill = GridBagConstraints.NONE;
        // Equal horizontal weights share any extra width evenly between the two columns; a weighty
        // of zero gives no row extra height.
        c.weightx = 0.5;
        c.weighty = 0.0;
        c.gridx = 0;
        c.gridy = 0;

        // 5 pixels of space above and below each cell, and none at the sides.
        c.insets = new Insets(5, 0, 5, 0);

        container.add(lblNoOfTestedMOsLabel, c);
        c.gridx = 1;
        container.add(lblNoOfTestedMOsText, c);
        c.gridy = 1;
        c.gridx = 0;
        container.add(lblNoOfTestedAttributesLabel, c);
        c.gridx = 1;
        container.add(lblNoOfTestedAttributesText, c);
        c.gridy = 2;
        c.gridx = 0;
        container.add(lblNoOfFailedTestsLabel, c);
        c.gridx = 1;
        container.add(lblNoOfFailedTestsText, c);
        c.gridy = 3;
        c.gridx = 0;
        container.add(lblNoOfDuplicatesLabel, c);
        c.gridx = 1;
        container.add(lblNoOfDuplicatesText, c);

        c.gridy = 4;
        c.gridx = 0;
        container.add(btnStartTest, c);

        c.gridy = 5;
        c.gridx = 0;
        // BOTH is set only for row 5, so the two text areas stretch to fill their cells while the
        // labels and button keep their natural size.
        c.fill = GridBagConstraints.BOTH;
        container.add(txtAreaTestSummary, c);

        c.gridx = 1;
        c.fill = GridBagConstraints.BOTH;
        container.add(resultsScrollPane, c);

        scrollPane = new JScrollPane(panel);

        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        // One click on the scroll arrow moves 30 pixels instead of the default step.
        scrollPane.getVerticalScrollBar().setUnitIncrement(30);

        panel.add(container);
        this.getContentPane().add(scrollPane);

        addAppFocus(container, true);

        op = new testAppOperation();

        // The listener moves the button text from start to abort when the test is queued, and from
        // abort to aborting, disabled, when the test is cancelled. tearDown later restores the
        // start text and re-enables the button. While the button shows the aborting text, neither
        // branch matches, so clicks do nothing.
        btnStartTest.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // The text is read from the event source, which is the same button as
                // btnStartTest.
                if(((JButton)e.getSource()).getText().equals(BTN_TXT_START_TEST)) {
                    btnStartTest.setText(BTN_TXT_ABORT);
                    try {
                        appContext.addOp(op);
                    } catch (Exception e1) {
                        log.error("Operation failed", e1);
                    }
                } else if (((JButton)e.getSource()).getText().equals(BTN_TXT_ABORT)) {
                    // Disabling the button prevents a second abort until tearDown re-enables it.
                    // cancel sets the flag that the traversal methods check at each MO.
                    btnStartTest.setText(BTN_TXT_ABORTING);
                    btnStartTest.setEnabled(false);
                    op.cancel();
                    op.cleanUp();
                }
            }
        });
    }

    /**
     * The background operation that the start button queues. A cancelled run returns normally from
     * testMBeans, so tearDown still writes the reports for what was visited up to that point.
     */
    private class testAppOperation extends AppOperation {

        /**
         * If the run fails, tearDown still writes the partial reports and resets the button. The
         * summary that tearDown wrote is then replaced with an abort notice.
         */
        public Object execute() {
            try{
                testMBeans();
            } catch (Exception e) {
                log.error("Main test loop failed", e);
                try {
                    tearDown();
                    txtAreaTestSummary.setText(
                            "Test was aborted due to an exception. See log for more details");
                } catch (Exception e1) {
                    log.error("Test teardown failed", e1);
                }
            }
            return null;
        }

    }

    /**
     * Returns null and setParams ignores its argument, so this window adds nothing to a saved
     * environment.
     */
    public Env getParams(Env env) {

        return null;
    }

    public void setParams(Env env) {

    }

    /**
     * Sets up the test
     * @throws Exception
     */
    protected void setUp() throws Exception {

        // Must run before any traversal: the result sets are created here, and traverseAttributes
        // and registerError write into them. The shared static counters and all labels are reset
        // so that a new run starts from zero.
        startTime = System.currentTimeMillis();

        allElements = new TreeSet<Attribute>();

        noEntryFound = new TreeSet<Attribute>();
        noConstraint = new TreeSet<Attribute>();
        noConstraintId = new TreeSet<Attribute>();
        invalidValue = new TreeSet<Attribute>();
        remoteException = new TreeSet<Attribute>();
        duplicates = new TreeSet<Attribute>();

        moCounter = 0;
        attributeCounter = 0;
        errorCounter = 0;
        duplicatesCounter = 0;

        setCursor(Frame.WAIT_CURSOR);
        txtAreaTestSummary.setText("");
        txtAreaTestResults.setText("Errors found:\n");

        lblNoOfTestedMOsText.setText("");
        lblNoOfTestedAttributesText.setText("");
        lblNoOfFailedTestsText.setText("");
        lblNoOfDuplicatesText.setText("");

        // The status bar calls are posted with invokeLater, so they run later on the Swing event
        // thread and not in the caller's order.
        SwingUtilities.invokeLater(new Runnable(){ public void run(){
            setStatusProgress(-2);
            setStatusText("Testing...", 1);
        }});
    }

    /**
     * Tears down the test
     * @throws Exception
     */
    protected void tearDown() throws Exception {

        // The reports are written first, while the sets still hold this run's entries; they are
        // set to null further down.
        handleFileoutput();

        StringBuffer output = new StringBuffer();

        // Sums the sizes of the five error sets, leaving out allElements and duplicates. The sets
        // drop equal entries, so this total can be lower than errorCounter, which counts every
        // registerError call.
        int errorSize = noEntryFound.size() +
                        noConstraint.size() +
                        noConstraintId.size() +
                        invalidValue.size() +
                        remoteException.size();

        output.append("Number of failed tests:    " + errorSize + "\n");

        endTime = System.currentTimeMillis();

        // Whole minutes, then the remaining whole seconds. For example, 125300 ms gives m =
        // 125300/1000/60 = 2 and s = (125300 - 120000)/1000 = 5, so the summary says "2 min 5
        // secs".
        long m = (endTime - startTime) / 1000 / 60;
        long s = ((endTime - startTime) - (m * 1000 * 60)) / 1000;

        output.append("\nFinished!!\n\nThe process took " + m + " min " + s +
                " secs" + "\n");

        txtAreaTestSummary.setEditable(false);
        txtAreaTestSummary.setText(output.toString());

        // After this, traversal or registerError would find null sets, so setUp must run again
        // before the next traversal.
        allElements = null;

        noEntryFound = null;
        noConstraint  = null;
        noConstraintId = null;
        invalidValue = null;
        remoteException = null;
        duplicates = null;

        // The button, cursor and status reset happen on the event thread. This is what returns the
        // button from the aborting state to the start state.
        SwingUtilities.invokeLater(new Runnable(){ public void run(){
            btnStartTest.setText(BTN_TXT_START_TEST);
            btnStartTest.setEnabled(true);
            setCursor(Frame.DEFAULT_CURSOR);
            setStatusProgress(0);
            setStatusText("Done!", 2);
        }});
    }

    private void handleFileoutput() throws IOException {
        // mkdirs also creates any missing parent directories.
        File dir = new File(DIR_TO_STORE_RESULTS);
        if(!dir.exists()) {
            // mkdirs also creates any missing parent directories of the path.
            dir.mkdirs();
        }

        // Removing old files
        String[] list = dir.list();
        // Every entry in the directory is removed before writing, so the directory only holds the
        // latest run's reports. A subdirectory that still has content is not removed, because
        // File.delete only deletes empty directories.
        for(int i = 0; i < list.length; i++) {
            File file  = new File(DIR_TO_STORE_RESULTS, list[i]);
            file.delete();
        }

        // A report is written only for a non-empty set. Since the directory was just cleared, a
        // missing file means that category had no entries. Names follow the pattern directory +
        // equipment type + "." + category + ".txt"; with type T the tested list is
        // T.testedAttributes.txt.
        if(allElements.size() != 0) {
            printReport(DIR_TO_STORE_RESULTS + getEquipmentType() +
                    ".testedAttributes.txt", allElements);
        }

        if(noEntryFound.size() != 0) {
            printReport(DIR_TO_STORE_RESULTS + getEquipmentType() +
                    ".noEntryFound.txt", noEntryFound);
        }
        if(noConstraint.size() != 0) {
            printReport(DIR_TO_STORE_RESULTS + getEquipmentType() +
                    ".noConstraint.txt", noConstraint);
        }
        if(noConstraintId.size() != 0) {
            printReport(DIR_TO_STORE_RESULTS + getEquipmentType() +
                    ".noConstraintId.txt", noConstraintId);
        }
        if(invalidValue.size() != 0) {
            printReport(DIR_TO_STORE_RESULTS + getEquipmentType() +
                    ".invalidValue.txt", invalidValue);
        }
        if(remoteException.size() != 0) {
            printReport(DIR_TO_STORE_RESULTS + getEquipmentType() +
                    ".remoteException.txt", remoteException);
        }
        if(duplicates.size() != 0) {
            printReport(DIR_TO_STORE_RESULTS + getEquipmentType() +
                    ".duplicates.txt", duplicates);
        }
    }

    /**
     * Main test loop
     * @throws Exception
     */
    public void testMBeans() throws Exception {

        // setUp, root test, traversal and tearDown must run in this order; traverseTree expects
        // the root to have been counted already.
        setUp();

        // Get the root of the equipment to be tested and check that its not null

        eqRoot = (MOID)Env.getInstance().getObject("EQUIPMENT.MOID");

        try {
            // A failed assertion throws an AssertionFailedError, which is caught and only logged
            // here, so the run goes on.
            TestCase.assertNotNull("eqRoot is null", eqRoot);
        } catch (Throwable t) {
            log.error("Assert statement failed", t);
        }

        // The root is counted here because traverseTree counts only the MOs its queries return,
        // not the MO it starts from.
        testMO(eqRoot);
        traverseTree(eqRoot);
        tearDown();
    }

    /**
     * Traverses the MO tree and tests the MOs and the attributes
     * @param eqRoot
     * @throws OperationException
     * @throws MBeanException
     * @throws RelationNotFoundException
     * @throws ClassNotFoundException
     */
    protected void traverseTree(MOID eqRoot)
    throws OperationException, MBeanException, RelationNotFoundException, ClassNotFoundException {

        // Checked at every recursion level, so an abort takes effect at the next MO visited and
        // the remaining levels unwind without further queries.
        if (op.isCancelled()) return;

        // Queries the MOs linked to the given MO through AXXRelation, with the given MO in the
        // parent role and an AnyElement as the last path element. The parameter is the MO
        // currently being visited and is the root only on the first call.
        QueryPathElement[] paths = new QueryPathElement[]{
                new QueryPathElement(
                        "AXXRelation",
                        "parent", "child", eqRoot, null),
                        new AnyElement()};
        MOIDList moids = getManagementServer().queryMBeans(new QueryPath(paths));

        Iterator<MOID> it = moids.iterator();

        MOID moid;

        while(it.hasNext()) {
            moid = it.next();

            try{
                TestCase.assertNotNull("MO " + moid + " is null", moid);
            } catch (Throwable t) {
                log.error("TestAssert.assertNotNull failed", t);
            }

            // Depth first: each MO returned by the query is counted, and its whole subtree is
            // walked, before the next one is taken.
            testMO(moid);

            traverseTree(moid);
        }

        // Attributes of the current MO are handled after all of its descendants, so attribute
        // checks run bottom-up through the tree.
        traverseAttributes(eqRoot);
    }

    /**
     * Traverses the attributes within a MO
     * @param eqRoot
     * @throws OperationException
     * @throws MBeanException
     * @throws ClassNotFoundException
     */
    protected void traverseAttributes(MOID eqRoot)
    throws OperationException, MBeanException, ClassNotFoundException {

        // Another cancellation point, reached for every MO, including those visited through
        // references and table rows.
        if (op.isCancelled()) return;

        String[] atts = getAttributeList(eqRoot);

        AttributeList attributes = new AttributeList();

        // Environment and remote failures of the bulk read are swallowed here and leave the list
        // empty, which sends the code into the per-attribute fallback below.
        try{
            attributes = getManagementServer().getAttributes(eqRoot, atts);
        } catch (EnvironmentException e) {
        } catch (RemoteException e) {}

        // If no attributes were returned, fetch them one by one so that every
        // attribute without a MIB entry is registered.

        if(attributes.size() == 0) {

            // Each name is read separately. A name that raises EnvironmentException is recorded as
            // having no entry, and the loop goes on with the next name. An MO with no attributes
            // has a zero-length array, so nothing happens.
            for(int i = 0; i < atts.length; i++) {
                try {
                    attributes.add(new Attribute(atts[i],
                            getManagementServer().getAttribute(eqRoot, atts[i])));
                } catch (EnvironmentException e) {
                    registerError(noEntryFound, eqRoot.toString(), atts[i],
                            NO_ENTRY_FOUND);
                }
            }   
        }

        Iterator<Attribute> iter = attributes.iterator();
        Attribute attribute;

        while(iter.hasNext()) {
            attribute = iter.next();

            // The exact class name selects the branch, so a subclass of AttRef or TableRef would
            // be treated as a plain value. A null value gives an empty name and takes the last
            // branch.
            String value = attribute.getValue() == null ? "" : attribute.getValue().getClass().getName();
            // Reference values are followed before the attribute itself is tested, and they skip
            // the duplicate check, so a reference attribute is counted every time it is met.
            if(value.equals("no.dravivio.mgt.AttRef")) {
                AttRef attRef = (AttRef)attribute.getValue();
                try{
                    TestCase.assertNotNull("AttRef " + attRef + " is null",
                            attRef);
                } catch (Throwable t) {
                    log.error("TestAssert.assertNotNull failed", t);
                }
                handleAttRef(attRef);
                testAttribute(attribute, eqRoot);

            } else if(value.equals("no.dravivio.mgt.TableRef")) {
                // Same pattern as AttRef: the rows of the referenced table are walked before the
                // reference attribute itself is tested.
                TableRef tableRef = (TableRef)attribute.getValue();
                try{
                    TestCase.assertNotNull("TableRef " + tableRef + " is null",
                            tableRef);
                } catch (Throwable t) {
                    log.error("TestAssert.assertNotNull failed", t);
                }

                handleTableRef(tableRef);
                testAttribute(attribute, eqRoot);

            } else {

                // Check for duplicates
                Attribute attributeAndMoid = new Attribute(eqRoot.toString(), attribute.getName());
                // The key pairs the MO's string form with the attribute name. A TreeSet decides
                // membership with Attribute's ordering, so a pair seen before, for example an MO
                // reached again through a reference, is recorded as a duplicate and not retested.
                if(allElements.contains(attributeAndMoid)) {
                    duplicatesCounter++;
                    lblNoOfDuplicatesText.setText("" + duplicatesCounter);
                    duplicates.add(attributeAndMoid);
                } else {
                    allElements.add(attributeAndMoid);
                    testAttribute(attribute, eqRoot);
                }
            }
        }
    }

    /**
     * Handles TableRefs
     * @param tableRef
     * @throws ClassNotFoundException
     * @throws OperationException
     * @throws MBeanException
     */
    private void handleTableRef(TableRef tableRef) throws ClassNotFoundException,
    OperationException, MBeanException {

        // Follows a table reference by walking the attributes of the MO behind each row. Rows are
        // not counted by testMO, and the MO returned by the reference itself only gives the table.
        MOID link = tableRef.getMoid();

        // The table reference may point to no MO
        if(link == null) {
            return;
        }

        // A proxy is created on every call, and its method calls go through the management server.
        AxxMBTableMBean table =
            (AxxMBTableMBean)MBeanProxy.createInstance(link, getManagementServer());
        AxxIterator rowIt = table.getRowIterator(null);

        try {
            while (rowIt.hasNext()) {
                // Rows are requested five at a time. Each element is cast to MoAttributeList,
                // whose MOID is then walked by traverseAttributes.
                Object[] rows = rowIt.next_n(5);
                for (int row = 0; row < rows.length; row++) {

                    MoAttributeList rowAtts = (MoAttributeList)rows[row];
                    link = rowAtts.getMOID();
                    traverseAttributes(link);
                }
            }
        } finally {
            // The iterator is closed even when a row traversal throws, so the table's iteration
            // ends on every path out of the loop.
            rowIt.close();
        }

    }

    /**
     * Handles AttRefs
     * @param attRef
     * @throws OperationException
     * @throws MBeanException
     * @throws ClassNotFoundException
     */
    private void handleAttRef(AttRef attRef)
    throws OperationException, MBeanException, ClassNotFoundException {

        // Only the attributes of the referenced MO are walked: its children are not queried and it
        // is not counted as a tested MO. A reference without an MO is skipped.
        MOID link = attRef.getMoid();

       if(link == null) {
           return;
       }

        traverseAttributes(link);
    }

    /**
     * Tests a MO
     * @param mo
     */
    public void testMO(MOID mo) {
        // The counter goes up before the null check, so a null MO is still counted; the assertion
        // failure is only logged.
        moCounter++;
        lblNoOfTestedMOsText.setText("" + moCounter);
        try{
            TestCase.assertNotNull("MO " + mo + " not found", mo);
        } catch (Throwable t) {
            log.error("TestAssert.assertNotNull failed", t);
        }
    }

    /**
     * Tests the attribute
     * @param eqRoot
     * @param att
     * @throws OperationException
     * @throws MBeanException
     */
    public void testAttribute(Attribute att, MOID eqRoot)
    throws OperationException, MBeanException {

        // Counted before any check, so every attribute that reaches this method, reference
        // attributes included, adds to the tested total whatever the outcome.
        attributeCounter++;
        lblNoOfTestedAttributesText.setText("" + attributeCounter);

        // The checks are chosen by the exact runtime class name. Reference values and the listed
        // plain wrapper types pass without a check, and unknown classes only log a warning.
        try {
            Object attValue = att.getValue();
            String className = attValue.getClass().getName();

            try{
                TestCase.assertNotNull("Value for attribute " + att + " is null",
                        attValue);
            } catch (Throwable t) {
                log.error("TestAssert.assertNotNull failed", t);
            }

            // AttRef and TableRef values are handled while traversing the attributes.
            if(className.equals("no.dravivio.mgt.TableRef") ||
                    className.equals("no.dravivio.mgt.AttRef")) {

                // Do nothing

            } else if(className.equals("no.dravivio.common.val.AxxEnum")) {
                testAxxEnum(att, eqRoot);

            } else if(className.equals("java.lang.String") ||
                    className.equals("java.lang.Integer") ||
                    className.equals("java.lang.Long") ||
                    className.equals("java.lang.Double")) {

                // Do nothing

            } else if(className.equals("no.dravivio.common.val.AxxInteger")) {
                testAxxInteger(att, eqRoot);

            } else if(className.equals("no.dravivio.mgt.MOID")) {
                testMOID(att);

            } else if(className.equals("java.lang.Boolean")) {
                testBoolean(att, eqRoot);

            } else if(className.equals("no.dravivio.im.common.IPAddress")) {
                testIPAddress(att, eqRoot);

            } else if(className.equals("no.dravivio.common.val.AxxStringEnum")) {
                testAxxStringEnum(att, eqRoot);

            } else if(className.equals("no.dravivio.im.common.PortListPattern")) {
                testPortListPattern(att, eqRoot);

            } else if(className.equals("no.dravivio.im.common.MacAddress")) {
                testMacAddress(att, eqRoot);

            } else if(className.equals("java.util.Date")) {
                testDate(att, eqRoot);

            } else if(className.equals("no.dravivio.im.common.ElapsedTime")) {
                testElapsedTime(att, eqRoot);

            } else if(className.equals("no.dravivio.im.common.PathTracePattern")) {
                testPathTracePattern(att, eqRoot);

            } else if(className.equals("no.dravivio.im.common.TimeElapsed15Min")) {
                testTimeElapsed15Min(att, eqRoot);

            } else if(className.equals("no.dravivio.im.common.TimeElapsed24Hours")) {
                testTimeElapsed24Hours(att, eqRoot);

            } else if(className.equals("no.dravivio.im.common.CBKLM")) { 
                testCBKLM(att, eqRoot);

            } else if(className.equals("no.dravivio.im.common.ByteArray")) {
                testByteArray(att, eqRoot);

            } else if(className.equals("no.dravivio.im.tech.es.L2CPRangeMacAddress")) {
                testL2CPRangeMacAddress(att, eqRoot);

            } else {
                log.warn(attValue.getClass().getName() + " class not supported by test. Attribute " + eqRoot + " - " + att.getName() + " not tested.");
            }

        } catch (EnvironmentException e) {
            // An EnvironmentException raised by a check is filed as a missing MIB entry and a
            // RemoteException under remote exceptions; any other exception is only logged. In all
            // three cases traversal continues with the next attribute.
            registerError(noEntryFound, eqRoot.toString(), att.getName(), NO_ENTRY_FOUND);

        } catch (RemoteException e) {
            registerError(remoteException, eqRoot.toString(), att.getName(), REMOTE_EXCEPTION);

        } catch (Exception e) {
            // Should not happen, let the test continue.
            log.error("Attribute test failed for " + eqRoot + ":" + att, e);
        }
    }

    private void testL2CPRangeMacAddress(Attribute att, MOID eqRoot) {
        return;
        
    }

    private void testByteArray(Attribute att, MOID eqRoot) {
        return;
    }

    private void testCBKLM(Attribute att, MOID eqRoot) {
        return;
    }

    private void testTimeElapsed24Hours(Attribute att, MOID eqRoot) {
        return;
    }

    private void testTimeElapsed15Min(Attribute att, MOID eqRoot) {
        return;
    }

    private void testPathTracePattern(Attribute att, MOID eqRoot) {
        return;
    }

    private void testElapsedTime(Attribute att, MOID eqRoot) {
        return;
    }

    private void testDate(Attribute att, MOID eqRoot) {
        return;
    }

    private void testMacAddress(Attribute att, MOID eqRoot) {
        return;
    }

    private void testPortListPattern(Attribute att, MOID eqRoot) {
        return;
    }

    /**
     * Each failing attribute lands in exactly one category. With neither an id nor a constraint it
     * is filed under noConstraint; with an id but no constraint, under noConstraintId; otherwise
     * its string must match an entry of the value set. For example, "up" against {"up","down"}
     * registers nothing, while "test" against the same set is filed as out of range.
     */
    private void testAxxStringEnum(Attribute att, MOID eqRoot) {

        AxxStringEnum attValue = (AxxStringEnum)att.getValue();
        AxxStringEnumConstraint constraint = (AxxStringEnumConstraint)attValue.getConstraint();
        String enumValue = (String)attValue.getValue();
        String constraintId = attValue.getConstraintId();

        // Neither a constraint id nor a constraint is set
        if(constraintId == null && constraint == null) {
            registerError(noConstraint, eqRoot.toString(), att.getName(), NO_CONSTRAINT);
            return;
        }

        // A constraint id without a constraint is recorded under noConstraintId. Otherwise the
        // value must equal one of the strings in the constraint's value set.
        if(constraint == null) {
            registerError(noConstraintId, eqRoot.toString(), att.getName(), NO_CONSTRAINT_ID);

        } else if (constraint != null) {

            AxxStringEnum[] valueset = constraint.getAxxValueSet();

            boolean correctValue = false;
            // String equality, case sensitive, stopping at the first match. A null enumValue never
            // matches, so it ends up as out of range.
            for (int i = 0; i < valueset.length; i++) {
                if(((String)valueset[i].getValue()).equals(enumValue)) {
                    correctValue = true;
                    break;
                }
            }

            if(!correctValue) {
                registerError(invalidValue, eqRoot.toString(), att.getName(), INVALID_VALUE);
            }
            return;
        }
    }

    /**
     * Adds an entry in a list of errors
     * @param results
     * @param moid
     * @param attName
     * @param error
     */
    private void registerError(SortedSet<Attribute> results, String moid,
            String attName, String error) {

        // errorCounter counts every call. The set adds a (moid, attName) pair only if an equal
        // pair is not already present, so the set's size can end up smaller than the counter. Each
        // call appends one line to the results area, such as "Constraint missing - <moid> -
        // <attName>".
        errorCounter++;
        results.add(new Attribute(moid, attName));
        txtAreaTestResults.append(error + " - " + moid + " - " + attName + "\n");
        lblNoOfFailedTestsText.setText("" + errorCounter);
    }

    private void testIPAddress(Attribute att, MOID eqRoot) {
        return;
    }

    private void testBoolean(Attribute att, MOID eqRoot) {
        return;
    }

    private void testMOID(Attribute att) {
        return;
    }

    private void testAxxInteger(Attribute att, MOID eqRoot) {
        return;
    }

    /**
     * Names come from the MBean info in the order it reports them. An MO with no attributes gives
     * a zero-length array, which makes the fallback loop in traverseAttributes do nothing.
     */
    private String[] getAttributeList(MOID link)
    throws InstanceNotFoundException, IntrospectionException, ReflectionException {
        MBeanAttributeInfo[] attributes = getManagementServer().getMBeanInfo(link).getAttributes();
        String[] atts = new String[attributes.length];

        for (int j = 0; j < attributes.length; j++) {
            atts[j] = attributes[j].getName();
        }

        return atts;
    }

    /**
     * Tests that the AxxEnum attribute has a valid value. If this is not the
     * case, it is put into a set for later output processing
     * @param att
     * @param eqRoot
     */
    private void testAxxEnum(Attribute att, MOID eqRoot) {

        // Same three-way classification as testAxxStringEnum, but the value and the value-set
        // entries are compared as ints.
        AxxEnum attValue = (AxxEnum)att.getValue();
        AxxEnumConstraint constraint = (AxxEnumConstraint)attValue.getConstraint();
        String constraintId = attValue.getConstraintId();

        // Neither a constraint id nor a constraint is set
        if(constraintId == null && constraint == null) {
            registerError(noConstraint, eqRoot.toString(), att.getName(), NO_CONSTRAINT);
            return;
        }

        // A constraint id without a constraint is recorded under noConstraintId. Otherwise the
        // integer value is compared with each entry of the value set.
        if(constraint == null) {
            registerError(noConstraintId, eqRoot.toString(), att.getName(), NO_CONSTRAINT_ID);

        } else if (constraint != null) {

            AxxEnum[] valueset = constraint.getAxxValueSet();
            // Unboxed to int. If the value is not an Integer, the resulting exception is caught by
            // testAttribute's general handler and only logged.
            int enumValue = (Integer)attValue.getValue();

            boolean correctValue = false;
            for (int i = 0; i < valueset.length; i++) {
                // Stops at the first equal entry. For example, value 3 against {1, 2, 5} finds no
                // match after three comparisons and is registered as out of range.
                if(((Integer)valueset[i].getValue()).intValue() == enumValue) {
                    correctValue = true;
                    break;
                }
            }

            if(!correctValue) {
                // This adds the attribute to invalidValue through registerError, so the
                // failed-test label and the results area are updated here.
                registerError(invalidValue, eqRoot.toString(), att.getName(), INVALID_VALUE);
            }
            return;
        }
    }

    /**
     * Tests that the value is in the value set of the constraint.
     * @param constraint
     * @param enumValue
     * @return true if the value is found in the value set
     */
    private boolean testConstraint(AxxValueConstraint constraint, int enumValue) {

        // Picks the value set from the exact class of the constraint and returns true at the first
        // entry whose Integer value equals enumValue. For example, a set {1, 2, 5} with value 5
        // returns true on the third entry.
        Object[] os = null;

        if(constraint.getClass().getName().equals("no.dravivio.common.val.AxxEnumConstraint")) {
            os = ((AxxEnumConstraint)constraint).getAxxValueSet();
        } else if(constraint.getClass().getName().equals("no.dravivio.common.val.AxxStringEnumConstraint")) {
            os = ((AxxStringEnumConstraint)constraint).getAxxValueSet();
        }

        boolean correctValue = false;
        for(int i = 0; i < os.length; i++) {
            if(((Integer)((AxxValue)os[i]).getValue()).intValue() == enumValue) {
                correctValue = true;
                break;
            }
        }
        return correctValue;
    }

    /**
     * Prints the report for a certain category into a txt file
     * @param fileName
     * @param testReport
     * @throws IOException
     */
    @SuppressWarnings("unchecked")
    protected void printReport(String fileName, SortedSet<Attribute> testReport)
    throws IOException {
        // FileWriter replaces any existing file of that name and uses the platform's default
        // charset.
        PrintWriter pw = new PrintWriter(new FileWriter(fileName));

        Iterator<Attribute> iter = testReport.iterator();
        // Lines are written in the set's sorted order, one Attribute per line in its toString
        // form, followed by a single empty line at the end.
        for(Attribute att = null; iter.hasNext(); ) {
            att = iter.next();
            pw.println(att);
        }

        // close flushes the buffered text; without it the report could end up incomplete on disk.
        pw.println();
        pw.close();
    }

    /**
     * Gets the handle to the ManagementServer (remote)
     * @return ManagementServer
     */
    private ManagementServer getManagementServer() {

        // The server is looked up again on every call and never cached, so every server request in
        // this class starts with a locator lookup.
        ServiceLocator locator = ServiceLocator.getInstance();

        return (ManagementServer) locator.lookup("ManagementServer", true);
    }

    /**
     * Gets the equipment type of the NE tested
     * @return the equipment type
     */
    private String getEquipmentType() {
        // Needs eqRoot to be set. handleFileoutput calls this once for each report it writes, so
        // each file costs one server request.
        return getManagementServer().getEquipmentType(eqRoot.getResourceId());
    }
}
