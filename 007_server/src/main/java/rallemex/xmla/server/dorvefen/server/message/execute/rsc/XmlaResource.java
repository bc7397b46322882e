/*
 * Loads a named class-path resource next to XmlaResource and returns its XML schema text from the
 * root element onward. Lines are either joined exactly as read or trimmed and separated by spaces
 * when purify is set. A resource with no schema root line is reported as a programming error, and
 * read failures are rethrown unchecked.
 */
package rallemex.xmla.server.dorvefen.server.message.execute.rsc;

import rallemex.common.exception.CdRuntimeException;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.utils.CdResourceUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

public abstract
class XmlaResource {
  public static
  String getResource(String pResourceName, boolean pPurify) {
    try {
      StringBuilder sb = new StringBuilder();
      String schema = CdResourceUtils.getResourceAsString(XmlaResource.class, pResourceName);
      BufferedReader in = new BufferedReader(new StringReader(schema));
      // lines before the schema root element are skipped
      boolean ignore = true;
      String line;
      while ((line = in.readLine()) != null) {
        // The flag flips before the append check below, so the root line itself is kept.
        if (ignore && (line.startsWith("<xs:schema ") || line.startsWith("<xsd:schema "))) {
          ignore = false;
        }
        if (!ignore) {
          // readLine drops line breaks, so unpurified lines are joined with no separator; with
          // purify, "  <xs:element/>" becomes " <xs:element/>".
          if (!pPurify) {
            sb.append(line);
          }
          else {
            sb.append(" ").append(line.trim());
          }
        }
      }
      if (ignore) {
        throw new CdProgrammingException("Missing schema information [" + XmlaResource.class.getName() + "][" + pResourceName + "]!");
      }

      return sb.toString();
    }
    catch (IOException ex) {
      throw new CdRuntimeException(ex, "Schema information error [" + XmlaResource.class.getName() + "][" + pResourceName + "]!");
    }
  }
}
