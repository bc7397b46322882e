package rallemex.dorvefen.olap.eval.select.context;
public abstract class OlapMdxStatementExecutionContext  {}
