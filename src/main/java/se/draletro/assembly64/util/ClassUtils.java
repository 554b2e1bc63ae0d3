package se.draletro.assembly64.util;

import java.lang.reflect.Constructor;
import java.util.Arrays;

/**
 * Reflection helpers for GuiUtils2's controller factory and init lookup.
 */
public class ClassUtils {

  private ClassUtils() {
  }

  /**
   * True if the class has a public (possibly inherited) method of that name.
   */
  public static boolean hasMethod(Class<?> type, String name) {
    return Arrays.stream(type.getMethods()).anyMatch(m -> m.getName().equals(name));
  }

  /**
   * The first public constructor whose parameters accept the arguments: null for any reference
   * type, a lambda for anything, otherwise assignable with autoboxing (the rule of
   * GuiUtils2.examine).
   */
  public static Constructor<?> resolveConstructor(Class<?> type, Object... args) {
    Object[] a = args == null ? new Object[0] : args;
    for (Constructor<?> c : type.getConstructors()) {
      Class<?>[] params = c.getParameterTypes();
      if (params.length != a.length) {
        continue;
      }
      boolean ok = true;
      for (int i = 0; i < params.length && ok; i++) {
        Object arg = a[i];
        ok = arg == null ? !params[i].isPrimitive()
            : arg.getClass().getName().contains("$$Lambda")
                || org.apache.commons.lang3.ClassUtils.isAssignable(arg.getClass(), params[i], true);
      }
      if (ok) {
        return c;
      }
    }
    throw new IllegalArgumentException("No public constructor of " + type.getName() + " accepts "
        + Arrays.toString(Arrays.stream(a).map(o -> o == null ? null : o.getClass().getSimpleName()).toArray()));
  }
}
