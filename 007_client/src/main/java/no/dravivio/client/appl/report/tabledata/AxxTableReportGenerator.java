/*
 * Turns an AxxTable into a JasperReports print whose layout is built entirely in code.
 * getPrintObject stores the table and parameters in static fields and makes sure a title exists.
 * It then calls getJasperDesign, which sizes the page from the orientation and the total column
 * width, lays out one detail field and one header per column that fits, and adds title and footer
 * bands. The design is then verified, compiled and filled from an AxxTableModelDataSource over the
 * table's model. viewTableAsReport shows the result in a viewer window. Because page size and the
 * current table live in static fields, each call overwrites the previous call's values.
 */
package no.dravivio.client.appl.report.tabledata;

import java.awt.Color;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.table.TableColumnModel;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRReport;
import net.sf.jasperreports.engine.JRTextField;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignLine;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignRectangle;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.view.JasperViewer;

import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.common.Logger;
import no.dravivio.common.util.ClassUtil;

public class AxxTableReportGenerator {

    public static final String REPORTTITLE = "ReportTitle";
    public static final String ORIENTATION = "Orientation";
    private static final byte landscape = JRReport.ORIENTATION_LANDSCAPE;
    private static final byte portrait = 1;
    /**
     * Callers put LANDSCAPE or PORTRAIT into the parameter map under ORIENTATION; getJasperDesign
     * compares the entry with LANDSCAPE and casts it to Byte.
     */
    public static final Byte LANDSCAPE = new Byte(landscape);
    public static final Byte PORTRAIT = new Byte(portrait);

    /**
     * Shared state: getPrintObject sets table and map and getJasperDesign reads them, so
     * getJasperDesign must only run from getPrintObject after both are set.
     */
    private static AxxTable table;
    private static Map map;
    private static int columnSpacing = 3;
    /**
     * Page size and margins are in JasperReports layout units and are reassigned by every
     * getJasperDesign call; these initial values are only the starting point.
     */
    private static int pageWidth = 595;
    private static int pageHeight = 842;
    private static int mainColumnWidth = 515; // pageWidth-LeftMargin-RightMargin
    private static int horizontalMargin = 40;
    private static int verticalMargin = 50;
    /**
     * Static flag, so expandClasspath runs before the first compile and is skipped on every later
     * call.
     */
    private static boolean classpathSet = false;

    /**
     * Passing false to viewReport means closing the viewer window does not exit the JVM. Failures
     * are logged, not thrown.
     */
    public static void viewTableAsReport(AxxTable data, Map parameters) {
        // Creation of the report - in the JasperReports framework called print object
        try {
            JasperViewer.viewReport(getPrintObject(data, parameters), false);
        } catch (Throwable t) {
            Logger.getLogger().error("Could not view table data report ", t);
        }
    }

