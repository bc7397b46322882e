/*
 * Builds the XMLA tuples of one axis from an ordered OLAP tuple list. Each tuple gets its previous
 * and next neighbour so XmlaTuple can set the drill-down and same-parent flags. A null list yields
 * no tuples.
 */
package rallemex.xmla.server.dorvefen.mddataset;

import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.properties.member.OlapMemberPropertyValues;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.xmla.model.mddataset.IXmlaTuples;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class XmlaTuples implements IXmlaTuples {

	private final List<XmlaTuple> tuples = new ArrayList<>();


	public XmlaTuples(final OlapNameContext nameContext,
					  final OlapMemberFilter tupleFilter,
					  final Map<OlapMember, OlapMemberPropertyValues> properties,
					  @Nullable final List<OlapTuple> tuples) {
		if (tuples != null) {
			for (int idx = 0; idx < tuples.size(); idx++) {
				final OlapTuple tuple = tuples.get(idx);
				// The first tuple has no previous and the last no next. With three tuples, index 0
				// gets (null, t1), index 1 gets (t0, t2) and index 2 gets (t1, null). A one-tuple
				// list passes null for both.
				final OlapTuple prevTuple = idx > 0 ? tuples.get(idx - 1) : null;
				final OlapTuple nextTuple = idx < tuples.size() - 1 ? tuples.get(idx + 1) : null;

				this.tuples.add(new XmlaTuple(nameContext, tupleFilter, properties, tuple, prevTuple, nextTuple));
			}
		}
	}

	public boolean isEmpty() {
		return this.tuples.isEmpty();
	}

	public int size() {
		return this.tuples.size();
	}

	@Override
	public List<XmlaTuple> getTuples() {
		return this.tuples;
	}

}
