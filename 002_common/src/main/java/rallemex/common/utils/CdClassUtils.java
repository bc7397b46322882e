/*
 * Reflection and null-handling helpers: comparing and coalescing nullable values, walking class
 * and interface hierarchies, reading annotations, checking a method's parameter and return types,
 * creating instances through a no-arg constructor, and reading or writing fields whatever their
 * access. Most failures are raised as CdRuntimeException, many of them carrying a CdCommonError
 * code with the class or field involved. Instead, getMethod returns null and getDeclaredField
 * throws NoSuchFieldException. The methods hold no state and do not depend on each other, except
 * getSupersR, which hands its recursion to doGetSupersR.
 */
package rallemex.common.utils;

import rallemex.common.exception.CdCommonError;
import rallemex.common.exception.CdCommonErrorCode;
import rallemex.common.exception.CdRuntimeException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

public abstract class CdClassUtils {
  /**
   * Null-safe equality check.
   */
  public static <T> boolean equals(@Nullable T left, @Nullable T right){
    // When either side is null or both are the same reference, identity decides: two nulls give
    // true and a single null gives false; otherwise left.equals(right) decides.
    if(left == null || right == null || left == right){
      return left == right;
    }
    return left.equals(right);
  }

  /**
   * Keeps the text after the last dot, so "a.b.C" gives "C". With no dot, lastIndexOf returns -1
   * and the +1 makes the whole string stay; a null name gives the literal "null".
   */
  public static String getSimpleName(String className){
    if(className == null){
      return "null";
    }
    return className.substring(className.lastIndexOf(".")+1);
  }

  /**
   * Like calling Class.getSuperclass() recursively will return the super interfaces too which implemente the up to
   * @param <T>
   * @param from the class to start
   * @param upTo the up to class(interface)
   * @return all the class (and the interface) that implement the up to class(interface)
   */
  public static <T> List<Class<T>> getSupersR(Class<? extends T> from, Class<T> upTo){
    // A start class that is not a subtype of upTo gives an empty list without any walking.
    if(!upTo.isAssignableFrom(from)){
      return Collections.emptyList();
    }

    List<Class<T>> classes = new ArrayList<>();
    doGetSupersR(classes, from, upTo);
    return classes;
  }

  /**
   * Walks depth first, adding from before its superclass chain and then its interfaces. Branches
   * not assignable to upTo are pruned, and the contains check keeps an interface reached along two
   * paths from being added twice. For example, from ArrayList with upTo List this gives ArrayList,
   * AbstractList, List, while AbstractCollection and RandomAccess are pruned.
   */
  private static <T> void doGetSupersR(List<Class<T>> classes, Class from, Class<T> upTo){
    if(upTo.isAssignableFrom(from) && !classes.contains(from)){
      classes.add(from);

      Class xclass = from.getSuperclass();
      if(xclass != null){
        doGetSupersR(classes, xclass, upTo);
      }

      Class[] xintfs = from.getInterfaces();
      if(xintfs != null){
        for(Class xintf:xintfs){
          doGetSupersR(classes, xintf, upTo);
        }
      }
    }
  }

  /**
   * Looks only at annotations that Class.getAnnotation reports for clazz; a missing annotation
   * raises CdRuntimeException rather than returning null.
   */
  public static <A extends Annotation> A getExistingAnnotation(Class clazz, Class<A> annotation){
    Annotation an = clazz.getAnnotation(annotation);
    if(an == null){
      throw new CdRuntimeException("Unable to find annotation ["+annotation+"] in class ["+clazz+"]");
    }
    return (A) an;
  }


  /**
   * Types are compared by identity, so they must match exactly in order: a subtype does not match,
   * and int.class differs from Integer.class. A count mismatch is reported before any type check.
   */
  public static void assertMethodParameterTypes(Method method, Class ... paramTypes){
    Class<?>[] methodParamTypes = method.getParameterTypes();

    if(methodParamTypes.length == 0
        && (paramTypes == null || paramTypes.length != 0)){
      throw new CdRuntimeException("Expected no parameters in method["+method+"]");
    }
    if(methodParamTypes.length != paramTypes.length){
      throw new CdRuntimeException("Expected ["+methodParamTypes.length+"] parameters in method["+method+"], got ["+paramTypes.length+"]");
    }

    for(int i = 0; i < methodParamTypes.length; i++){
      Class<?> methodParamType = methodParamTypes[i];
      Class<?> paramType = paramTypes[i];

      if(methodParamType != paramType){
        throw new CdRuntimeException("Different parameters types method["+method+"], got ["+paramTypes.length+"] at pos ["+i+"]");
      }
    }
  }

