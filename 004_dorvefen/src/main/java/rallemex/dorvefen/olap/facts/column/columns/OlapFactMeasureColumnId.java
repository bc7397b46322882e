/*
 * Identifies a measure column by cube, measure group and measure name, and carries a flag for the
 * distinct-count variant. The flag is only set true through the protected constructor, which
 * copyForDistinctCountTransform uses. getColumnName yields the measure name alone. Both log and
 * plain string forms reuse the error text.
 */
package rallemex.dorvefen.olap.facts.column.columns;

public class OlapFactMeasureColumnId extends OlapFactMeasureColumnWithMeasureGroup {
	private final           String  measureName;
	private                 boolean distinctCount;

	public OlapFactMeasureColumnId( String cubeName, String measureGroupName, String measureName ) {
		this( cubeName, measureGroupName, measureName, false );
	}

	protected OlapFactMeasureColumnId( String cubeName, String measureGroupName, String measureName, boolean distinctCount ) {
		super( cubeName, measureGroupName );
		this.measureName   = measureName;
		this.distinctCount = distinctCount;
	}

	@Override
	public OlapFactMeasureColumnId copyForDistinctCountTransform() {
		return new OlapFactMeasureColumnId( cubeName, measureGroupName, measureName, true );
	}

	public String getMeasureName() {
		return measureName;
	}

	@Override
	public boolean isDistinctCount() {
		return distinctCount;
	}

	@Override
	public String getColumnName() {
		return measureName;
	}

	@Override
	public String toStringForError() {
		// For cube C, group G, measure M this gives "[cube:C] [measureGroup:G] [measure:M]", plus
		// " [distinctCount]" when flagged.
		return "[cube:" + cubeName + "] [measureGroup:" + measureGroupName + "] [measure:" + measureName + "]" + ( distinctCount ? " [distinctCount]" : "" );
	}

	@Override
	public String toStringForLogs() {
		return toStringForError();
	}

	@Override
	public String toString() {
		return this.toStringForError();
	}
}
