/*
 * Method of the generated class: arguments are added in order, each with a mode that defaults to
 * IN, and the body is a BlockDefinition that starts empty and can be replaced. Visitors get it
 * through methodDefinition, and write emits a public void Java method whose parameters are all
 * typed Object.
 */
package com.lanvebex.EKLEngine.javagenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.lanvebex.EKLEngine.IEKLSyntaxTreeAction;
import com.lanvebex.EKLEngine.lib.Mapping;
import com.lanvebex.EKLEngine.lib.core.AttributeMode;

/**
 * A method of the generated class: its arguments, each with a mode, and its body.
 */
public class MethodDefinition implements Writable, EKLSyntaxTreeActionCaller {
	private final String _name;
	private boolean _final = false;
	private final List<String> _exceptions = new ArrayList<String>();
	/**
	 * Declaration order here is also the order of the written parameters.
	 */
	private final List<IdentifierDefinitionWithMode> _arguments = new ArrayList<IdentifierDefinitionWithMode>();
	private BlockDefinition _blockDefinition = new BlockDefinition();

	public MethodDefinition(String name) {
		_name = name;
	}

	public String getName() {
		return _name;
	}

	public void isFinal(boolean b) {
		_final = b;
	}

	public void addException(String e) {
		_exceptions.add(e);
	}

	/**
	 * The two-argument form always uses AttributeMode.IN.
	 */
	public void addArgument(Mapping.MappingType t, String name) {
		addArgument(t, name, AttributeMode.IN);
	}

	public void addArgument(Mapping.MappingType t, String name, AttributeMode mode) {
		_arguments.add(new IdentifierDefinitionWithMode(t, name, mode));
	}

	public List getArguments() {
		return _arguments;
	}

	public BlockDefinition getBlockDefinition() {
		return _blockDefinition;
	}

	/**
	 * The method keeps only the new block, so instructions added to the previous one no longer
	 * belong to it.
	 */
	public void setBlockDefinition(BlockDefinition b) {
		_blockDefinition = b;
	}

	public void callAction(IEKLSyntaxTreeAction a) {
		a.methodDefinition(this);
	}

	/**
	 * Only the argument names are written, each as Object, so EKL types and modes stay in the
	 * tree; with arguments x and y and exception E it writes public void name(Object x, Object y)
	 * throws E followed by the block.
	 */
	public void write(CodeWriter cw) throws IOException {
		cw.write("public " + (_final ? "final " : "") + "void " + _name + "(");
		for (int i = 0; i < _arguments.size(); i++)
			cw.write((i > 0 ? ", " : "") + "Object " + _arguments.get(i).getName());
		cw.write(")");
		if (!_exceptions.isEmpty())
			cw.write(" throws " + String.join(", ", _exceptions));
		cw.write(" ");
		_blockDefinition.write(cw);
	}

	/**
	 * Argument entry pairing a typed name with its passing mode.
	 */
	public static class IdentifierDefinitionWithMode extends IdentifierDefinition {
		private final AttributeMode _mode;

		public IdentifierDefinitionWithMode(Mapping.MappingType t, String name, AttributeMode mode) {
			super(t, name);
			_mode = mode;
		}

		public AttributeMode getMode() {
			return _mode;
		}
	}
}
