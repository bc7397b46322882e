/*
 * Serializes an alert outcome as a result-store payload of a single byte, 1 when alerted and 0
 * otherwise, which isLZ4 marks as uncompressed.
 */
package rallemex.dorvefen.olap.eval.alert;

import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreSerializer;

import java.io.IOException;
import java.io.OutputStream;

public class OlapAlertResultStoreSerializer extends OlapResultStoreSerializer
{
	private final boolean alerted;

	/**
	 * Constructor.
	 *
	 * @param alerted Whether alerted or not.
	 */
	public OlapAlertResultStoreSerializer(boolean alerted)
	{
		this.alerted = alerted;
	}

	@Override
	public boolean isLZ4()
	{
		return false;
	}

	@Override
	public void write(OutputStream out) throws IOException
	{
		out.write(alerted ? 1 : 0);
	}
}
