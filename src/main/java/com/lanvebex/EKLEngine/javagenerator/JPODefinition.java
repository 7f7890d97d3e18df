package com.lanvebex.EKLEngine.javagenerator;

/**
 * The class definition of a JPO.
 */
public class JPODefinition extends ClassDefinition {
	public JPODefinition(String className, String superClassName) {
		super(className, superClassName);
	}
}
