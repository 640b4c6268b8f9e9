package com.evvitro.games.lib.interop;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A method named by string and parameter types, called by reflection. compileWith resolves it
 * once against a class; otherwise it is looked up on the target's class when invoked.
 */
public class Selector {
	public final String name;
	private final Class<?>[] paramTypes;
	private Method method;

	public Selector(String name, Class<?>... paramTypes) {
		this.name = name;
		this.paramTypes = paramTypes;
	}

	public Selector compileWith(Class<?> target) {
		try {
			method = target.getMethod(name, paramTypes);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException(target.getName() + " has no public method " + name, e);
		}
		return this;
	}

	/**
	 * Calls the method on target with args and returns its result (null for void).
	 */
	public Object invoke(Object target, Object... args) {
		Method m = method;
		try {
			if (m == null || !m.getDeclaringClass().isInstance(target)) {
				m = target.getClass().getMethod(name, paramTypes);
			}
			return m.invoke(target, args);
		} catch (NoSuchMethodException | IllegalAccessException e) {
			throw new IllegalArgumentException(target.getClass().getName() + " cannot perform " + name, e);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) throw (RuntimeException) cause;
			if (cause instanceof Error) throw (Error) cause;
			throw new RuntimeException(cause);
		}
	}
}