  /**
   * The raw return class must be identical to returnType. Generic arguments are checked only when
   * genericType is non-empty and the declared return type is parameterized; otherwise that part is
   * skipped. Each argument must be the very same Type object, so a Class matches a plain argument
   * such as String in List<String>, but not a wildcard or a nested parameterized type.
   */
  public static void assertMethodReturnType(Method method,
                                            Class returnType,
                                            Class  ... genericType){
    Class<?> methodReturnType = method.getReturnType();
    if(methodReturnType != returnType){
      throw new CdRuntimeException("Expected ["+returnType+"] return class is different from the one defined ["+methodReturnType+"] in the method ["+method+"]");
    }

    Type generic = method.getGenericReturnType();
    if(genericType != null && genericType.length != 0){
      if(generic instanceof ParameterizedType){
        ParameterizedType parameterizedType = (ParameterizedType) generic;
        Type[] types = parameterizedType.getActualTypeArguments();
        if(types.length != genericType.length){
          throw new CdRuntimeException("Expected same generic type numbers,in the method ["
              +method+"]: expected ["+types.length+"], got ["+genericType.length+"]");
        }
        for(int i = 0; i < types.length; i++){
          Type type = types[i];
          Type gtype = genericType[i];
          if(gtype != type){
            throw new CdRuntimeException("Expected ["+Arrays.toString(genericType)
                +"] return generic type is different from the one defined ["+parameterizedType+"] in the method [" + method + "]");
          }
        }
      }
    }
  }

  /**
   * Collects static and instance fields declared by aClass and each superclass below Object, with
   * subclass fields first; the do-while makes sure aClass itself is always read.
   */
  public static List<Field> getAllDeclaredFields(Class aClass){
    List<Field> fields = new ArrayList<>();
    Class clazz = aClass;
    do {
      fields.addAll(Arrays.asList(clazz.getDeclaredFields()));
      clazz = clazz.getSuperclass();
    }while(clazz != Object.class);

    return fields;
  }

  /**
   * Looks only at fields declared directly in fromClass, not its superclasses, and keeps static
   * ones whose declared type is ofType or a subtype of it.
   */
  public static List<Field> getAllDeclaredStaticFields(Class ofType, Class fromClass){
    Field[] fields = fromClass.getDeclaredFields();
    List<Field> staticFields = new ArrayList<>();
    for(int idx = 0; idx < fields.length; idx++){
      Field field = fields[idx];
      if(Modifier.isStatic(field.getModifiers()) && ofType.isAssignableFrom(field.getType())){
        staticFields.add(field);
      }
    }
    return staticFields;
  }

  /**
   * Reads the annotation through Class.getAnnotation and throws CdRuntimeException if it is
   * absent.
   */
  public static <A extends Annotation> A getAnnotation(Class clazz, Class<A> annotation){
    Annotation an = clazz.getAnnotation(annotation);
    if(an != null){
      return (A) an;
    }

    throw new CdRuntimeException("Missing annotation ["+annotation+"] in class ["+clazz+"]");
  }

    /**
     * Checks only the interfaces clazz itself declares, in declaration order, and returns the
     * first match; superinterfaces and interfaces of superclasses are not searched.
     */
    public static <A extends Annotation> A getAnnotationOnInterface(Class clazz, Class<A> annotation) {
        Class<?>[] interfaces = clazz.getInterfaces();
        for (Class<?> aInterface : interfaces) {
            Annotation an = aInterface.getAnnotation(annotation);
            if(an != null){
                return (A) an;
            }
        }
        throw new CdRuntimeException("Missing annotation ["+annotation+"] in class ["+clazz+"]");
    }

  /**
   * Interfaces, annotations, enums and primitives are rejected up front. The constructor is then
   * made accessible, so private no-arg constructors work too, and each reflective failure maps to
   * its own error code. An exception thrown by the constructor arrives as
   * InvocationTargetException and its message is passed into the error.
   */
  public static <T> T instantiateClass(Class<T> clazz){
    if(clazz.isInterface() || clazz.isAnnotation() || clazz.isEnum() || clazz.isPrimitive()){
      throw new CdRuntimeException(new CdCommonError(CdCommonErrorCode.TYPE_CANNOT_BE_INSTANTIATED, clazz));
    }

    try {
      Constructor constructor = clazz.getDeclaredConstructor();
      constructor.setAccessible(true);
      return (T) constructor.newInstance();
    } catch (NoSuchMethodException e) {
      throw new CdRuntimeException(e, new CdCommonError(CdCommonErrorCode.CLASS_WITHOUT_DEFAULT_CONSTRUCTOR, clazz));
    } catch (InvocationTargetException e) {
      throw new CdRuntimeException(e, new CdCommonError(CdCommonErrorCode.UNABLE_TO_INVOKE_CLASS_CONSTRUCTOR, clazz, e.getLocalizedMessage()));
    } catch (InstantiationException e) {
      throw new CdRuntimeException(e, new CdCommonError(CdCommonErrorCode.IMPOSSIBLE_TO_INSTANTIATE_ABSTRACT_CLASS, clazz));
    } catch (IllegalAccessException e) {
      throw new CdRuntimeException(e, new CdCommonError(CdCommonErrorCode.ACCESS_TO_THE_CONSTRUCTOR_DENIED, clazz));
    }
  }

