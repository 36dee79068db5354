/*
 * Turns a form definition file into an AxxFormModel in two passes. The String overloads read the
 * whole file, replace %param.x% and %address.x% placeholders from the model's address, and hand
 * the resulting text to the Reader overload. That overload runs the XML parser with the inner
 * Handler, which builds the node tree, business rules, validations and script into the model. The
 * model and the tag-to-class map sit in fields that each parse overwrites, and Handler reads them.
 */
package no.dravivio.client.gui.forms;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import no.dravivio.client.gui.addressing.Address;
import no.dravivio.client.macro.AxxMacro;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.client.util.MOIDContext;
import no.dravivio.common.Env;
import no.dravivio.common.ResourceRepository;
import no.dravivio.common.expr.Expression;
import no.dravivio.common.xml.AxxSimpleXmlParser;
import no.dravivio.common.xml.DocHandler;
import no.dravivio.mgt.deploy.BusinessRulesLoader;
import no.dravivio.mgt.rule.ActionDefinition;
import no.dravivio.mgt.rule.BusinessRuleDefinition;

import org.xml.sax.helpers.DefaultHandler;

public class AxxFormParser {
  /**
   * Receives XML callbacks and uses a single stack for both rule definitions and form nodes, so
   * each endElement must pop exactly what its startElement pushed.
   */
  private class Handler extends DefaultHandler implements DocHandler {
    private Stack parent = new Stack();
    private boolean script;

    private Handler() {
    }

    /**
     * Installs the attribute table as the node's properties, then writes back every property the
     * node already held, so on a shared key the earlier value is set last.
     */
    private void addProperties(AxxFormNode node, Hashtable h) {
      Map m = node.getProperties();
      node.setProperties(h);
      Iterator iter = m.keySet().iterator();
      while(iter.hasNext()) {
        String key = (String) iter.next();
        node.setProperty(key, m.get(key));
      }
    }

    public void startElement(String tag, Hashtable h) throws Exception {
      // A script element either names a file for the macro or switches on the flag that lets
      // text() capture an inline body.
      if (tag.equals("script")) {
        Object file = h.get("file");
        if (file != null) {
          model.setScript(new AxxMacro(file.toString()));
        } else {
          script = true;
        }
      } else if (tag.equals("rule")) {
        BusinessRuleDefinition rule = BusinessRulesLoader.createRule((String)h.get("classname"),
                                                                     (String)h.get("mbean"),
                                                                     (String)h.get("sources"),
                                                                     (String)h.get("destination"),
                                                                     (String)h.get("expr"),
                                                                     null,
                                                                     (String)h.get("enabled"),
                                                                     (String)h.get("visible"));
        // Pushed so that a nested action element can find this rule with peek, and endElement can
        // finish it.
        parent.push(rule);
      } else if (tag.equals("action")) {
        ActionDefinition action = BusinessRulesLoader.createAction((String)h.get("when"),
                                                                   (String)h.get("value"),
                                                                   (String)h.get("access"),
                                                                   (String)h.get("visible"),
                                                                   (String)h.get("enabled"));
        // An action is only valid inside a rule, because it is attached to whatever rule sits on
        // top of the stack.
        BusinessRuleDefinition rule = (BusinessRuleDefinition) parent.peek();
        rule.setAction(action);
      } else if (tag.equals("validation")) {
        String whenExpr = (String) h.get("when");
        String validationExpr = (String) h.get("valid");
        String warnMsg = (String) h.get("error");
        String errorMsg = (String) h.get("warn");
        String infoMsg = (String) h.get("info");
        Expression when = Expression.create(whenExpr);
        Expression valid = Expression.create(validationExpr);
        model.addValidationExpression(when,
                                      valid,
                                      warnMsg,
                                      infoMsg,
                                      errorMsg);
      } else {
        // Form tags map to node classes through the table from FormUtil; unknown tags fall back to
        // plain AxxFormNode.
        String type = (String) nodes.get(tag);
        if (type == null) {
          type = AxxFormNode.class.getName();
        }

        AxxFormNode node;
        // The first form element reuses the model's existing root; every later one is created by
        // reflection and added under the node on top of the stack.
        if (!parent.empty()) {
          node = (AxxFormNode) Class.forName(type).newInstance();
          node.setTag(tag);
          addProperties(node, h);
          model.add((AxxFormNode)parent.peek(), node);
        } else {
          node = model.getRoot();
          addProperties(node, h);
        }
        node.setModel(model);
        parent.push(node);
      }
    }

