package rallemex.dorvefen.server.request.processor.print.chrome;

import com.google.visualization.datasource.base.DataSourceParameters;

import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.server.gvi.request.common.GviRegularResponse;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintJob;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintJobResult;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

import javax.servlet.http.HttpServletResponse;

/**
 * A document printed on the server (e.g. a PDF): its content type and its bytes.
 */
public class DorveFenChromePrintJobResult extends DorveFenPrintJobResult {

   private final String contentType;
   /**
    * Kept as passed, not copied; both attachment getters return this same array.
    */
   private final byte[] content;

   public DorveFenChromePrintJobResult(DorveFenPrintJob job, String contentType, byte[] content, String fileName) {
      super(job, fileName);
      this.contentType = contentType;
      this.content = content;
   }

   public String getContentType() {
      return contentType;
   }

   @Override
   public Serializable getAttachmentContent() {
      return content;
   }

   @Override
   public byte[] getAttachmentContentEx() {
      return content;
   }

   @Override
   public GviResponse getResponse(DataSourceParameters parameters) {
      // Read into a local so the anonymous response captures the name as it is at this call.
      final String fileName = attachmentName;
      return new GviRegularResponse(parameters) {
         @Override
         public String getFriendlyType() {
            return "print";
         }

         @Override
         protected void doWriteResponseHeader(HttpServletResponse response) {
            response.setContentType(contentType);
            if (fileName != null) {
               // Double quotes are removed so the name cannot end the quoted filename parameter
               // early.
               response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName.replace("\"", "") + "\"");
            }
            // The full byte count, matching the single write of the body.
            response.setContentLength(content.length);
         }

         @Override
         protected void doWriteResponseBody(OutputStream out, OlapBabylonService babylon) throws IOException {
            out.write(content);
         }

         @Override
         public void writeResponseBodyForRequestBatch(OutputStream out, OlapBabylonService babylon) throws IOException {
            // This response has no batch form; within a request batch it always fails.
            throw new IOException("GVI print response : not supported in a request batch");
         }
      };
   }
}
