/*
 * Wraps a ready byte array whose isLZ4 flag sends it through OlapLZ4Helper.compress in
 * OlapResultStore.addResult, while write copies the bytes out unchanged.
 */
package rallemex.dorvefen.olap.eval.cache.result.store;

import java.io.IOException;
import java.io.OutputStream;

public class OlapResultSimpleStoreSerializer extends OlapResultStoreSerializer {
  private final byte[] value;

  public OlapResultSimpleStoreSerializer(byte[] value) {
    this.value = value;
  }

  @Override
  public boolean isLZ4() {
    return true;
  }

  @Override
  public void write(OutputStream out) throws IOException {
    out.write(value);
  }
}
