package com.bravemex.core.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Looks up classes and declared members by name; members come back made accessible.
 */
public class ReflectionUtils {

    /**
     * Class.forName loads through this class's loader and runs the class's static initializers.
     */
    public static Class<?> getClass(String name) throws ClassNotFoundException {
        return Class.forName(name);
    }

    /**
     * Returns null when the class is absent.
     */
    public static Class<?> maybeGetClass(String name) {
        // Only a missing class gives null. Errors from loading or initializing still propagate.
        try {
            return getClass(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public static Field getField(Class<?> clazz, String name) throws NoSuchFieldException {
        // Declared fields only: a field inherited from a superclass throws NoSuchFieldException.
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    public static Method getMethod(Class<?> clazz, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        // Declared methods only, matched on exact parameter types. Inherited methods are not
        // found.
        Method method = clazz.getDeclaredMethod(name, parameterTypes);
        method.setAccessible(true);
        return method;
    }

    /**
     * Returns null when the method is absent.
     */
    public static Method maybeGetMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
        try {
            // Failures from setAccessible are not caught here.
            return getMethod(clazz, name, parameterTypes);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
