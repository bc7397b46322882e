/*
 * Abstract layer for method calls that belong to a module; it adds nothing and passes the
 * location, class repository and name straight to its parent.
 */
package rallemex.dorvefen.olap.eval.method;

import rallemex.common.classes.CdClassRepository;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;

public abstract class OlapModuleMethodCallInstr extends OlapMethodCallInstr {
   public OlapModuleMethodCallInstr(OlapInstrLocationRange locationRange,
                                    CdClassRepository classRepository,
                                    String methodName) {
      super(locationRange, classRepository, methodName);
   }
}
