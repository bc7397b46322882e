package rallemex.dorvefen.olap.goodies.debugger.model;

import rallemex.dorvefen.olap.goodies.debugger.OlapMdxDebugNodeCollector;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.tuple.IOlapMembers;


import org.jetbrains.annotations.Nullable;

/**
 * One tuple of an iteration over a set of facts.
 */
public class OlapMdxDebugFactSetTupleIterationNode extends OlapMdxDebugNode {
  private final IOlapMembers tuple;
  @Nullable
  private OlapEntity value;
  @Nullable
  private RuntimeException error;

  public OlapMdxDebugFactSetTupleIterationNode(OlapMdxDebugNodeCollector collector, @Nullable OlapMdxDebugNode parent, IOlapMembers tuple) {
    super(collector, parent);
    this.tuple = tuple;
  }

  public void setValue(OlapEntity value) {
    this.value = value;
  }

  public void setError(RuntimeException error) {
    this.error = error;
  }

  /**
   * Lists the members' unique names in order, comma separated and in parentheses; e.g. members A
   * and B give "(A, B)", and no members give "()".
   */
  private String tupleTitle(OlapNameContext nameContext) {
    StringBuilder sb = new StringBuilder("(");
    for (int ii = 0; ii < tuple.getMemberCount(); ii++) {
      if (ii > 0) {
        sb.append(", ");
      }
      sb.append(tuple.getMember(ii).getUniqueName(nameContext));
    }
    return sb.append(")").toString();
  }

  @Override
  public String getTitle(OlapNameContext nameContext) {
    return tupleTitle(nameContext);
  }

  /**
   * An error set by setError hides any value.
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
