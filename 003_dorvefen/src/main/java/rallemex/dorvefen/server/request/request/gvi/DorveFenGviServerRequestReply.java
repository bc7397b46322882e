package rallemex.dorvefen.server.request.request.gvi;

import rallemex.dorvefen.request.request.DorveFenRequestReply;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.request.task.DorveFenServerTask;

import org.jetbrains.annotations.Nullable;

/**
 * The GVI response produced by the task of a GVI request.
 */
public class DorveFenGviServerRequestReply extends DorveFenRequestReply {

   private final DorveFenGviServerRequest request;
   /**
    * Volatile: written by the task on an executor thread and read by other threads. Null until the
    * task reports.
    */
   @Nullable
   private volatile GviResponse response;

   public DorveFenGviServerRequestReply(DorveFenGviServerRequest request) {
      this.request = request;
   }

   public DorveFenGviServerRequest getRequest() {
      return request;
   }

   public void reportResponse(DorveFenServerTask task, GviResponse response) {
      this.response = response;
   }

   @Nullable
   public GviResponse getResponse() {
      return response;
   }

   @Override
   public boolean hasResponse() {
      return response != null;
   }

   @Override
   public void release() {
      // Read once into a local, so a concurrent reportResponse cannot change it between the null
      // check and the call.
      final GviResponse current = response;
      if (current != null) {
         current.release();
      }
   }
}
