/*
 * Holds one member line solver per row of a batch, each starting as an empty single-line solver
 * with dimCount slots; setMemberLineSolver replaces a row's solver, which is needed because set
 * with several members can return a new object.
 */
package rallemex.dorvefen.builder.model.builders.facts;

public class OlapBuilderBatchResolvedMembers {

	private final int dimCount;
	private final int rowCount;
	private final IOlapBuilderFactMemberLineSolver[] memberLineSolvers;

	public OlapBuilderBatchResolvedMembers(int dimCount, int rowCount) {
		this.dimCount = dimCount;
		this.rowCount = rowCount;
		memberLineSolvers = new IOlapBuilderFactMemberLineSolver[rowCount];
		for (int rowIdx = 0; rowIdx < rowCount; rowIdx++)
			memberLineSolvers[rowIdx] = new OlapBuilderFactMemberSingleLineSolver(dimCount);
	}

	public IOlapBuilderFactMemberLineSolver getMemberLineSolver(int rowIdx) {
		return memberLineSolvers[rowIdx];
	}

	public void setMemberLineSolver(int rowIdx, IOlapBuilderFactMemberLineSolver solver) {
		this.memberLineSolvers[rowIdx] = solver;
	}

}
