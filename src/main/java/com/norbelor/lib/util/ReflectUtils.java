/*
 * Finds methods by walking up a class's superclass chain, makes them accessible, and calls them on
 * a receiver, or statically with a null receiver.
 */
package com.norbelor.lib.util;

import java.lang.reflect.Method;

/**
 * Reaches methods that are hidden or not public. Every failure gives null.
 */
public class ReflectUtils {

    public static Method getMethod(String className, String name, Class<?>... parameterTypes) {
        try {
            return getDeclaredMethod(Class.forName(className), name, parameterTypes);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Looks in cls and then in its superclasses; the method found is made accessible.
     */
    public static Method getDeclaredMethod(Class<?> cls, String name, Class<?>... parameterTypes) {
        for (Class<?> c = cls; null != c; c = c.getSuperclass()) {
            try {
                // getDeclaredMethod needs exact parameter types; the most-derived class is
                // searched first, so a subclass's declaration hides its parent's.
                final Method method = c.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
            }
        }
        return null;
    }

    public static Object invokeMethod(Object receiver, Method method, Object... args) {
        try {
            // Exceptions thrown by the called method are caught too, so null can mean failure, a
            // null result or a void method.
            return method.invoke(receiver, args);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Calls the first method of that name that takes as many arguments as given.
     */
    public static Object invokeMethod(Object receiver, String name, Object... args) {
        for (Class<?> c = receiver.getClass(); null != c; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                // Matches name and argument count only. With several such overloads,
                // getDeclaredMethods lists them in no set order, and mismatched argument types
                // make the call return null.
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    method.setAccessible(true);
                    return invokeMethod(receiver, method, args);
                }
            }
        }
        return null;
    }
}
