/*
 * Fact bitmap storage for one schema. It creates bitmaps (empty, all ones over a row count, a
 * single range, or for a sub cube) and AND and OR combinators. It also gives per-member bitmaps
 * through separate read and write accessors, plus the row count.
 */
package rallemex.dorvefen.olap.facts;

import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.subcube.OlapSubCubeEntity;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.tor.IBitmapAndTor;
import rallemex.dorvefen.olap.index.bitmap.tor.IBitmapOrTor;

public interface IOlapFactBitmapContainer
{
	String getSchemaName();

	IBitmapAndTor createOlapBitmapAndtor();

	IBitmapOrTor createOlapBitmapOrtor();

	OlapBitmap createBitmap();

	OlapBitmap createBitmap(OlapSubCubeEntity subCube);
	
	OlapBitmap getForRead(OlapMember member);

	OlapBitmap getForWrite(OlapMember member);

	int getRowCount();

	OlapBitmap createBitmapAllOnes(int rowCount);

	OlapBitmap createBitmapSingleRange(long from, long until);

	OlapBitmap createEmptyBitmap();
}
