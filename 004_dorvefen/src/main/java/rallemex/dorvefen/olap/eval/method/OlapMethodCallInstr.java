/*
 * Base class for instructions that call a method named by a dotted string. On first use it
 * resolves that string to a loaded class and a method name, and keeps both in volatile fields.
 * Resolution first takes the text after the last dot as the method and the rest as the class. If
 * that fails, it retries with the whole string as a class whose constructor is called. Each class
 * name must match exactly one package in the class repository before Class.forName loads it. The
 * static executeArgs turns argument nodes into scalar values, with MDX null becoming Java null.
 */
package rallemex.dorvefen.olap.eval.method;

import rallemex.common.classes.CdClassRepository;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.dorvefen.olap.eval.function.OlapCallInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.util.List;

public abstract class OlapMethodCallInstr extends OlapCallInstr {
   /**
    * Shared empty array returned for calls without arguments, so no new array is made for each
    * call.
    */
   private static final OlapScalarEntity NO_ARG_EVAL[] = {};

   private final CdClassRepository classRepository;
   private final String methodName;

   /**
    * Both stay null until a getter first resolves successfully; volatile makes values written by
    * one thread visible to the others.
    */
   private volatile Class<?> resolvedClazz;
   private volatile String resolvedMethodName;

   //---------------------------------------------
   public OlapMethodCallInstr(OlapInstrLocationRange locationRange,
                              CdClassRepository classRepository,
                              String methodName) {
      super(locationRange);

      this.classRepository = classRepository;
      this.methodName = methodName;
   }

   //---------------------------------------------
   public abstract String getModuleName();

   //---------------------------------------------
   public String getMethodName() {
      return methodName;
   }

   //---------------------------------------------
   public static OlapScalarEntity[] executeArgs(GFContext context,
                                                GFTupleEvaluator cache,
                                                GFNode[] args) {
      // An empty argument list yields the shared NO_ARG_EVAL array, not null.
      if (args.length == 0) {
         return NO_ARG_EVAL;
      }
      else {
         OlapScalarEntity[] params = new OlapScalarEntity[args.length];

         for (int idx = 0; idx < args.length; idx++) {
            GFNode arg = args[idx];

            // Arguments are evaluated in order, all with the same context and evaluator, and with
            // null as the third argument.
            OlapScalarEntity val = arg.executeToScalar(context, cache, null);

            // An MDX null argument leaves a Java null in its slot, so the called code gets null
            // rather than a null-valued entity; any other argument gets its evaluated scalar.
            if (val.isMdxNull()) {
               // MDX Null
               params[idx] = null;
            }
            else {
               params[idx] = arg.executeToScalar(context, cache, null);
            }
         }
         return params;
      }
   }

   //---------------------------------------------
   public Class<?> getResolvedClazz() {
      // Resolution runs on every call but returns at once when a result is cached; a failure comes
      // out as an OlapEvaluationException.
      resolveClassAndMethodName();
      return resolvedClazz;
   }

   //---------------------------------------------
   public String getResolvedMethodName() {
      resolveClassAndMethodName();
      return resolvedMethodName;
   }

   //---------------------------------------------
   private void resolveClassAndMethodName() {
      // For "a.b.Foo" the method reading looks for class "a.b" with method "Foo"; when that
      // throws, the constructor reading tries class "a.b.Foo" instead.
      try {
         doResolveClassAndMethodName();
      }
      catch (OlapEvaluationException originalError) {
         // maybe it is a constructor ?
         try {
            doResolveConstructor();
         }
         catch (OlapEvaluationException ex) {
            // When both readings fail, the first error is logged. The constructor error is thrown
            // only if it reports an ambiguous class; otherwise the method-reading error is thrown.
            OlapLoggers.MDX_EVALUATION.error("J Method Error ( " + getMethodName() + " )", originalError);

            // restore the original error message if it is not ambiguous
            if (ex.isCausedBy(OlapErrorCode.METHOD_CLASS_AMBIGUOUS)) {
               throw ex;
            }
            throw originalError;
         }
         catch (RuntimeException ignored) {
            // A runtime failure in the constructor reading is dropped, and the method-reading
            // error is logged and thrown instead.
            OlapLoggers.MDX_EVALUATION.error("J Method Error ( " + getMethodName() + " )", originalError);
            throw originalError;
         }
      }
   }

