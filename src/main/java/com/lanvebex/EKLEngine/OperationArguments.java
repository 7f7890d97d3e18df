package com.lanvebex.EKLEngine;

import java.util.List;

/**
 * The arguments of one evaluation. The argument list starts with the context (or null), followed
 * by the script arguments in declaration order.
 */
public class OperationArguments {
	private final String _language;
	private final String _name;
	private final String _className;
	private final String _body;
	private final List<Object> _arguments;

	public OperationArguments(String language, String name, String className, String body, List<Object> arguments) {
		_language = language;
		_name = name;
		_className = className;
		_body = body;
		_arguments = arguments;
	}

	public String getLanguage() {
		return _language;
	}

	public String getName() {
		return _name;
	}

	public String getClassName() {
		return _className;
	}

	public String getBody() {
		return _body;
	}

	public List<Object> getArguments() {
		return _arguments;
	}
}
