package com.elnoza.operator.annotation;

import com.rapidminer.operator.Operator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;

/**
 * Abstract class that represents that a process (or part of a process) has a specific purpose.
 *
 *
 */
public abstract class ProcessAnnotation {

	public ProcessAnnotation() {
		super();
	}

	/**
	 * Iterates through all annotations in the given process and checks whether at least one is
	 * instance of the given {@link ProcessAnnotation}.
	 */
	public static boolean isProcessesAnnotated(com.rapidminer.Process process, ProcessAnnotation annotation) {
		Collection<Operator> inProcess = process.getRootOperator().getSubprocess(0).getEnabledOperators();
		for (Operator operator : inProcess) {
			Class<? extends Operator> clazz = operator.getClass();
			// The name is compared instead of using instanceof because the operator can come from
			// another class loader. Only direct subclasses of AnnotationOperator are checked;
			// deeper subclasses are skipped.
			if (clazz.getSuperclass().getCanonicalName().equals("com.elnoza.operator.annotation.AnnotationOperator")) {
				try {
					// to have the class inside the operator's ClassLoader
					Class<?> processAnnotationClass = Class.forName("com.elnoza.operator.annotation.ProcessAnnotation",
							false, clazz.getClassLoader());
					// The annotation class is resolved in the operator's loader and created
					// through its public no-arg constructor. The given instance itself is never
					// passed, so annotation classes need that constructor.
					Class<?> processAnnotationInstanceClass = Class.forName(annotation.getClass().getCanonicalName(),
							false, clazz.getClassLoader());
					Method method = clazz.getMethod("isAnnotating", processAnnotationClass);
					// A reflection failure for one operator only skips that operator; the search
					// continues with the next one.
					if ((Boolean) method.invoke(operator, processAnnotationInstanceClass.getConstructor().newInstance())) {
						return true;
					}
				} catch (NoSuchMethodException | SecurityException | IllegalAccessException
						| IllegalArgumentException | InvocationTargetException | ClassNotFoundException
						| InstantiationException e) {}
			}
		}
		return false;
	}

	/**
	 * Iterates through all annotations in the given process and returns the first one that matches
	 * the given {@link ProcessAnnotation} and null if there are no matching annotations.
	 */
	public static Operator getAnnotationOperator(com.rapidminer.Process process, ProcessAnnotation annotation) {
		// Unlike isProcessesAnnotated, any reflection failure ends the whole search and returns
		// null.
		try {
			Collection<Operator> inProcess = process.getRootOperator().getSubprocess(0).getEnabledOperators();
			for (Operator operator : inProcess) {
				Class<? extends Operator> clazz = operator.getClass();
				if (clazz.getSuperclass().getCanonicalName().equals("com.elnoza.operator.annotation.AnnotationOperator")) {
					// to have the class inside the operator's ClassLoader
					Class<?> processAnnotationClass = Class.forName("com.elnoza.operator.annotation.ProcessAnnotation",
							false, clazz.getClassLoader());
					Class<?> processAnnotationInstanceClass = Class.forName(annotation.getClass().getCanonicalName(),
							false, clazz.getClassLoader());
					Method method = clazz.getMethod("isAnnotating", processAnnotationClass);
					if ((Boolean) method.invoke(operator, processAnnotationInstanceClass.getConstructor().newInstance())) {
						return operator;
					}
				}
			}
		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException | ClassNotFoundException | InstantiationException e) {
			return null;
		}
		return null;
	}

}
