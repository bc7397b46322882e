/*
 * Contract for one column of a discover row set: it writes its part of the XSD schema and its
 * value for each row through the serializer, tests a row against a restriction value or for truth,
 * and describes its restriction.
 */
package rallemex.xmla.server.dorvefen.rowset;

import rallemex.xmla.model.discover.IXmlaDiscover;
import rallemex.xmla.model.message.XmlaSerializer;
import rallemex.xmla.model.types.XmlaHChapterElement;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;
import org.xml.sax.SAXException;

public interface IXmlaDiscoverRowColumn {
    void emitXmlSchema(XmlaSerializer serializer, @Nullable IXmlaDiscover item) throws SAXException;

    void emitData(XmlaSerializer serializer, IXmlaDiscover item) throws SAXException, IOException;

    boolean restrictionMatches(IXmlaDiscover object, String restrictionValue);

    boolean isTrue(IXmlaDiscover object);

    @Nullable
    XmlaHChapterElement getRestrictionChapter();
}
