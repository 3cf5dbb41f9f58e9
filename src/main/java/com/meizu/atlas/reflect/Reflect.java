package com.meizu.atlas.reflect;

import java.util.function.Supplier;

/**
 * Fluent reflection on a class or an object, backed by jOOR.
 */
public class Reflect {

    private final org.joor.Reflect mReflect;

    private Reflect(org.joor.Reflect reflect) {
        mReflect = reflect;
    }

    private static Reflect wrap(Supplier<org.joor.Reflect> action) throws ReflectException {
        try {
            return new Reflect(action.get());
        } catch (org.joor.ReflectException e) {
            throw new ReflectException(e);
        }
    }

    /**
     * Reflects on the static members of the named class.
     */
    public static Reflect on(String className) throws ReflectException {
        return wrap(() -> org.joor.Reflect.onClass(className));
    }

    public static Reflect on(Class<?> clazz) {
        return new Reflect(org.joor.Reflect.onClass(clazz));
    }

    /**
     * An object that is itself a Class reflects on that class's static members.
     */
    public static Reflect on(Object object) {
        if (object instanceof Class) {
            return on((Class<?>) object);
        }
        return new Reflect(org.joor.Reflect.on(object));
    }

    /**
     * A new instance of the named class, made with its no-argument constructor.
     */
    public static Reflect newInstance(String className) throws ReflectException {
        return wrap(() -> org.joor.Reflect.onClass(className).create());
    }

    public Reflect call(String name, Object... args) throws ReflectException {
        return wrap(() -> mReflect.call(name, args));
    }

    public Reflect set(String name, Object value) throws ReflectException {
        return wrap(() -> mReflect.set(name, value));
    }

    /**
     * The wrapped object; for a class, the Class itself.
     */
    public <T> T get() {
        return mReflect.get();
    }

    public <T> T get(String name) throws ReflectException {
        return wrap(() -> mReflect.field(name)).get();
    }
}
