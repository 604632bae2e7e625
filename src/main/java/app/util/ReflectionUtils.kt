/*
 * Wraps class loading, method lookup and reflective calls so that the expected reflection failures
 * return null instead of throwing. Each function first returns null if CrashShieldHandler flags
 * ReflectionUtils as crashing. It then catches the lookup-specific exception to return null, and
 * passes any other Throwable to the handler before also returning null. The results chain in
 * order: a Class from classForName or loadClassWithContext, a Method from one of the lookups, then
 * invokeMethodSafe, with a null check needed at each step.
 */
package app.util

import android.content.Context
import com.facebook.internal.instrument.crashshield.CrashShieldHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

/** Provides helpers to make reflection safe. */
object ReflectionUtils {

  @JvmStatic
  fun classForName(className: String): Class<*>? {
    if (CrashShieldHandler.isObjectCrashing(ReflectionUtils::class.java)) {
      return null
    }
    try {
      return try {
        Class.forName(className)
      } catch (cnfe: ClassNotFoundException) {
        null
      }
    } catch (t: Throwable) {
      CrashShieldHandler.handleThrowable(t, ReflectionUtils::class.java)
    }
    return null
  }

  /**
   * Uses the given context's class loader; unlike Class.forName, loadClass does not run the
   * class's static initializers.
   */
  @Suppress("SameParameterValue")
  @JvmStatic
  fun loadClassWithContext(context: Context, className: String): Class<*>? {
    if (CrashShieldHandler.isObjectCrashing(ReflectionUtils::class.java)) {
      return null
    }
    try {
      return try {
        context.classLoader.loadClass(className)
      } catch (cnfe: ClassNotFoundException) {
        null
      }
    } catch (t: Throwable) {
      CrashShieldHandler.handleThrowable(t, ReflectionUtils::class.java)
    }
    return null
  }

  /**
   * getDeclaredMethod finds methods of any visibility declared on clazz itself but not inherited
   * ones, while getPublicMethodSafe below finds public methods including inherited ones.
   */
  @JvmStatic
  fun getDeclaredMethodSafe(clazz: Class<*>, methodName: String, vararg parameterTypes: Class<*>?): Method? {
    if (CrashShieldHandler.isObjectCrashing(ReflectionUtils::class.java)) {
      return null
    }
    try {
      return try {
        clazz.getDeclaredMethod(methodName, *parameterTypes)
      } catch (nsme: NoSuchMethodException) {
        null
      }
    } catch (t: Throwable) {
      CrashShieldHandler.handleThrowable(t, ReflectionUtils::class.java)
    }
    return null
  }

  @JvmStatic
  fun getPublicMethodSafe(clazz: Class<*>, methodName: String, vararg parameterTypes: Class<*>?): Method? {
    if (CrashShieldHandler.isObjectCrashing(ReflectionUtils::class.java)) {
      return null
    }
    try {
      return try {
        clazz.getMethod(methodName, *parameterTypes)
      } catch (nsme: NoSuchMethodException) {
        null
      }
    } catch (t: Throwable) {
      CrashShieldHandler.handleThrowable(t, ReflectionUtils::class.java)
    }
    return null
  }

  @JvmStatic
  fun invokeMethodSafe(clazz: Class<*>, method: Method, obj: Any?, vararg args: Any?): Any? {
    if (CrashShieldHandler.isObjectCrashing(ReflectionUtils::class.java)) {
      return null
    }
    try {
      // A null obj passes through uncast for static methods; a wrong-typed obj throws
      // ClassCastException, which reaches the outer handler and returns null.
      val castObj: Any? = obj?.run(clazz::cast)
      return try {
        method.invoke(castObj, *args)
      } catch (iae: IllegalAccessException) {
        null
      } catch (ite: InvocationTargetException) {
        null
      }
    } catch (t: Throwable) {
      CrashShieldHandler.handleThrowable(t, ReflectionUtils::class.java)
    }
    return null
  }
}
