package rallemex.dorvefen.olap.eval.instr;

/**
 * Walks an instruction tree; returning false from visit skips the children of that instruction.
 */
@FunctionalInterface
public interface OlapInstrVisitor {
    /**
     * Called on a parent before its children, which are walked only when this returns true.
     */
    boolean visit(OlapInstr instr);
}
