package com.lanvebex.EKLEngine.javagenerator;

import java.io.IOException;

import com.lanvebex.EKLEngine.IEKLSyntaxTreeAction;
import com.lanvebex.EKLEngine.lib.Mapping;

/**
 * A typed name. A line number above 0 is reported to the visitor before the node's own action.
 */
public class IdentifierDefinition extends SourceLineNode {
	private Mapping.MappingType _type;
	private final String _name;

	public IdentifierDefinition(Mapping.MappingType type, String name) {
		_type = type;
		_name = name;
	}

	public String getName() {
		return _name;
	}

	public Mapping.MappingType getType() {
		return _type;
	}

	public Mapping.MappingType getRealType() {
		return _type;
	}

	public void setType(Mapping.MappingType t) {
		_type = t;
	}

	protected void callActionName(IEKLSyntaxTreeAction a) {
		a.identifierDefinition(this);
	}

	public void write(CodeWriter cw) throws IOException {
		cw.write(_name);
	}
}
