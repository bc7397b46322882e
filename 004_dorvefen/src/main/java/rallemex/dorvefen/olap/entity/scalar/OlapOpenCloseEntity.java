/*
 * Declares an empty public class in the scalar entity package, without members.
 */
package rallemex.dorvefen.olap.entity.scalar;

public class OlapOpenCloseEntity
{
}
