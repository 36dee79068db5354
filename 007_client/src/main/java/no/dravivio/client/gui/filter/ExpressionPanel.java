package no.dravivio.client.gui.filter;

import java.awt.BorderLayout;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import no.dravivio.common.OrderedMap;

/**
 * The expression page of a filter window: the filter as an expression the user may edit. Its
 * values are the field values it was given plus the edited expression ("expression", with
 * "filterType" expression), which then takes the place of the fields.
 */
public class ExpressionPanel extends JPanel implements IFilterPage {

    private static final long serialVersionUID = 1L;

    private JTextArea text = new JTextArea();
    private Map values = new OrderedMap();

    public ExpressionPanel() {
        super(new BorderLayout(5, 5));
        setName("Expression");
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        add(new JLabel("Filter expression"), BorderLayout.NORTH);
        add(new JScrollPane(text), BorderLayout.CENTER);
    }

    public void setExpression(String expression) {
        text.setText(expression != null ? expression : "");
    }

    public String getExpression() {
        return text.getText();
    }

    public void setValues(Map values) {
        this.values = values != null ? values : new OrderedMap();
    }

    public Map getValues() {
        Map result = new OrderedMap();
        result.putAll(values);
        result.put("filterType", "expression");
        result.put("expression", getExpression());
        return result;
    }

    public Object getSelectedId() {
        return null;
    }

    public void setPossibleValues(String[] possible) {
    }
}
