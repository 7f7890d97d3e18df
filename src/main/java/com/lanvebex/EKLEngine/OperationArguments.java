package com.lanvebex.EKLEngine;

import java.util.List;

/**
 * The arguments of one evaluation. The argument list starts with the context (or null), followed
 * by the script arguments in declaration order.
 */
public class OperationArguments {
	private final String _name;
	private final String _body;
	private final List<Object> _arguments;

	public OperationArguments(String language, String name, String className, String body, List<Object> arguments) {
		_name = name;
		_body = body;
		_arguments = arguments;
	}

	public String getName() {
		return _name;
	}

	public String getBody() {
		return _body;
	}

	public List<Object> getArguments() {
		return _arguments;
	}
}
