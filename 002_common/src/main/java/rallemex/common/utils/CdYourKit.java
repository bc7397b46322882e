/*
 * Drives the YourKit profiler API through reflection, so its classes are needed only at run time.
 * Each public method calls init first, which loads the controller and its methods once and keeps
 * them in static fields. Any reflective failure is rethrown as CdRuntimeException.
 */
package rallemex.common.utils;

import rallemex.common.exception.CdRuntimeException;

import java.lang.reflect.Method;

public class CdYourKit {
  private static Object yourKitController;
  private static Method stopCPUProfiling;
  private static Method snapshot;
  private static Method startCPUSampling;

  public static void init () {
    try{
      if (yourKitController == null){
        yourKitController = Class.forName("com.yourkit.api.Controller").newInstance();
        startCPUSampling = yourKitController.getClass().getMethod("startCPUSampling", String.class);
        stopCPUProfiling = yourKitController.getClass().getMethod("stopCPUProfiling");
        snapshot = yourKitController.getClass().getMethod("capturePerformanceSnapshot");
      }
    }
    catch(Exception e){
      throw new CdRuntimeException(e, "Yourkit");
    }
  }

  public static void startCPU () {
    try{
      init();
      // Wrapping null in an array passes one null argument, while a bare null would be read as no
      // arguments.
      startCPUSampling.invoke(yourKitController, new Object[]{null});
    }
    catch(Exception e){
      throw new CdRuntimeException(e, "Yourkit");
    }
  }

  public static void stopCPU () {
    try{
      init();
      stopCPUProfiling.invoke(yourKitController);
    }
    catch(Exception e){
      throw new CdRuntimeException(e, "Yourkit");
    }
  }

  public static void snapshot () {
    try{
      init();
      snapshot.invoke(yourKitController);
    }
    catch(Exception e){
      throw new CdRuntimeException(e, "Yourkit");
    }
  }
}
