/*
 * Per-level memory stats. The constructor fixes the member count and most RAM components, while
 * name and key sizes are filled in afterwards through setNameAnKeySize. getRamSize adds all nine
 * components together.
 */
package rallemex.dorvefen.olap.schema.stats;

public class OlapLevelStats {
	private final String name;
	private final long memberCount;

	private final long memberRamSize;
	private final long parentRamSize;
	private final long bitmapRamSize;
	/**
	 * These four fields are not final and stay 0 until setNameAnKeySize is called, so getRamSize
	 * undercounts before then.
	 */
	private long nameRamSize;
	private long nameSortedRamSize;
	private long keyRamSize;
	private long keySortedRamSize;
	private final long propertyRamSize;
	private final long noBaseSize;
	private final boolean isHollow;

	public OlapLevelStats(String name, long memberCount, long memberRamSize, long parentRamSize, long bitmapRamSize,
						  long propertyRamSize, long noBaseSize, boolean isHollow) {
		this.name = name;
		this.memberCount = memberCount;

		this.memberRamSize = memberRamSize;
		this.parentRamSize = parentRamSize;
		this.bitmapRamSize = bitmapRamSize;

		this.propertyRamSize = propertyRamSize;
		this.noBaseSize = noBaseSize;
		this.isHollow = isHollow;
	}

	/**
	 * Returns this so it can be chained onto construction, as in new
	 * OlapLevelStats(...).setNameAnKeySize(...). A second call overwrites all four values.
	 */
	public OlapLevelStats setNameAnKeySize(long nameRamSize, long nameRamSortedSize, long keyRamSize,
										   long keySortedRamSize) {
		this.nameRamSize = nameRamSize;
		nameSortedRamSize = nameRamSortedSize;
		this.keyRamSize = keyRamSize;
		this.keySortedRamSize = keySortedRamSize;
		return this;
	}

	public String getName() {
		return name;
	}

	public long getMemberCount() {
		return memberCount;
	}

	public long getMemberRamSize() {
		return memberRamSize;
	}

	public long getParentRamSize() {
		return parentRamSize;
	}

	public long getBitmapRamSize() {
		return bitmapRamSize;
	}

	public long getNameRamSize() {
		return nameRamSize;
	}

	public long getNameSortedRamSize() {
		return nameSortedRamSize;
	}

	public long getKeyRamSize() {
		return keyRamSize;
	}

	public long getKeySortedRamSize() {
		return keySortedRamSize;
	}

	public long getPropertyRamSize() {
		return propertyRamSize;
	}

	public long getNoBaseSize() {
		return noBaseSize;
	}

	/**
	 * Sums every size component but not memberCount. For example, member 100, bitmap 40, name 20,
	 * parent 10, name sorted 5, key 8, key sorted 4, property 3 and no-base 0 give 190.
	 */
	public long getRamSize() {
		return memberRamSize + bitmapRamSize + nameRamSize + parentRamSize + nameSortedRamSize + keyRamSize +
			keySortedRamSize + propertyRamSize + noBaseSize;
	}

	public boolean isHollow() {
		return isHollow;
	}
}