    public void endElement(String tag) throws Exception {
      if (tag.equals("script")) {
        script = false;
      } else if (tag.equals("rule")) {
        // A rule is validated and registered only when it closes, after any nested action has been
        // attached.
        BusinessRuleDefinition rule = (BusinessRuleDefinition) parent.pop();
        rule.checkExpressionVars();
        model.addBusinessRuleDefinition(rule);
      } else if (tag.equals("action") || tag.equals("validation")) {
        // nothing was pushed for these tags
      } else {
        // Balances the push made for a form node in startElement.
        parent.pop();
      }
    }

    public void text(String str) throws Exception {
      // Each text chunk seen while inside an inline script element replaces the model's script
      // with a new macro holding that chunk.
      if (script) {
        AxxMacro macro = new AxxMacro();
        macro.setBody(str);
        model.setScript(macro);
      }
    }
  }

  private AxxFormModel model;
  private Map nodes;

  public void parseDocument(String file, AxxFormModel model) throws Exception {
    Address a = model.getAddress();
    Map params = a.getParameters();
    File f = new File(file);
    // Names not found in the repository are retried under the configured forms.path directory.
    if (!ResourceRepository.getInstance().exists(f)) {
      file = Env.getInstance().getString("forms.path")+"/"+file;
      f = new File(file);
    }
    char[] buffer = new char[8000];
    StringBuffer dataBuffer = new StringBuffer();
    InputStreamReader is = ResourceRepository.getInstance().getResourceInputStreamReader(f);
    try {
      int len = 0;
      // Reads the whole resource in 8000-char chunks; the finally block closes the reader even if
      // a read fails.
      while((len = is.read(buffer)) > -1) {
        dataBuffer.append(buffer, 0, len);
      }
    } finally {
      is.close();
    }
    String data = dataBuffer.toString();

    StringBuffer sb = new StringBuffer();
    final String SEEK = "%";
    final String END = "%";
    int start = 0;
    // Copies text up to each % and resolves the key up to the next %. For params {id=7},
    // "a%param.id%b" gives mid=1 and end=10, key "param.id" becomes "id", 7 is appended, start
    // becomes 11, and the result is "a7b".
    for (int mid = data.indexOf(SEEK, start);
         mid != -1;
         mid = data.indexOf(SEEK, start)) {
      sb.append(data.substring(start, mid));
      int end = data.indexOf(END, mid+1);
      // A % without a partner ends the scan at that %, so the tail from it onward, such as "%b" in
      // "a%b", is copied unchanged.
      if (end == -1) {
        start = mid;
        break;
      }
      String key = data.substring(mid+1, end);
      if (key.startsWith("param.")) {
        key = key.substring("param.".length());
        Object p = params.get(key);
        sb.append(p);
      } else if (key.startsWith("address.")) {
        key = key.substring("address.".length());
        // Address keys are resolved against the context of the GUIMOID built from the address's
        // MOID.
        MOIDContext mc = new MOIDContext(GUIMOID.getInstance(a.getMOID()));
        sb.append(mc.getContext(key));
      } else {
        // Keys with other prefixes are written back with both % signs, so plain percent pairs pass
        // through unchanged.
        sb.append("%"+key+"%");
      }
      start = end+1;
    }
    sb.append(data.substring(start));

    StringReader sr = new StringReader(sb.toString());
    parseDocument(sr, model);
  }

  public void parseDocument(Reader file, AxxFormModel model) throws Exception {
    // Sets the shared fields before parsing, because Handler reads model and nodes throughout.
    this.model = model;
    this.nodes = FormUtil.getNodes();
    AxxSimpleXmlParser p = new AxxSimpleXmlParser();
    p.parse(new Handler(), file);
  }

  public AxxFormModel parseDocument(String file) throws Exception {
    // Also stores the new model in the field, replacing any model from an earlier parse.
    model = new AxxFormModel();
    parseDocument(file, model);
    return model;
  }
}
