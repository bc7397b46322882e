/*
 * Wraps a data source as a connection with an open flag, so that subclasses only supply onOpen and
 * onClose. open calls onOpen once and then marks the connection open until close clears the flag.
 * openForCheckConnection opens the connection and then runs an optional subclass hook.
 * assertIsOpen lets subclasses reject use of a closed connection, and equality is fixed to object
 * identity.
 */
package rallemex.dorvefen.builder.datasource;

import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.model.def.IOlapBuilderConnection;
import rallemex.dorvefen.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import org.jetbrains.annotations.Nullable;

public abstract class OlapBuilderAbstractConnection<DATASOURCE extends OlapBuilderBaseDataSource>
                implements IOlapBuilderConnection
{
  protected final DATASOURCE dataSource;

  private boolean isOpen;

  public OlapBuilderAbstractConnection(DATASOURCE dataSource)
  {
    this.dataSource = dataSource;
    this.isOpen     = false;
  }

  @Override
  public boolean isInvalid()
  {
    return false;
  }

  @Override
  public DATASOURCE getDataSource()
  {
    return dataSource;
  }

  protected void forceIsOpen()
  {
    isOpen = true;
  }

  @SuppressWarnings("RedundantThrows")
  @Override
  public final void openForCheckConnection(OlapRuntimeContext context) throws OlapBuilderErrorException
  {
    // The connection must be open before the check hook runs, so the hook can rely on state that
    // onOpen set up.
    open(context);
    openForCheckConnectionEx();
  }

  @SuppressWarnings("RedundantThrows")
  protected void openForCheckConnectionEx() throws OlapBuilderErrorException
  {}

  @SuppressWarnings("RedundantThrows")
  @Override
  public void open(@Nullable OlapRuntimeContext context) throws OlapBuilderErrorException
  {
    // The flag is set only after onOpen returns, so if onOpen throws the connection stays closed
    // and the next open call tries again.
    if (!isOpen) {
      onOpen(context);
      isOpen = true;
    }
  }

  @Override
  public void close()
  {
    // The flag is cleared before onClose runs, so the connection reports closed even if onClose
    // throws.
    isOpen = false;
    onClose();
  }

  protected abstract void onOpen(OlapRuntimeContext context) throws OlapBuilderErrorException;

  protected abstract void onClose();

  @Override
  public boolean isClosed()
  {
    return !isOpen;
  }

  protected void assertIsOpen()
  {
    if (!isOpen) {
      throw new OlapBuilderErrorException(OlapBuilderErrorCode.CONNECTION_CLOSED, dataSource.getName());
    }
  }

  /**
   * Both methods are final and use identity, so two connections on the same data source are never
   * equal.
   */
  @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
  @Override
  public final boolean equals(Object obj)
  {
    return super.equals(obj);
  }

  @Override
  public final int hashCode()
  {
    return super.hashCode();
  }
}