    /**
     * Runs design, verification, compilation and fill in that order. Any Throwable is logged and
     * null is returned, so callers must expect null. Rows reach the report by model row index from
     * table.getModel().
     */
    public static JasperPrint getPrintObject(AxxTable data, Map parameters) {
        table = data;
        map = parameters;

        if (!classpathSet) {
            ClassUtil.expandClasspath();
            classpathSet = true;
        }

        // Without a title a default one is added to a copy of the parameters, so an orientation
        // passed alongside it is still used.
        if (map == null || !map.containsKey(REPORTTITLE)) {
            // A null map becomes a fresh map holding only the default title, so the report falls
            // back to portrait.
            map = map == null ? new HashMap() : new HashMap(map);
            map.put(REPORTTITLE, "InMemoryTableReportTest");
        }

        try {
            // getJasperDesign reads the static table and map assigned above, so those assignments
            // must come first.
            JasperDesign jasperDesign = getJasperDesign();
            //Verify the design
            Collection verifier = JasperCompileManager.verifyDesign(jasperDesign);
            verifier.toArray();
            //Compile to a Jasper Design (xml) to a JasperReport (binary)
            JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);
            //Fill the print object with the report and parameters and datamodel
            return JasperFillManager.fillReport(jasperReport, map, new AxxTableModelDataSource(table.getModel()));
        } catch (Throwable t) {
            // Every failure ends here, including a ClassCastException from a non-Byte orientation
            // value, and yields null.
            Logger.getLogger().error("Could not create table data report ", t);
            return null;
        }
    }

    /**
     * Builds the whole layout in code: page setup, three fonts, a title parameter, then detail,
     * page header, title and footer bands. Every band draws within rectangleWidth, the page width
     * minus both margins.
     */
    private static JasperDesign getJasperDesign() throws JRException {
        // Any Byte equal to LANDSCAPE selects landscape. Every call resets size and margins, which
        // undoes any widening from an earlier call.
        if (LANDSCAPE.equals(map.get(ORIENTATION))) {
            pageWidth = 842;
            pageHeight = 595;
            horizontalMargin = 40;
            verticalMargin = 40;
        } else {
            pageWidth = 595;
            pageHeight = 842;
            horizontalMargin = 40;
            verticalMargin = 50;
        }
        //Create design object to build the report into
        JasperDesign jasperDesign = new JasperDesign();

        //Configure the design object
        //General:
        jasperDesign.setName(REPORTTITLE);
        //Page specific
        TableColumnModel model = table.getColumnModel();
        int totalWidth = model.getTotalColumnWidth();
        // Integer division makes the ratio at least 1 and grows the page by whole page widths.
        // Portrait example: a total of 500 gives 500/595 + 1 = 1, so nothing changes; 700 gives 1
        // + 1 = 2, so pageWidth becomes 1190. A total of exactly 595 also gives 2.
        int widthRatio = totalWidth / pageWidth + 1;
        if (widthRatio > 1) // Need to expand page width
        {
            pageWidth = widthRatio * pageWidth;
        }
        jasperDesign.setPageWidth(pageWidth);
        jasperDesign.setPageHeight(pageHeight);
        // A missing entry falls back to the portrait byte; a non-Byte entry makes this cast throw.
        Byte orientation = (Byte) map.get(ORIENTATION);
        jasperDesign.setOrientation(orientation != null ? orientation.byteValue() : portrait);
        jasperDesign.setColumnWidth(mainColumnWidth);
        jasperDesign.setColumnSpacing(5);
        jasperDesign.setColumnWidth(50);
        jasperDesign.setLeftMargin(horizontalMargin);
        jasperDesign.setRightMargin(horizontalMargin);
        jasperDesign.setTopMargin(verticalMargin);
        jasperDesign.setBottomMargin(verticalMargin);
        //Report fonts - normal
        JRDesignReportFont normalFont = new JRDesignReportFont();
        normalFont.setName("Arial_Normal");
        normalFont.setDefault(true);
        normalFont.setFontName("Arial");
        normalFont.setSize(10);
        // PDF export maps each font to a standard Helvetica face with Cp1252 encoding and does not
        // embed it.
        normalFont.setPdfFontName("Helvetica");
        normalFont.setPdfEncoding("Cp1252");
        normalFont.setPdfEmbedded(false);
        jasperDesign.addFont(normalFont);
        //Report fonts - bold
        JRDesignReportFont boldFont = new JRDesignReportFont();
        boldFont.setName("Arial_Bold");
        boldFont.setDefault(false);
        boldFont.setFontName("Arial");
        boldFont.setSize(10);
        boldFont.setBold(true);
        // The bold font is also underlined; column headers and all footer text use it.
        boldFont.setUnderline(true);
        boldFont.setPdfFontName("Helvetica-Bold");
        boldFont.setPdfEncoding("Cp1252");
        boldFont.setPdfEmbedded(false);
        jasperDesign.addFont(boldFont);
        //Report fonts - largeBold
        JRDesignReportFont titleFont = new JRDesignReportFont();
        titleFont.setName("Arial_Large_Bold");
        titleFont.setDefault(false);
        titleFont.setFontName("Arial");
        titleFont.setSize(16);
        titleFont.setBold(true);
        titleFont.setPdfFontName("Helvetica-Bold");
        titleFont.setPdfEncoding("Cp1252");
        titleFont.setPdfEmbedded(false);
        jasperDesign.addFont(titleFont);
        //Parameter(s)
        JRDesignParameter parameter = new JRDesignParameter();
        String ReportTitleParamName =
            REPORTTITLE; // The report title (from map), name of parameter is name of variable
        // The fill map must supply this parameter as a String; getPrintObject guarantees that an
        // entry exists.
        parameter.setName(ReportTitleParamName);
        parameter.setValueClass(java.lang.String.class);
        parameter.setDescription("The report title");
        jasperDesign.addParameter(parameter);

        //----------------
        //A detail band
        //----------------
        JRDesignBand band = new JRDesignBand();
        // Drawing width inside the margins, taken from the possibly widened pageWidth. Portrait
        // example: 595 - 2 * 40 = 515.
        int rectangleWidth = pageWidth - 2 * horizontalMargin;
        band.setHeight(16);

        JRDesignRectangle rectangle = new JRDesignRectangle();
        rectangle.setStretchType(JRDesignRectangle.STRETCH_TYPE_NO_STRETCH);
        int columnWidth = 0;

        // Columns are taken in view order, as they appear in the table.
        int nrOfColumns = model.getColumnCount();
        // Fields start at x = 3, and each column is followed by a gap of 3. Example:
        // two columns 100 wide are placed at 3 and 106, and a third would start at 209.
        int incrementingX = 3;
        int incrementingColumnSpacing = 0;
        for (int i = 0; i < nrOfColumns; i++) {
            columnWidth = calculateWidth(model.getColumn(i).getWidth());
            // The test is strict. A column that would end at or past the drawing width is dropped
            // together with every column after it, because setting i to nrOfColumns ends the loop.
            // Example: with a width of 515, x at 412 and a 103-wide column, 515 is not below 515,
            // so layout stops.
            if (incrementingX + columnWidth < rectangleWidth) {
                int modelNumber = table.getColumnModel().getColumn(i).getModelIndex();
                String columnFieldName = AxxTableModelDataSource.COLUMN + modelNumber; // Get index from model if user changed order

                JRDesignField field = new JRDesignField();
                // The COLUMN_ prefix makes AxxTableModelDataSource return the cell as trimmed
                // display text, which matches the String value class.
                field.setName(columnFieldName);
                field.setValueClass(java.lang.String.class);
                jasperDesign.addField(field);
                //Add text field
                JRDesignTextField textField = new JRDesignTextField();
                textField.setStretchType(JRDesignTextField.STRETCH_TYPE_NO_STRETCH);
                textField.setX(incrementingX);
                textField.setY(0);
                textField.setWidth(columnWidth);
                incrementingColumnSpacing = columnSpacing;
                incrementingX = incrementingX + columnWidth + incrementingColumnSpacing;
                textField.setHeight(12);
                textField.setForecolor(new Color(0, 0, 0));
                textField.setBackcolor(new Color(255, 255, 255));
                textField.setMode(JRDesignTextField.MODE_OPAQUE);
                textField.setTextAlignment(JRDesignTextField.HORIZONTAL_ALIGN_LEFT);
                textField.setFont(normalFont);
                //Detail-field name given in expression
                JRDesignExpression expression = new JRDesignExpression();
                expression.setValueClass(String.class);
                // $F{...} reads this field from the current row at fill time.
                expression.setText("$F{" + columnFieldName + "}");
                textField.setExpression(expression);
                band.addElement(textField);
            } else {
                i = nrOfColumns;
            }
        }
        jasperDesign.setDetail(band);

        //--------------------
        //A pageheader band
        //--------------------
        band = new JRDesignBand();
        band.setHeight(20);
        rectangle = new JRDesignRectangle();
        rectangle.setX(0);
        rectangle.setY(5);
        rectangle.setWidth(rectangleWidth);
        rectangle.setHeight(15);
        rectangle.setForecolor(new Color(0, 0, 0));
        rectangle.setBackcolor(new Color(217, 217, 217));
        band.addElement(rectangle);
        //Add text field for pageheader - column header text
        incrementingX = 3;
        incrementingColumnSpacing = 0;
        // Repeats the detail loop's width test and spacing, so each header sits exactly above its
        // data field and the same columns are dropped.
        for (int i = 0; i < nrOfColumns; i++) {
            columnWidth = calculateWidth(model.getColumn(i).getWidth());
            if (incrementingX + columnWidth < rectangleWidth) {
                JRDesignStaticText staticText = new JRDesignStaticText();
                staticText.setX(incrementingX);
                staticText.setY(5);
                incrementingColumnSpacing = columnSpacing;
                incrementingX = incrementingX + columnWidth + incrementingColumnSpacing;
                staticText.setWidth(columnWidth);
                staticText.setHeight(15);
                staticText.setForecolor(new Color(0, 0, 0));
                staticText.setMode(JRDesignTextField.MODE_OPAQUE);
                staticText.setTextAlignment(JRDesignTextField.HORIZONTAL_ALIGN_LEFT);
                staticText.setFont(boldFont);
                // The header text uses the view index i, which matches the view-ordered width read
                // from the column model.
                staticText.setText(table.getColumnName(i));
                band.addElement(staticText);
            } else {
                i = nrOfColumns;
            }
        }
        jasperDesign.setPageHeader(band);
        //-----------------
        //A title band
        //-----------------
        band = new JRDesignBand();
        // Title band: the title text centred across the drawing width, with a rule drawn beneath
        // it at y 30.
        band.setHeight(40);
        JRDesignLine line = new JRDesignLine();
        line.setX(0);
        line.setY(30);
        line.setWidth(rectangleWidth);
        line.setHeight(0);
        band.addElement(line);

        //Add text field for title
        JRDesignTextField textField = new JRDesignTextField();
        textField.setX(0);
        textField.setY(4);
        textField.setWidth(rectangleWidth);
        textField.setHeight(20);
        textField.setForecolor(new Color(0, 0, 0));
        textField.setBackcolor(new Color(255, 255, 255));
        textField.setMode(JRDesignTextField.MODE_TRANSPARENT);
        textField.setTextAlignment(JRDesignTextField.HORIZONTAL_ALIGN_CENTER);
        textField.setFont(titleFont);
        //Text is given by the parameter defined above
        JRDesignExpression expression = new JRDesignExpression();
        expression.setValueClass(String.class);
        // $P{ReportTitle} is filled from the map entry that getPrintObject made sure exists.
        expression.setText("$P{" + ReportTitleParamName + "}");
        textField.setExpression(expression);
        band.addElement(textField);
        jasperDesign.setTitle(band);
        //-----------------
        //A pagefooter band for all pages except the last, then a last page footer band
        //-----------------
        int PAGEFOOTER = 0;
        int LASTPAGEFOOTER = 1;
        int bandHeight = 40;
        int lineY = 10;
        int textFieldY = 20;
        // Portrait example: a width of 515 gives round(257.5 - 57.5) = 200, so the two 80-wide
        // page fields span 200 to 360.
        int textFieldX = Math.round(rectangleWidth / 2f - 57.5f);
        for (int i = 0; i < 2; i++) {
            if (i == LASTPAGEFOOTER) {
                bandHeight = 60;
                lineY = 30;
                textFieldY = 40;
            }
            band = new JRDesignBand();
            band.setHeight(bandHeight);
            line = new JRDesignLine();
            line.setX(0);
            line.setY(lineY);
            line.setWidth(rectangleWidth);
            line.setHeight(0);
            band.addElement(line);
            //Add text field for current page number
            textField = new JRDesignTextField();
            textField.setX(textFieldX);
            textField.setY(textFieldY);
            textField.setWidth(80);
            textField.setHeight(15);
            textField.setForecolor(new Color(0, 0, 0));
            textField.setBackcolor(new Color(255, 255, 255));
            textField.setMode(JRDesignTextField.MODE_TRANSPARENT);
            textField.setTextAlignment(JRDesignTextField.HORIZONTAL_ALIGN_RIGHT);
            textField.setFont(boldFont);
            expression = new JRDesignExpression();
            expression.setValueClass(String.class);
            // Evaluated NOW, so each page shows its own number, as in "Page 3 of".
            expression.setText("\"Page \" + String.valueOf($V{PAGE_NUMBER}) +  \" of\"");
            textField.setExpression(expression);
            textField.setEvaluationTime(net.sf.jasperreports.engine.JRExpression.EVALUATION_TIME_NOW);
            band.addElement(textField);

            //Add text field for total page count
            textField = new JRDesignTextField();
            textField.setX(textFieldX + 80);
            textField.setY(textFieldY);
            textField.setWidth(80);
            textField.setHeight(15);
            textField.setForecolor(new Color(0, 0, 0));
            textField.setBackcolor(new Color(255, 255, 255));
            textField.setMode(JRDesignTextField.MODE_TRANSPARENT);
            textField.setTextAlignment(JRDesignTextField.HORIZONTAL_ALIGN_LEFT);
            textField.setFont(boldFont);
            expression = new JRDesignExpression();
            expression.setValueClass(String.class);
            expression.setText("\" \" + String.valueOf($V{PAGE_NUMBER})");
            textField.setExpression(expression);
            // Evaluated at REPORT time, after filling ends, when PAGE_NUMBER holds the last page
            // number; this completes the line as "Page 3 of 7".
            textField.setEvaluationTime(net.sf.jasperreports.engine.JRExpression.EVALUATION_TIME_REPORT);
            band.addElement(textField);

            // Each pass builds a fresh band, and only the pass 0 band becomes the page footer.
            if (i == PAGEFOOTER) {
                jasperDesign.setPageFooter(band);
            }

            if (i == LASTPAGEFOOTER) {
                textField = new JRDesignTextField();
                textField.setX(0);
                textField.setY(10);
                textField.setWidth(rectangleWidth);
                textField.setHeight(15);
                textField.setForecolor(new Color(0, 0, 0));
                textField.setBackcolor(new Color(255, 255, 255));
                textField.setMode(JRDesignTextField.MODE_TRANSPARENT);
                textField.setTextAlignment(JRDesignTextField.HORIZONTAL_ALIGN_CENTER);
                textField.setFont(boldFont);
                expression = new JRDesignExpression();
                expression.setValueClass(String.class);
                // REPORT_COUNT, evaluated at REPORT time, is the number of detail rows filled,
                // which is every row of the model.
                expression.setText("\"There are \" + String.valueOf($V{REPORT_COUNT}) + \" records in this report\"");
                textField.setExpression(expression);
                textField.setEvaluationTime(net.sf.jasperreports.engine.JRExpression.EVALUATION_TIME_REPORT);
                band.addElement(textField);

                // JasperReports prints this band instead of the page footer on the last page.
                jasperDesign.setLastPageFooter(band);
            }
        }
        //Return the generated report
        return jasperDesign;
    }

    /**
     * Both layout loops call this, so changing it resizes data fields and headers together and
     * changes which columns fit.
     */
    private static int calculateWidth(int width) {
        // Table column widths are used unchanged in the report
        return width;
    }
}
