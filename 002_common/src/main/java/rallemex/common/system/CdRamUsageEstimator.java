/*
 * Estimates how many heap bytes objects, arrays and a few boxed, Joda and Trove types take, using
 * the header, reference, primitive and alignment sizes held in CdVirtualMachine. The generic
 * shallowSizeOf walks every non-static field of the class chain and rounds the total up to the
 * object alignment. Each field's end comes from an offset method invoked reflectively on
 * CdVirtualMachine.THE_UNSAFE when one is available; otherwise field widths are summed. Most
 * per-type sizeOf methods measure the first instance they get and store that shallow size in a
 * static field that holds -1 until then, so later calls skip reflection. Array and container
 * methods add a header plus element bytes to that base.
 */
package rallemex.common.system;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntObjectHashMap;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public abstract class CdRamUsageEstimator {

  /**
   * A null object gives 0, and arrays are rejected here; array sizes come from
   * shallowSizeOf(Object[]) and the sizeOf overloads instead.
   */
  public static long shallowSizeOf(Object obj) {
    if (obj == null) {
      return 0L;
    }
    final Class<?> clazz = obj.getClass();
    if (clazz.isPrimitive()) {
      return CdVirtualMachine.PRIMITIVE_SIZES.get(clazz).intValue();
    }
    if (clazz.isArray()) {
      throw new RuntimeException("internal error : shallowSizeOf does not expect an array");
    }

    // Superclass fields are walked too, because inherited fields live in the same instance; the
    // loop ends when getSuperclass returns null after Object.
    long size = CdVirtualMachine.NUM_BYTES_OBJECT_HEADER;
    Class cl = clazz;
    while (cl != null) {
      final Field[] fields = cl.getDeclaredFields();
      for (Field f : fields) {
        if (!Modifier.isStatic(f.getModifiers())) {
          // With real offsets each field yields its end position and the maximum is kept, so the
          // order in which fields are visited does not change the result.
          size = adjustForField(size, f);
        }
      }
      cl = cl.getSuperclass();
    }
    return alignObjectSize(size);
  }

  /**
   * Counts only the array itself, a header plus one reference per slot; the referenced elements
   * are not added.
   */
  public static long shallowSizeOf(Object[] arr) {
    return alignObjectSize(CdVirtualMachine.NUM_BYTES_ARRAY_HEADER
        + (long) CdVirtualMachine.NUM_BYTES_OBJECT_REF * arr.length);
  }

  /**
   * Rounds up to the next multiple of the alignment: with an alignment of 8, 17 becomes 24
   * (17+7=24, 24%8=0) and 16 stays 16 (16+7=23, 23-7=16).
   */
  public static long alignObjectSize(long size) {
    size += (long) CdVirtualMachine.NUM_BYTES_OBJECT_ALIGNMENT - 1L;
    return size - (size % CdVirtualMachine.NUM_BYTES_OBJECT_ALIGNMENT);
  }

  /**
   * Returns the new running size after one field. With the offset method, the result is the larger
   * of the size so far and the field's offset plus its width, so padding and field order are taken
   * from the VM. Without it, the width is simply added. A primitive uses its width from
   * PRIMITIVE_SIZES; any other type uses one reference. Any reflective failure becomes a
   * RuntimeException naming the class and field.
   */
  private static long adjustForField(long sizeSoFar, final Field f) {
    final Class<?> type = f.getType();
    final int fsize = type.isPrimitive() ? CdVirtualMachine.PRIMITIVE_SIZES.get(type).intValue() : CdVirtualMachine.NUM_BYTES_OBJECT_REF;

    if (CdVirtualMachine.OBJECT_FIELD_OFFSET_METHOD != null) {
      try {
        long offsetPlusSize = ((Number)
            CdVirtualMachine.OBJECT_FIELD_OFFSET_METHOD.invoke(CdVirtualMachine.THE_UNSAFE, f)).longValue() + fsize;
        return Math.max(sizeSoFar, offsetPlusSize);
      } catch (Exception ex) {
        throw new RuntimeException("internal error : RAM usage error ["+f.getDeclaringClass().getName()+"#"+f.getName()+"]", ex);
      }
    }
    else {
    return sizeSoFar + fsize;
    }
  }

//////////////////////////////////// ArrayList //////////////////////////////////////////////////////////////////////
  private static long SHALLOW_SIZE_OF_ARRAY = -1;
  /**
   * The ArrayList's own shallow size is cached from the first call. To it are added an array
   * header and one reference per element counted by size(); that added part is not aligned.
   */
  public static long shallowSizeOfEx(final @Nullable ArrayList arr) {
    if(arr == null){
      return 0L;
    }

    long size = SHALLOW_SIZE_OF_ARRAY != -1 ? SHALLOW_SIZE_OF_ARRAY : (SHALLOW_SIZE_OF_ARRAY = shallowSizeOf(arr));
    size += CdVirtualMachine.NUM_BYTES_ARRAY_HEADER + (long) CdVirtualMachine.NUM_BYTES_OBJECT_REF * arr.size();
    return size;
  }


  ///////////////////////////// Arrays //////////////////////////////////////////////////////////////////////////////

  public static long sizeOf(byte[] arr) {
    // One byte per element; for length 10 with header H the result is H+10 rounded up to the
    // alignment.
    return alignObjectSize(CdVirtualMachine.NUM_BYTES_ARRAY_HEADER  + 1L * arr.length);
  }

  public static long sizeOf(boolean[] arr) {
    return alignObjectSize(CdVirtualMachine.NUM_BYTES_ARRAY_HEADER  + 1L * arr.length);
  }

  public static long sizeOf(char[] arr) {
    return alignObjectSize(CdVirtualMachine.NUM_BYTES_ARRAY_HEADER  + 2L * arr.length);
  }

  /**
   * Counts a header plus two bytes per char of the string's length, as for a char array.
   */
  public static long sizeOf(String arr) {
    return alignObjectSize(CdVirtualMachine.NUM_BYTES_ARRAY_HEADER  + 2L * arr.length());
  }

  public static long sizeOf(short[] arr) {
    return alignObjectSize(CdVirtualMachine.NUM_BYTES_ARRAY_HEADER  + 2L * arr.length);
  }

  public static long sizeOf(int[] arr) {
    return alignObjectSize(CdVirtualMachine.NUM_BYTES_ARRAY_HEADER  + 4L * arr.length);
  }

  public static long sizeOf(float[] arr) {
    return alignObjectSize(CdVirtualMachine.NUM_BYTES_ARRAY_HEADER  + 4L * arr.length);
  }

  public static long sizeOf(long[] arr) {
    return alignObjectSize(CdVirtualMachine.NUM_BYTES_ARRAY_HEADER  + 8L * arr.length);
  }

  public static long sizeOf(double[] arr) {
    return alignObjectSize(CdVirtualMachine.NUM_BYTES_ARRAY_HEADER + 8L * arr.length);
  }

  //////////////////////////// Primitives ////////////////////////////////////////////////////////////////////////////////
  private static long SIZE_OF_BOOLEAN = -1;
  /**
   * Returns the cached size once it is measured; the first Boolean passed in decides it, and a
   * value other than -1 means it is already set.
   */
  public static long sizeOf(Boolean obj){
    return SIZE_OF_BOOLEAN != -1 ? SIZE_OF_BOOLEAN : (SIZE_OF_BOOLEAN = shallowSizeOf(obj));
  }

  private static long SIZE_OF_SHORT = -1;
  public static long sizeOf(Short obj){
    return SIZE_OF_SHORT != -1 ? SIZE_OF_SHORT : (SIZE_OF_SHORT = shallowSizeOf(obj));
  }

  private static long SIZE_OF_INT = -1;
  /**
   * Values within the VM's Integer cache range count as 0 bytes because those instances are
   * shared; a null argument throws NullPointerException when unboxed for the comparison.
   */
  public static long sizeOf(Integer obj){
    if(obj >= CdVirtualMachine.INTEGER_CACHE_MIN_VALUE
        && obj <= CdVirtualMachine.INTEGER_CACHE_MAX_VALUE){
      return 0;
    }
    return SIZE_OF_INT != -1 ? SIZE_OF_INT : (SIZE_OF_INT = shallowSizeOf(obj));
  }

  private static long SIZE_OF_LONG = -1;
  /**
   * Like the Integer case, with 0 bytes for values within the Long cache range.
   */
  public static long sizeOf(Long obj){
    if(obj >= CdVirtualMachine.LONG_CACHE_MIN_VALUE
        && obj <= CdVirtualMachine.LONG_CACHE_MAX_VALUE){
      return 0;
    }
    return SIZE_OF_LONG != -1 ? SIZE_OF_LONG : (SIZE_OF_LONG = shallowSizeOf(obj));
  }

  private static long SIZE_OF_FLOAT = -1;
  public static long sizeOf(Float obj){
    return SIZE_OF_FLOAT != -1 ? SIZE_OF_FLOAT : (SIZE_OF_FLOAT = shallowSizeOf(obj));
  }

  private static long SIZE_OF_DOUBLE = -1;
  public static long sizeOf(Double obj){
    return SIZE_OF_DOUBLE != -1 ? SIZE_OF_DOUBLE : (SIZE_OF_DOUBLE = shallowSizeOf(obj));
  }

  /////////////////////////// Joda //////////////////////////////////////////////////////////////////////////////////
  private static long SIZE_OF_LOCAL_DATE = -1;
  /**
   * The shallow LocalDate size is cached after the first call; objects it refers to are not
   * counted.
   */
  public static long sizeOf(LocalDate obj){
    return SIZE_OF_LOCAL_DATE != -1 ? SIZE_OF_LOCAL_DATE : (SIZE_OF_LOCAL_DATE = shallowSizeOf(obj));
  }

  private static long SIZE_OF_LOCAL_DATE_TIME = -1;
  public static long sizeOf(LocalDateTime obj){
    return SIZE_OF_LOCAL_DATE_TIME != -1 ? SIZE_OF_LOCAL_DATE_TIME : (SIZE_OF_LOCAL_DATE_TIME = shallowSizeOf(obj));
  }

/////////////////////////// Trove ///////////////////////////////////////////////////////////////////////////////
  private static long SHALLOW_SIZE_OF_TINT_ARRAY_LIST = -1;
  /**
   * The length comes from the caller, not from obj. The cached shallow size gets twice an aligned
   * int array of that length added; with length 4 and header H that is 2 × align(H+16).
   */
  public static long sizeOf(TIntArrayList obj, int length){
    long size = SHALLOW_SIZE_OF_TINT_ARRAY_LIST != -1 ? SHALLOW_SIZE_OF_TINT_ARRAY_LIST : (SHALLOW_SIZE_OF_TINT_ARRAY_LIST = shallowSizeOf(obj));
    size += (1L * 2 * alignObjectSize(CdVirtualMachine.NUM_BYTES_ARRAY_HEADER  + 4L * length));
    return size;
  }

  private static long SHALLOW_SIZE_OF_TINT_HASHMAP = -1;
  /**
   * Adds two aligned reference arrays of valueLength slots and two aligned int arrays of setLength
   * ints to the cached shallow map size; entry values themselves are not counted.
   */
  public static <V> long sizeOf(TIntObjectHashMap obj, int valueLength, int setLength){
    long size = SHALLOW_SIZE_OF_TINT_HASHMAP != -1 ? SHALLOW_SIZE_OF_TINT_HASHMAP : (SHALLOW_SIZE_OF_TINT_HASHMAP = shallowSizeOf(obj));
    size += (1L * 2 * alignObjectSize(CdVirtualMachine.NUM_BYTES_ARRAY_HEADER + (long) CdVirtualMachine.NUM_BYTES_OBJECT_REF * valueLength));
    size += (1L * 2 * alignObjectSize(CdVirtualMachine.NUM_BYTES_ARRAY_HEADER + 4L * setLength));
    return size;
  }
}
