// Stand-in for the maker's lang library: reflective access to declared fields and methods.
package org.gardavan.lang.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public abstract class ReflectionUtils {

    // Finds a declared field in the class or its superclasses
    public static Field getField(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("No field " + name + " in " + clazz.getName());
    }

    // Reads a field, also a private or static one (target null)
    public static Object getFieldValue(Class<?> clazz, String name, Object target) {
        Field field = getField(clazz, name);
        try {
            field.setAccessible(true);
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    // Finds a declared method in the class or its superclasses
    public static Method getMethod(Class<?> clazz, String name, Class<?>[] parameterTypes) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name, parameterTypes);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("No method " + name + " in " + clazz.getName());
    }
}
