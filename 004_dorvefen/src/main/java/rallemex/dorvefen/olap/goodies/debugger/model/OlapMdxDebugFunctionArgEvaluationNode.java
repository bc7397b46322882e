package rallemex.dorvefen.olap.goodies.debugger.model;

import rallemex.dorvefen.olap.goodies.debugger.OlapMdxDebugNodeCollector;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgumentType;


import org.jetbrains.annotations.Nullable;

/**
 * The evaluation of an argument of a declared function.
 */
public class OlapMdxDebugFunctionArgEvaluationNode extends OlapMdxDebugNode {
  private final String name;
  private final OlapFunctionArgumentType type;
  @Nullable
  private OlapEntity value;
  @Nullable
  private RuntimeException error;

  public OlapMdxDebugFunctionArgEvaluationNode(OlapMdxDebugNodeCollector collector, @Nullable OlapMdxDebugNode parent, String name, OlapFunctionArgumentType type) {
    super(collector, parent);
    this.name = name;
    this.type = type;
  }

  public void setValue(OlapEntity value) {
    this.value = value;
  }

  public void setError(RuntimeException error) {
    this.error = error;
  }

  /**
   * The declared name and type joined by " : ", the type printed through its toString.
   */
  @Override
  public String getArgumentInfo(OlapNameContext nameContext) {
    return name + " : " + type;
  }

  @Override
  public String getTitle(OlapNameContext nameContext) {
    return "Argument " + name;
  }

  /**
   * An error while evaluating the argument replaces its value in the display.
   */
  @Override
  public String getReturnType() {
    return error != null ? asReturnType(error) : asReturnType(value);
  }

  @Override
  public String getReturnValue(OlapNameContext nameContext) {
    return error != null ? asReturnValue(error) : asReturnValue(nameContext, value);
  }
}
