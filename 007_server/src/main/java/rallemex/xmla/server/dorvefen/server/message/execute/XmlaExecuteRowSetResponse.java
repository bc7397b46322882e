/*
 * Builds the XMLA Execute response for a tabular (rowset) result. The schema part loads a resource
 * template once and replaces its "[Sequence]" placeholder with one xsd:element per column of the
 * rowset's title row. Those elements are rendered through a second serializer into a string before
 * being inserted as raw XML. The data part streams the rows through XmlaDataSetSerializer. Both
 * parts read the rowset held from the constructor.
 */
package rallemex.xmla.server.dorvefen.server.message.execute;

import rallemex.common.xmla.CdXmlaCaller;
import rallemex.xmla.model.message.XmlaSerializer;
import rallemex.xmla.model.message.execute.XmlaExecuteQuery;
import rallemex.xmla.model.rowset.IXmlaRowSet;
import rallemex.xmla.model.rowset.IXmlaRowSetDataRow;
import rallemex.xmla.server.dorvefen.mddataset.XmlaDataSetSerializer;
import rallemex.xmla.server.dorvefen.server.message.common.XmlaMdxResponse;
import rallemex.xmla.server.dorvefen.server.message.execute.rsc.XmlaResource;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.xml.serialize.OutputFormat;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class XmlaExecuteRowSetResponse extends XmlaMdxResponse<XmlaExecuteQuery> {

  private final IXmlaRowSet result;

  public XmlaExecuteRowSetResponse(final @Nullable String sessionId, final XmlaExecuteQuery payload, final IXmlaRowSet result) {

    super(sessionId, payload);
    this.result = result;
  }

  @SuppressWarnings("unused")
  @Override
  public @Nullable String getSessionId() {
    return sessionId;
  }

  @Override
  protected String getReturnType() {
    return "urn:schemas-microsoft-com:xml-analysis:rowset";
  }

  @Override
  protected String getXMLRequest() {
    return "ExecuteResponse";
  }

  @Override
  protected void doEmitXmlaSchema(final XmlaSerializer serializer) throws SAXException, IOException {

    // The sequence is built as a separate string because the template is added as raw XML.
    // String.replace swaps every "[Sequence]" occurrence, and leaves the template unchanged if the
    // placeholder is absent.
    final String sequenceContent = doEmitXmlaSchemaSequence(serializer.getXmlaCaller());
    final String schema = SCHEMA.replace("[Sequence]", sequenceContent);
    serializer.addRawXml(schema);
  }

  private String doEmitXmlaSchemaSequence(final CdXmlaCaller caller) throws SAXException {

    final StringWriter out = new StringWriter();
    final PrintWriter writer = new PrintWriter(out);

    // A fresh serializer writing into a StringWriter captures only the column elements, apart from
    // the response being written by the caller's serializer.
    final OutputFormat format = createSerializerOutputFormat(true);
    final XmlaSerializer serializer = createSerializer(caller, null, writer, format);

    serializer.startDocument();

    final IXmlaRowSetDataRow titleRow = result.getTitle();

    // Each title-row column gives one empty xsd:element, so a title row of 3 columns yields 3
    // elements in column order.
    for (int idx = 0; idx < titleRow.size(); ++idx) {

      final AttributesImpl attrs = new AttributesImpl();

      // sql:field carries the column's title text, while name carries the element name that the
      // title row reports for the same index.
      attrs.addAttribute(null, null, "sql:field", "string", titleRow.get(idx).asString());
      attrs.addAttribute(null, null, "name", "string", titleRow.getXmlElementName(idx));
      // In XML Schema, minOccurs 0 makes the element optional, so a data row may leave that
      // column's element out.
      attrs.addAttribute(null, null, "minOccurs", "string", "0");

      serializer.startElement(null, null, "xsd:element", attrs);
      serializer.endElement(null, null, "xsd:element");
    }

    serializer.endDocument();

    final String sequence = out.getBuffer().toString();

    return sequence;
  }

  @Override
  protected void doEmitXmlaData(final XmlaSerializer serializer) throws SAXException {

    // A null rowset leaves the data section empty instead of failing.
    if (result == null) {
      return;
    }

    new XmlaDataSetSerializer().streamRowSet(serializer, result);
  }

  /**
   * Loaded when the class is initialised and shared by every response; doEmitXmlaSchema only ever
   * replaces text in a copy of it.
   */
  private static final String SCHEMA = XmlaResource.getResource("MD_ROWSET.xml", true);
}
