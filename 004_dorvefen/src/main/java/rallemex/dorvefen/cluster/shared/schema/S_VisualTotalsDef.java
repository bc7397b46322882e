/*
 * Builds a filter over fact pages from groups of visual-total members. Each inner list becomes an
 * OR sub-cube of its members, and all the groups go under one AND sub-cube that the constructor
 * builds once. addToTor later evaluates that sub-cube against one fact page and adds the resulting
 * row bitmap to the caller's AND combination. equals and hashCode both use the dimensionality and
 * the sub-cube, so two definitions are equal only when both parts match.
 */
package rallemex.dorvefen.cluster.shared.schema;

import rallemex.dorvefen.cluster.node.context.N_MdxRequestContext;
import rallemex.dorvefen.cluster.node.facts.N_FactPage;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.tor.IBitmapAndTor;
import rallemex.dorvefen.olap.index.bitmap.tor.OlapBitmapTor;

import java.util.List;

public class S_VisualTotalsDef {

	private S_FactSubCube subCube;
	private S_TupleDimensionalityDef dimensionality;

	public S_VisualTotalsDef(OlapTupleDimensionality dimensionality, List<List<OlapMember>> visualTotals) {
		this.dimensionality = new S_TupleDimensionalityDef(dimensionality);
		subCube = new S_FactSubCube(S_FactSubCube.Operation.AND);
		fillSubCube(visualTotals);
	}

	/**
	 * Adds one OR sub-cube per inner list, in list order. An empty outer list leaves the AND
	 * sub-cube with no children.
	 */
	private void fillSubCube(List<List<OlapMember>> visualTotals) {
		for (List<OlapMember> tuples : visualTotals) {
			S_FactSubCube susuCube = new S_FactSubCube(S_FactSubCube.Operation.OR);
			for (OlapMember member : tuples) {
				susuCube.addMember(new S_MemberDef(member));
			}
			subCube.addSubCube(susuCube);
		}
	}

	public void addToTor(N_MdxRequestContext context, IBitmapAndTor andtor, N_FactPage factPage) {
		OlapBitmapTor tor = subCube.createBitmapTor(context, factPage, null);
		// When the tor is empty, no bitmap is added, so the caller's AND combination stays as it
		// was.
		if (tor.isEmpty()) {
			return;
		}
		// The bitmap is solved over the page's row count, so it spans every row of this page.
		OlapBitmap bitmap = tor.solve(factPage.getNumberOfRows());
		andtor.add(bitmap);
	}

	public S_TupleDimensionalityDef getDimensionality() {
		return dimensionality;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) { return true; }
		if (o == null || getClass() != o.getClass()) { return false; }

		S_VisualTotalsDef that = (S_VisualTotalsDef) o;

		if (!dimensionality.equals(that.dimensionality)) { return false; }
		return subCube.equals(that.subCube);

	}

	@Override
	public int hashCode() {
		int result = subCube.hashCode();
		result = 31 * result + dimensionality.hashCode();
		return result;
	}

}
