/*
 * Writes a report page template line by line to a servlet output stream and substitutes request
 * values into marker lines as it goes. The template lines are held as given and reused on every
 * call. Each write method changes only a local copy of the current line, so the held list is never
 * modified. createHtmlMF swaps a fixed CSRF placeholder phrase and, in live-demo mode, injects a
 * script before </head>. createHtml instead replaces whole marker lines, either with a CSRF
 * assignment or with an options fragment built by processOpenReportParams.
 */
package rallemex.dorvefen.gwt.server.reporting.component.template;

import rallemex.common.utils.CdStringUtils;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletOutputStream;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.Nullable;

public class OlapReportHtml {

  //---------------------------------------------------------------------------------------------------------------
  //---------------------------------------------------------------------------------------------------------------

  private final List<String> html;

  public OlapReportHtml(List<String> html) {
    this.html = html;
  }

  public List<String> getHtml() {
    return html;
  }

  /**
   * Only the exact placeholder phrase is replaced, and the rest of the line stays intact. A line
   * that contains the marker without that full phrase is written unchanged. A null token leaves
   * every line as it is.
   */
  public void createHtmlMF(ServletOutputStream out, @Nullable String csrfToken) throws IOException {
    for (String line : html) {
      if ((csrfToken != null) && line.contains("ic3-CSRF-Token")) {
        line = line.replace("ic3-CSRF-Token (DO NOT REMOVE - USED TO GENERATE FILES)", csrfToken);
      }

      //-- livedemo ----
      final boolean livedemo = "true".equals(System.getProperty("ic3.livedemo"));
      // String.replace inserts the script block before every occurrence of </head> in the matching
      // line.
      if (livedemo && line.contains("</head>")) {
        line = line.replace(
            "</head>",
            "<!-- Launched -->\n" +
                "<script>\n" +
                "    !function(i,s,o,g,r,a,m){i.Ip2cObject=o;i[o]||(i[o]=function(){\n" +
                "    (i[o].q=i[o].q||[]).push(arguments)});i[o].l=+new Date;r=s.createElement(g);\n" +
                "    a=s.getElementsByTagName(g)[0];r.src='//reveal.ip2c.net/IP2C_ACCOUNT_ID.js';\n" +
                "    a.parentNode.insertBefore(r,a)}(window,document,'ip2c','script');\n" +
                "            \n" +
                "    ip2c('verify', 'IP2C_ACCOUNT_ID');\n" +
                "</script>\n" +
                "</head>"
        );
      }
      //-- livedemo ----

      out.println(line);
    }
  }

  /**
   * Unlike createHtmlMF, this replaces a whole CSRF marker line with a JavaScript assignment. The
   * CSRF check comes first, so a marker line never reaches the options rewrite, even when report
   * values are given.
   */
  public void createHtml(ServletOutputStream out, @Nullable String csrfToken, @Nullable String reportUuid, @Nullable String reportName, @Nullable String reportCallback, @Nullable String reportMode, @Nullable String reportMenu, @Nullable String reportParams) throws IOException {
    for (String line : html) {
      if ((csrfToken != null) && line.contains("ic3-CSRF-Token")) {
        line = "ic3_CSRF_token = '" + csrfToken + "';";
      } else if (CdStringUtils.isNotEmpty(reportUuid) || CdStringUtils.isNotEmpty(reportName) || CdStringUtils.isNotEmpty(reportCallback)) {
        line = processOpenReportParams(line, reportUuid, reportName, reportCallback, reportMode, reportMenu, reportParams);
      }

      out.println(line);
    }
  }

  //---------------------------------------------------------------------------------------------------------------
  //---------------------------------------------------------------------------------------------------------------

  private static String processOpenReportParams(String line, @Nullable String reportUuid, @Nullable String reportName, @Nullable String reportCallback, @Nullable String reportMode, @Nullable String reportMenu, @Nullable String reportParams) {
    if (CdStringUtils.isEmpty(reportUuid) && CdStringUtils.isEmpty(reportName) && CdStringUtils.isEmpty(reportCallback)) {
      return line;
    }

    if (!line.contains("ic3-start-report-options")) {
      return line;
    }

    StringBuilder sb = new StringBuilder();

    if (CdStringUtils.isNotEmpty(reportUuid) || CdStringUtils.isNotEmpty(reportName)) {
      sb.append("report:{");
      if (CdStringUtils.isNotEmpty(reportUuid)) {
        sb.append("uniqueName:\"").append(StringEscapeUtils.escapeJavaScript(reportUuid)).append("\"");
      }
      if (CdStringUtils.isNotEmpty(reportName)) {
        sb.append(CdStringUtils.isNotEmpty(reportUuid) ? "," : "").append("name:\"").append(StringEscapeUtils.escapeJavaScript(reportName)).append("\"");
      }

      String escapedParams;
      if (!CdStringUtils.isEmpty(reportParams)) {
        escapedParams = StringEscapeUtils.escapeJavaScript(reportParams);
      } else {
        escapedParams = "{}";
      }

      // Whenever report is emitted it always carries params as a quoted string, and empty params
      // become the text {}.
      sb.append(",params:\"").append(escapedParams).append("\"}");
    }
    if (!CdStringUtils.isEmpty(reportMode)) {
      if (sb.length() > 0) {
        sb.append(",\n");
      }
      sb.append("mode:\"").append(StringEscapeUtils.escapeJavaScript(reportMode)).append("\"");
    }
    if (!CdStringUtils.isEmpty(reportMenu)) {
      if (sb.length() > 0) {
        sb.append(",\n");
      }
      sb.append("menu:\"").append(StringEscapeUtils.escapeJavaScript(reportMenu)).append("\"");
    }
    if (!CdStringUtils.isEmpty(reportCallback)) {
      if (sb.length() > 0) {
        sb.append(",\n");
      }
      sb.append("cb:\"").append(StringEscapeUtils.escapeJavaScript(reportCallback)).append("\"");
    }

    return sb.toString();
  }

  //---------------------------------------------------------------------------------------------------------------
  //---------------------------------------------------------------------------------------------------------------

}
