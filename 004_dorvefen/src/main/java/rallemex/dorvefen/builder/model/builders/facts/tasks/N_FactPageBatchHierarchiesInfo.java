/*
 * Bundles one batch of fact rows for a fact page: per-hierarchy info indexed by hierarchy
 * position, the measure members, and one measures array per row, so the batch row count is the
 * size of the measures list. createTasks turns the batch into a task list for a page: one task per
 * indexing hierarchy index, then one final task for the measures.
 */
package rallemex.dorvefen.builder.model.builders.facts.tasks;

import rallemex.dorvefen.cluster.node.facts.N_FactPage;
import rallemex.dorvefen.cluster.shared.facts.S_FactPageRef;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;

import java.util.ArrayList;
import java.util.List;

public class N_FactPageBatchHierarchiesInfo {
    private final List<Integer> indexingHierarchyIndices;
    private final S_FactPageRef factPageRef;
    private final N_FactPageBatchHierarchyInfo[] hierarchies;
    private final OlapMeasureMember[] measureMembers;
    private final List<Object[]> measures;

    public N_FactPageBatchHierarchiesInfo(List<Integer> indexingHierarchyIndices, S_FactPageRef factPageRef, N_FactPageBatchHierarchyInfo[] hierarchies, OlapMeasureMember[] measureMembers, List<Object[]> measures) {
        this.indexingHierarchyIndices = indexingHierarchyIndices;
        this.factPageRef = factPageRef;
        this.hierarchies = hierarchies;
        this.measureMembers = measureMembers;
        this.measures = measures;
    }

    public S_FactPageRef getFactPageRef() {
        return factPageRef;
    }

    public int getBatchRowCount() {
        return measures.size();
    }

    public N_FactPageBatchHierarchyInfo getHierarchy(int hierarchyIndex) {
        return hierarchies[hierarchyIndex];
    }

    public OlapMeasureMember[] getMeasureMembers() {
        return measureMembers;
    }

    public List<Object[]> getMeasures() {
        return measures;
    }

    public List<N_FactPageTask> createTasks(N_FactPage page) {
        List<N_FactPageTask> tasks = new ArrayList<>();

        int indexingHierarchyIndicesCount = indexingHierarchyIndices.size();
        for (int ii = 0; ii < indexingHierarchyIndicesCount; ii++) {
            int hierarchyIdx = indexingHierarchyIndices.get(ii);
            // Indices outside the hierarchy array are skipped. An index inside it whose slot is
            // null still gets a task, with the last flag false. For example, indices [0, 2, 5]
            // with three slots and slot 2 null give tasks (0, true) and (2, false); 5 is dropped.
            if (hierarchyIdx < hierarchies.length) {
                N_FactPageBatchHierarchyInfo hierarchy = hierarchies[hierarchyIdx];
                if (hierarchy != null) {
                    tasks.add(new N_FactPageTask(page, this, true, hierarchyIdx, true));
                } else {
                    tasks.add(new N_FactPageTask(page, this, true, hierarchyIdx, false));
                }
            }
        }
        //measures
        tasks.add(new N_FactPageTask(page, this, false, hierarchies.length, true));

        return tasks;
    }
}
