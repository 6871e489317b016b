/*
 * Resolves classes, methods and fields by the string an EncodedString returns. Any failed lookup
 * is reported as ClassNotFoundException, with "Class.member" as the message and the original
 * exception as its cause.
 */
package com.intel.android.integrity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection lookups by EncodedString names. A public member is found first, else a declared one,
 * made accessible.
 */
public final class ReflectionHelper {
    private ReflectionHelper() {
    }

    public static Class<?> loadClass(EncodedString name) throws ClassNotFoundException {
        return Class.forName(name.decode());
    }

    public static Method getClassMethod(Class<?> clazz, EncodedString name, Class<?>[] parameterTypes) throws ClassNotFoundException {
        final String methodName = name.decode();
        try {
            // getMethod sees public methods, inherited ones included. The fallback
            // getDeclaredMethod sees any visibility, but only on this class and not its
            // superclasses.
            return clazz.getMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException e) {
            try {
                final Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
                // Without this, invoking a private or protected method found here would throw
                // IllegalAccessException.
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e2) {
                throw new ClassNotFoundException(clazz.getName() + "." + methodName, e2);
            }
        }
    }

    public static Method getObjectMethod(Object object, EncodedString name, Class<?>... parameterTypes) throws ClassNotFoundException {
        return getClassMethod(object.getClass(), name, parameterTypes);
    }

    public static Field getField(Object object, EncodedString name) throws ClassNotFoundException {
        final String fieldName = name.decode();
        try {
            // Looks up public fields only, inherited ones included; there is no declared-field
            // fallback here.
            return object.getClass().getField(fieldName);
        } catch (NoSuchFieldException e) {
            throw new ClassNotFoundException(object.getClass().getName() + "." + fieldName, e);
        }
    }
}
