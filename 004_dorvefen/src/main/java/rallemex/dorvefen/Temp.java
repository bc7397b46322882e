/*
 * Narrows a set of building tuples to those whose ownership dates overlap the date span covered by
 * a set of time tuples. A first pass reads each time tuple's member on the "Period" hierarchy. For
 * each member whose key is a date, it takes that date as a period start, takes the level type's
 * next date as the period end, and widens a single start/end span. A second pass reads the
 * "Acquisition Date" and "Selling Date" properties from each building tuple's first member and
 * drops buildings that lie wholly outside that span. Whether anything was dropped decides the form
 * of the result.
 */
package rallemex.dorvefen;

import rallemex.common.utils.CdMaths;
import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.enums.OlapLevelType;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.scalar.OlapDateEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapDateTimeEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapSetFactory;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;

import java.util.ArrayList;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public class Temp {

    /**
     * Keeps the buildings whose acquisition / selling dates overlap the period covered by the time set.
     */
    public static OlapTupleSet fActiveBuildings(Object building,
                                                Object timeSet, boolean emptyIfNotFiltering)
    {
        // The null check runs before the type check, so a null building returns the empty set.
        if (building == null || timeSet == null) {
            return OlapSetFactory.empty();
        }
        if (!(building instanceof OlapTupleSet)) {
            throw new RuntimeException("first parameter wrong type :"
                    + building.getClass().getSimpleName());
        }
        if (!(timeSet instanceof OlapTupleSet)) {
            throw new RuntimeException("second parameter wrong type :"
                    + timeSet.getClass().getSimpleName());
        }

        // An empty time set places no date constraint, so the buildings come back unchanged, even
        // when emptyIfNotFiltering is true.
        if (((OlapTupleSet) timeSet)._isEmpty()) {
            return (OlapTupleSet) building;
        }

        LocalDate startDate = null;
        LocalDate endDate = null;

        OlapIterator<OlapTuple> timeIter = ((OlapTupleSet) timeSet).getIterator(false);
        timeIter.reset();
        OlapHierarchy timeHier = null;
        OlapTuple timeTuple;
        while (null != (timeTuple = timeIter.next())) {
            // The Period hierarchy is looked up once, through the schema of the first tuple's
            // first member, and reused for every later time tuple.
            timeHier =
                    timeHier != null
                            ? timeHier
                            : timeTuple.getMember(0)
                                    .getDimension()
                                    .getSchema()
                                    .lookupDimensionByName(OlapNameContext.DEFAULT_VALUES, "Period")
                                    .lookupHierarchyByName(OlapNameContext.DEFAULT_VALUES, "Period");
            OlapMember timeMember = timeTuple.getMember(timeHier);
            // A time tuple with no member on that hierarchy, or whose member's key is not a
            // LocalDate, adds nothing to the span.
            if (timeMember != null) {
                Comparable val = timeMember.getKeyValue();
                OlapLevelType levelType = timeMember.getLevel().getLevelType();
                if (val instanceof LocalDate) {
                    LocalDate startPeriod = (LocalDate) val;
                    // The period end is whatever the member's level type gives as the next date
                    // after the start taken at midnight, converted back to a date.
                    LocalDate endPeriod =
                            levelType
                                    .getNextDate(
                                            startPeriod.toLocalDateTime(LocalTime.MIDNIGHT))
                                    .toLocalDate();

                    // startDate and endDate begin as null and become the earliest start and the
                    // latest end over all date-keyed periods.
                    startDate = (LocalDate) CdMaths.min(startDate, startPeriod);
                    endDate = (LocalDate) CdMaths.max(endDate, endPeriod);
                }
            }
        }
        // If no period had a date key, no span is known and the buildings are returned unfiltered.
        if (startDate == null || endDate == null) {
            return (OlapTupleSet) building;
        }

        ArrayList filteredItem = new ArrayList();
        OlapTupleSet buildSet = (OlapTupleSet) building;
        OlapIterator<OlapTuple> iter = buildSet.getIterator(false);
        iter.reset();
        // Records whether at least one building was dropped; this chooses between building a new
        // set and returning the original.
        boolean isfiltering = false;
        OlapTuple tuple;
        while (null != (tuple = iter.next())) {
            OlapScalarEntity acquisition = tuple.getMember(0).getPropertyValue(null, "Acquisition Date");
            OlapScalarEntity selling = tuple.getMember(0).getPropertyValue(null, "Selling Date");
            // The acquisition property must be an OlapDateEntity and the selling property an
            // OlapDateTimeEntity, which is cut to its date; an absent or empty property counts as
            // no date.
            LocalDate acquisitionDate = acquisition == null || acquisition.isEmpty() ? null: ((OlapDateEntity)acquisition).value();
            LocalDate sellingDate = selling == null || selling.isEmpty() ? null: ((OlapDateTimeEntity)selling).value().toLocalDate();

            // A building is dropped if it was acquired after the span ends; a missing acquisition
            // date never drops it.
            if (acquisitionDate != null
                    && endDate.isBefore(acquisitionDate)) {
                isfiltering = true;
                continue;
            }
            // isBefore is strict, so a building sold on the span's first day is kept; a missing
            // selling date never drops it.
            if (sellingDate != null && sellingDate.isBefore(startDate)) {
                isfiltering = true;
                continue;
            }
            filteredItem.add(tuple);
        }
        // If any building was dropped, a new set holds the kept tuples, and it is empty when all
        // were dropped. Otherwise the flag picks between the empty set and the original set.
        if (isfiltering) {
            return OlapSetFactory.instance(filteredItem);
        } else {
            return emptyIfNotFiltering
                    ? OlapSetFactory.empty()
                    : (OlapTupleSet) building;
        }
    }

}
