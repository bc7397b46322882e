package rallemex.dorvefen.olap.eval.select.context;
public class OlapMdxStatementWithCubeSelectExecutionContext extends OlapMdxStatementExecutionContext {}