   //---------------------------------------------
   private void doResolveClassAndMethodName() {
      // After any successful resolution both fields are non-null, including the constructor case,
      // so later calls skip the work.
      if (resolvedClazz != null && resolvedMethodName != null) {
         return;
      }

      String qualifiedMethodName = getMethodName();
      // Example: "util.Strings.upper" gives class part "util.Strings" and method "upper"; "upper"
      // alone gives an empty class part.
      int pos = qualifiedMethodName.lastIndexOf(".");
      String unresolvedClassName = pos > -1 ? qualifiedMethodName.substring(0, pos) : "";
      String methodName = pos > -1 ? qualifiedMethodName.substring(pos + 1) : qualifiedMethodName;

      // Without a class part the name is invalid, and the caller moves on to the constructor
      // reading.
      if (unresolvedClassName.isEmpty()) {
         throw new OlapEvaluationException(getLocationRange(),
                                           OlapErrorCode.METHOD_NAME_INVALID,
                                           "J!",
                                           getMethodName());
      }

      // A second split separates package from class; "Strings.upper" gives package null and class
      // "Strings", leaving the repository to find candidate packages.
      pos = unresolvedClassName.lastIndexOf(".");

      String javaPackName = pos > -1 ? unresolvedClassName.substring(0, pos) : null;
      String javaClassName = pos > -1 ? unresolvedClassName.substring(pos + 1) : unresolvedClassName;

      // resolve the class name
      List<String> packs = classRepository.lookupQualifiedPackageNames(javaPackName, javaClassName);
      // Exactly one package must match: a null or empty list means the class is unknown, and more
      // than one means it is ambiguous.
      if (packs == null || packs.isEmpty()) {
         throw new OlapEvaluationException(getLocationRange(),
                                           OlapErrorCode.METHOD_CLASS_UNKNOWN,
                                           "J!",
                                           getMethodName(),
                                           unresolvedClassName);
      }
      else if (packs.size() > 1) {
         throw new OlapEvaluationException(getLocationRange(),
                                           OlapErrorCode.METHOD_CLASS_AMBIGUOUS,
                                           "J!",
                                           getMethodName(),
                                           unresolvedClassName);
      }

      // The full name is rebuilt from the single package found, e.g. "util" plus "Strings" gives
      // "util.Strings".
      String resolvedClassName = packs.get(0) + "." + javaClassName;

      Class<?> clazz;
      try {
         // A missing class is reported as unknown, with the full name that was tried.
         clazz = Class.forName(resolvedClassName);
      }
      catch (ClassNotFoundException ex) {
         throw new OlapEvaluationException(getLocationRange(),
                                           OlapErrorCode.METHOD_CLASS_UNKNOWN,
                                           "J!",
                                           getMethodName(),
                                           resolvedClassName);
      }

      // The fields are written only after every check has passed, so a failed attempt leaves them
      // unchanged.
      resolvedClazz = clazz;
      resolvedMethodName = methodName;
   }

   //---------------------------------------------
   private void doResolveConstructor() {
      // Here the whole string is the class name, e.g. "util.Strings" splits into package "util"
      // and class "Strings"; the checks below match the method reading.
      String unresolvedClassName = getMethodName();

      int pos = unresolvedClassName.lastIndexOf(".");

      String javaPackName = pos > -1 ? unresolvedClassName.substring(0, pos) : null;
      String javaClassName = pos > -1 ? unresolvedClassName.substring(pos + 1) : unresolvedClassName;

      // resolve the class name
      List<String> packs = classRepository.lookupQualifiedPackageNames(javaPackName, javaClassName);
      if (packs == null || packs.isEmpty()) {
         throw new OlapEvaluationException(getLocationRange(),
                                           OlapErrorCode.METHOD_CLASS_UNKNOWN,
                                           "J!",
                                           getMethodName(),
                                           unresolvedClassName);
      }
      else if (packs.size() > 1) {
         throw new OlapEvaluationException(getLocationRange(),
                                           OlapErrorCode.METHOD_CLASS_AMBIGUOUS,
                                           "J!",
                                           getMethodName(),
                                           unresolvedClassName);
      }

      String resolvedClassName = packs.get(0) + "." + javaClassName;

      Class<?> clazz;
      try {
         clazz = Class.forName(resolvedClassName);
      }
      catch (ClassNotFoundException ex) {
         throw new OlapEvaluationException(getLocationRange(),
                                           OlapErrorCode.METHOD_CLASS_UNKNOWN,
                                           "J!",
                                           getMethodName(),
                                           resolvedClassName);
      }

      resolvedClazz = clazz;
      // Fixed marker stored as the method name for the constructor reading; getResolvedMethodName
      // returns it unchanged.
      resolvedMethodName = "<constructor>";
   }

   //---------------------------------------------
   @Override
   public String toStringForDebugger() {
      // The debugger view shows the unresolved name, with arguments abbreviated.
      return methodName + "(...)";
   }

   //---------------------------------------------
   @Override
   public String toString() {
      return methodName;
   }
   //---------------------------------------------
}
