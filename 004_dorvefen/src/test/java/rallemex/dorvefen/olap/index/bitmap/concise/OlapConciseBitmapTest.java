package rallemex.dorvefen.olap.index.bitmap.concise;

import org.junit.jupiter.api.Test;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapAggregation;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapFactory;
import rallemex.dorvefen.olap.index.bitmap.tor.IBitmapOrTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Bits set into CONCISE bitmaps, and the union of the OR tor.
 */
class OlapConciseBitmapTest {

	@Test
	void setBitInsideAOneSequenceWithAClearedBit() {
		// rows 0..99 but 3: the first three blocks are one one-sequence that records bit 3 as cleared
		OlapConciseBitmap.OlapNewBitmapBuilder builder = new OlapConciseBitmap.OlapNewBitmapBuilder();
		// Ranges are half open: rows 0, 1, 2 and 4 to 99 are set, 3 + 96 = 99 rows.
		builder.onRange(0, 3);
		builder.onRange(4, 100);
		OlapConciseBitmap bitmap = (OlapConciseBitmap) builder.getBitmap();
		assertFalse(bitmap.getBit(3));

		// bit 4 is already set: nothing changes
		bitmap.setBit(4);
		assertFalse(bitmap.getBit(3));
		// 99 is the 100 rows of 0..99 minus the cleared bit 3.
		assertEquals(99, bitmap.cardinality());

		// Setting the one cleared bit leaves all 100 rows set.
		bitmap.setBit(3);
		assertTrue(bitmap.getBit(3));
		assertEquals(100, bitmap.cardinality());
	}

	@Test
	void orTorKeepsItsPointsAndLeavesTheAddedBitmaps() {
		OlapConciseBitmap added = OlapConciseBitmap.bitmapOf(5, 6);
		IBitmapOrTor orTor = OlapBitmapAggregation.createOlapBitmapOrtor();

		orTor.addForOr(OlapBitmapFactory.createSingletonBitmapReadOnly(2));
		// The tor already answers with one bitmap added.
		assertEquals(1, orTor.asBitmap().cardinality());
		orTor.addForOr(added);
		// 1 + 2 = 3 bits: 2, 5 and 6.
		assertEquals(3, orTor.asBitmap().cardinality());

		// Points are still accepted after asBitmap has been read.
		orTor.addForOr(OlapBitmapFactory.createSingletonBitmapReadOnly(9));
		OlapBitmap union = orTor.asBitmap();
		assertEquals(4, union.cardinality());
		assertTrue(union.getBit(2) && union.getBit(5) && union.getBit(6) && union.getBit(9));
		// The union is not written into the added bitmap: it keeps its own two bits.
		assertEquals(2, added.cardinality());
	}
}
