/*
 * Root of the generated Java program: it collects imported packages, constant fields and methods
 * as they are added and writes them out as one public class. Visitors get the whole node through
 * classDefinition and reach the constants and methods through the getters. Constants and methods
 * keep insertion order, which is also the order in which they are written.
 */
package com.lanvebex.EKLEngine.javagenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.lanvebex.EKLEngine.IEKLSyntaxTreeAction;

/**
 * The generated class: its constants, in declaration order, and its methods.
 */
public class ClassDefinition implements Writable, EKLSyntaxTreeActionCaller {
	private String _className;
	private final String _superClassName;
	private final List<String> _importedPackages = new ArrayList<String>();
	private boolean _final = false;
	private int _compilerVersion = -1;
	private final List<MethodDefinition> _methods = new ArrayList<MethodDefinition>();
	private final List<AttributeDefinition> _constants = new ArrayList<AttributeDefinition>();

	public ClassDefinition(String className, String superClassName) {
		_className = className;
		_superClassName = superClassName;
	}

	public String getClassName() {
		return _className;
	}

	/**
	 * The name can change after construction; write uses whatever name is set when it runs.
	 */
	public void setClassName(String className) {
		_className = className;
	}

	public void addImportedPackages(String name) {
		_importedPackages.add(name);
	}

	public void isFinal(boolean b) {
		_final = b;
	}

	public void setCompilerVersion(int v) {
		_compilerVersion = v;
	}

	public void addMethod(MethodDefinition m) {
		_methods.add(m);
	}

	public List getMethods() {
		return _methods;
	}

	public void addConstant(AttributeDefinition c) {
		_constants.add(c);
	}

	public List getConstants() {
		return _constants;
	}

	public void callAction(IEKLSyntaxTreeAction a) {
		a.classDefinition(this);
	}

	/**
	 * Imports come first, one per line, then the header, with an extends clause only when a
	 * superclass name was given. Inside the body, at one indent level, all constants are written
	 * before any method, each constant ending its own line and each method framed by a newline
	 * before and after; the closing brace returns to the outer level.
	 */
	public void write(CodeWriter cw) throws IOException {
		for (String p : _importedPackages)
			cw.write("import " + p + ";\n");
		cw.write("\npublic " + (_final ? "final " : "") + "class " + _className);
		if (_superClassName != null)
			cw.write(" extends " + _superClassName);
		cw.write(" {");
		cw.indent();
		cw.newLine();
		for (AttributeDefinition c : _constants)
			c.write(cw);
		for (MethodDefinition m : _methods) {
			cw.newLine();
			m.write(cw);
			cw.newLine();
		}
		cw.unindent();
		cw.newLine();
		cw.write("}\n");
	}
}