  /**
   * The finally block restores the previous accessible flag, so the field is left as it was found
   * even when the set fails.
   */
  public static void setFieldValue(Field field, Object object, Object value){
    boolean isAccessible = field.isAccessible();
    try {
      field.setAccessible(true);
      field.set(object, value);
    } catch (IllegalAccessException e) {
      throw new CdRuntimeException(e, new CdCommonError(CdCommonErrorCode.FIELD_VALUE_CANNOT_BE_SET, field.getName(), value.toString()));
    }
    finally {
      field.setAccessible(isAccessible);
    }

  }

  /**
   * Returns the field's value for object, or the static value when the field is static, restoring
   * the accessible flag afterwards as setFieldValue does.
   */
  public static Object getFieldValue(Field field, Object object){
    boolean isAccessible = field.isAccessible();

    try {
      field.setAccessible(true);
      return field.get(object);
    } catch (IllegalAccessException e) {
      throw new CdRuntimeException(e, new CdCommonError(CdCommonErrorCode.FIELD_VALUE_CANNOT_BE_GET, field.getName()));
    }
    finally {
      field.setAccessible(isAccessible);
    }
  }

  /**
   * Searches clazz and then each superclass below Object. The most derived match wins, so a
   * subclass field hides a same-named field further up. Misses at each level are swallowed, and
   * the final exception names the starting class.
   */
  public static Field getDeclaredField(Class<?> clazz, String name) throws NoSuchFieldException {
    for (Class internalClazz = clazz; internalClazz != Object.class; internalClazz = internalClazz.getSuperclass()) {
      try {
        Field declaredField = internalClazz.getDeclaredField(name);
        if(declaredField == null){
          continue;
        }
        return declaredField;
      } catch (NoSuchFieldException e) {}
    }
    throw new NoSuchFieldException("Missing field ["+name+"] from class ["+clazz.getName()+"]");
  }

  /**
   * Returns null when the class's protection domain has no code source.
   */
  public static @Nullable URL getClassLocation(Class clazz) {
    CodeSource codeSource = clazz.getProtectionDomain().getCodeSource();
    return codeSource == null ? null : codeSource.getLocation();
  }
  /**
   * Finds only public methods with no parameters, inherited ones included. A missing class or
   * method gives null instead of an exception, and Class.forName also initializes the class.
   */
  public static @Nullable Method getMethod(String className, String methodName){
    try {
      Class<?> clazz = Class.forName(className);
      return clazz.getMethod(methodName);
    } catch (ClassNotFoundException e) {
      return null;
    } catch (NoSuchMethodException e) {
      return null;
    }
  }

  /**
   * "a.b.c" gives "a.b". A name without a dot, a name like ".a" whose parent would be empty, and
   * any input for which CdStringUtils.isEmpty holds all give null.
   */
  public static @Nullable String getParentPackageName(String packageName){
    if(CdStringUtils.isEmpty(packageName)){
      return null;
    }
    int dotPos = packageName.lastIndexOf(".");
    if(dotPos == -1){
      return null;
    }
    String parent = packageName.substring(0, dotPos);

    return CdStringUtils.isEmpty(parent) ? null : parent;
  }

  /**
   * Null sorts first: two nulls give 0, (null, x) gives -1, (x, null) gives 1, and otherwise
   * v1.compareTo(v2) decides.
   */
  public static int compareTo(@Nullable Comparable v1, @Nullable Comparable v2){
    return v1 == null ? v2 == null ? 0:-1 : v2 == null ? 1 : v1.compareTo(v2);
  }


  /**
   * The function runs only for a non-null t, and its result is returned as is, even if that result
   * is null.
   */
  public static <R,T> R coales(T t, Function<T, R> funIfNotNull, R valueIfNull){
    if(t == null){
      return valueIfNull;
    }
    return funIfNotNull.apply(t);
  }

}
