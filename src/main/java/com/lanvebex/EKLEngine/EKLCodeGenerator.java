/*
 * Abstract builder that the parser calls construct by construct. Header hooks declare arguments
 * and the returned type into the mapping's method definition, expression and statement hooks
 * return javagenerator nodes, and constants become static final fields of the mapping's class
 * definition. The parser sets the current position before each hook, so semantic errors from
 * generateParseExceptionWithFormat point at that token. Arguments and locals share one name table,
 * which reset clears together with the counters and the mapping before each program. Once the body
 * is set, interpret writes the class as Java and compiles it through the mapping's loader.
 */
package com.lanvebex.EKLEngine;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.lanvebex.EKLEngine.javagenerator.AttributeDefinition;
import com.lanvebex.EKLEngine.javagenerator.BlockDefinition;
import com.lanvebex.EKLEngine.javagenerator.CastInvocation;
import com.lanvebex.EKLEngine.javagenerator.ClassDefinition;
import com.lanvebex.EKLEngine.javagenerator.CodeWriter;
import com.lanvebex.EKLEngine.javagenerator.ExpressionInvocation;
import com.lanvebex.EKLEngine.javagenerator.IdentifierDefinition;
import com.lanvebex.EKLEngine.javagenerator.IfThenElseInvocation;
import com.lanvebex.EKLEngine.javagenerator.MethodInvocation;
import com.lanvebex.EKLEngine.javagenerator.VariableDefinition;
import com.lanvebex.EKLEngine.javagenerator.VariableInvocation;
import com.lanvebex.EKLEngine.javagenerator.Writable;
import com.lanvebex.EKLEngine.lib.Mapping;
import com.lanvebex.EKLEngine.lib.core.AttributeMode;
import com.lanvebex.EKLEngine.loader.EKLLoader;

/**
 * Builds the syntax tree of an EKL program from the parser's hooks, into the mapping's class
 * definition. It keeps the declared variables and reports semantic errors at the current
 * position. Subclasses set the message fields to the keys of their message catalog.
 */
public abstract class EKLCodeGenerator {
	/**
	 * Holds every argument and let variable by name, with its EKL type name and mode. A name may
	 * occur once per program: both declaring methods reject a key that already exists, whether it
	 * came from an argument or a local.
	 */
	protected Map<String, VarNameTypeMode> _variables = new HashMap<String, VarNameTypeMode>();

	/**
	 * These are the message keys passed to generateParseExceptionWithFormat; they stay null until
	 * a subclass sets them.
	 */
	protected String MSG_CHECK_BOOLEAN_EXPR;
	protected String MSG_UNKNOWN_CONSTANT;
	protected String MSG_ALREADY_EXISTING_VARIABLE;
	protected String MSG_UNKNOWN_TYPE;
	protected String MSG_UNKNOWN_VARIABLE;
	protected String MSG_UNKNOWN_FUNCTION;
	protected String MSG_UNKNOWN_METHOD;
	protected String MSG_UNKNOWN_ATTRIBUTE;

	private final Mapping _mapping;
	private String _programName;
	/**
	 * Numbers the generated constant fields so that each declareConstant call gets a distinct
	 * name; reset brings it back to 0.
	 */
	private int _constantCounter = 0;
	/**
	 * Holds the position of the construct being built, and is -1 until the parser first sets it.
	 */
	private int _currentLine = -1;
	private int _currentColumn = -1;

	public EKLCodeGenerator(Mapping mapping) {
		_mapping = mapping;
	}

	public Mapping getMapping() {
		return _mapping;
	}

	/**
	 * The mapping is reset last, after the caller has given it its timestamps.
	 */
	public void reset() {
		_variables.clear();
		_constantCounter = 0;
		_currentLine = -1;
		_currentColumn = -1;
		_programName = null;
		getMapping().reset();
	}

	public abstract boolean withSourceLineNumber();

	public int getCurrentLine() {
		return _currentLine;
	}

	public int getCurrentColumn() {
		return _currentColumn;
	}

	public void setCurrentPosition(int line, int column) {
		_currentLine = line;
		_currentColumn = column;
	}

	public abstract EKLParseException generateParseExceptionWithFormat(String msgKey, Object... params);

	/**
	 * Writes the class as Java and has the mapping's loader compile it.
	 */
	public OperationEvaluator interpret() throws Exception {
		// Without a loader nothing can be compiled, so interpret fails before writing any code.
		EKLLoader loader = getMapping().getLoader();
		if (loader == null)
			throw new Exception("EKL: no loader to compile the generated class");
		ClassDefinition cd = getMapping().getClassDefinition();
		StringWriter sw = new StringWriter();
		CodeWriter cw = new CodeWriter(sw);
		cd.write(cw);
		cw.flush();
		// Any ${CLASSNAME} placeholder in the written code becomes the class definition's name,
		// the same name the loader receives.
		String code = sw.toString().replace("${CLASSNAME}", cd.getClassName());
		return loader.createEvaluator(cd.getClassName(), code);
	}

	private Mapping.MappingType findType(String typeName) {
		Mapping.MappingType mt = getMapping().findMappingType(typeName, false);
		// A type name the mapping does not know becomes a semantic error at the current position
		// instead of a null result.
		if (mt == null)
			throw generateParseExceptionWithFormat(MSG_UNKNOWN_TYPE, typeName);
		return mt;
	}

	// constants

	protected void addLocalConstant(String name, String cname, Mapping.MappingConstant mc) {
		// The class gets the field only when the mapping accepts the registration.
		if (getMapping().registerLocalConstant(cname, mc))
			getMapping().getClassDefinition().addConstant(new ConstantDefinition(cname, mc));
	}

	protected VariableInvocation declareConstant(String eklType, String value) {
		return declareConstant(eklType, value, null);
	}

	/**
	 * The constant becomes a class constant whose initializer carries the literal text and unit;
	 * the expression reads it by its generated name. A unit's magnitude, where it has one, types
	 * the constant.
	 */
	protected VariableInvocation declareConstant(String eklType, String value, String unit) {
		// A unit's type, when the mapping knows the unit, wins over the literal's EKL type. For
		// example, 10mm is typed by the unit's mapping type; otherwise the type is looked up by
		// the literal's EKL type name.
		Mapping.MappingType mt = unit == null ? null : getMapping().findUnitMappingType(unit);
		if (mt == null)
			mt = getMapping().findMappingType(eklType, true);
		// Names run _CONST_0_, _CONST_1_, and so on in declaration order, so the third constant of
		// a program is _CONST_2_.
		String cname = "_CONST_" + (_constantCounter++) + "_";
		AttributeDefinition ad = new AttributeDefinition(mt, cname, new VariableInvocation(mt, value, unit));
		ad.setStatic(true);
		ad.setFinal(true);
		getMapping().getClassDefinition().addConstant(ad);
		// The returned reference carries only the field's name and type; the literal text and unit
		// live in the field's initializer.
		return new VariableInvocation(mt, cname);
	}

	protected VariableInvocation declareMethodConstant(String eklType, String value, String unit) {
		return declareConstant(eklType, value, unit);
	}

	// program header

	public void declareProgram(String name) {
		_programName = name;
	}

	public void declareArgument(String name, String typeName, AttributeMode mode) {
		if (_variables.containsKey(name))
			throw generateParseExceptionWithFormat(MSG_ALREADY_EXISTING_VARIABLE, name);
		Mapping.MappingType mt = findType(typeName);
		// The table stores the type's EKL name rather than the name as written, and
		// makeExpressionVariable2 looks the type up again by it.
		_variables.put(name, new VarNameTypeMode(name, mt.eklName, mode));
		getMapping().getMethodDefinition().addArgument(mt, name, mode);
	}

	public void declareReturnedType(String typeName) {
		// This call only validates the name: an unknown returned type raises a semantic error
		// before setReturnedType stores the name as written.
		findType(typeName);
		getMapping().setReturnedType(typeName);
	}

	public void setMethodBody(BlockDefinition body) {
		getMapping().getMethodDefinition().setBlockDefinition(body);
	}

	// expressions

	public ExpressionInvocation makeExpressionVariable2(String name) {
		VarNameTypeMode v = _variables.get(name);
		// A name declared neither as an argument nor by let is a semantic error; otherwise the
		// reference is typed from the stored EKL type name.
		if (v == null)
			throw generateParseExceptionWithFormat(MSG_UNKNOWN_VARIABLE, name);
		return new VariableInvocation(getMapping().findMappingType(v.eklType, true), name);
	}

	public abstract ExpressionInvocation makeExpressionConstantBoolean2(String literal);

	public abstract ExpressionInvocation makeExpressionConstantString2(String tokenImage);

	public abstract ExpressionInvocation makeExpressionConstantInteger2(String digits);

	public abstract ExpressionInvocation makeExpressionConstantInteger2(String digits, String unit);

	public abstract ExpressionInvocation makeExpressionConstantDouble2(String text);

	public abstract ExpressionInvocation makeExpressionConstantDouble2(String text, String unit);

	/**
	 * The first item is a variable name or an expression, each later name reads an attribute of
	 * the previous type.
	 */
	public abstract ExpressionInvocation makeExpressionAttribute(List items);

	public abstract ExpressionInvocation makeExpressionCast(String typeName, ExpressionInvocation e);

	public abstract ExpressionInvocation makeExpressionAffectation(ExpressionInvocation lhs, ExpressionInvocation rhs);

	/**
	 * The "set" form: the right side is converted to the type of the left side.
	 */
	public ExpressionInvocation makeExpressionAffectationWithCast(ExpressionInvocation lhs, ExpressionInvocation rhs) {
		// The cast targets the left side's type, so set x = 3 with a Real x assigns 3 converted to
		// Real.
		return makeExpressionAffectation(lhs, new CastInvocation(lhs.getType(), rhs));
	}

	public MethodInvocation makeMethodInvocation(String name, List params) {
		MethodInvocation mi = new MethodInvocation(name);
		// Each parameter is cast to IdentifierDefinition, so a list holding anything else throws
		// ClassCastException here.
		for (Object p : params)
			mi.addParameter((IdentifierDefinition) p);
		return mi;
	}

	public abstract ExpressionInvocation makeExpressionMethod(ExpressionInvocation receiver, ExpressionInvocation methodInvocation);

	public abstract ExpressionInvocation makeExpressionFunction(String name, List params);

	// statements

	public Writable makeVariableDefinition(String name, String typeName, ExpressionInvocation init) {
		if (_variables.containsKey(name))
			throw generateParseExceptionWithFormat(MSG_ALREADY_EXISTING_VARIABLE, name);
		// An explicit type name wins. Without one, the initializer must be present, which parseLet
		// ensures, and its type is used; a null type there is reported as unknown type null.
		Mapping.MappingType mt = typeName != null ? findType(typeName) : init.getType();
		if (mt == null)
			throw generateParseExceptionWithFormat(MSG_UNKNOWN_TYPE, "null");
		// locals are assignable
		_variables.put(name, new VarNameTypeMode(name, mt.eklName, AttributeMode.IN_OUT));
		return new VariableDefinition(mt, name, init);
	}

	void checkBooleanCondition(ExpressionInvocation cond) {
		Mapping.MappingType bool = getMapping().findMappingType("Boolean", false);
		Mapping.MappingType ct = cond.getType();
		// A condition passes only if its type is Boolean or a kind of it, and a condition with no
		// type fails too. The if form is checked here; the parser calls this for the for-while
		// form.
		if (ct == null || !ct.isaKindOf(bool))
			throw generateParseExceptionWithFormat(MSG_CHECK_BOOLEAN_EXPR);
	}

	public Writable makeIfThenElse(ExpressionInvocation cond, Writable thenPart, Writable elsePart) {
		checkBooleanCondition(cond);
		return new IfThenElseInvocation(cond, thenPart, elsePart);
	}

	public abstract Writable makeForInInstruction(String loopVar, Writable listExpr, Writable body);

	public abstract Writable makeForWhileInstruction(String loopVar, Writable condition, Writable body);

	public BlockDefinition makeBlock(List<Writable> statements) {
		BlockDefinition b = new BlockDefinition();
		for (Writable w : statements)
			b.addInstruction(w);
		return b;
	}

	public static class VarNameTypeMode {
		public String name;
		public String eklType;
		public AttributeMode mode;

		public VarNameTypeMode(String name, String eklType, AttributeMode mode) {
			this.name = name;
			this.eklType = eklType;
			this.mode = mode;
		}
	}

	/**
	 * A class constant holding a global constant of the dictionary, such as TRUE or NULL.
	 */
	public static class ConstantDefinition extends AttributeDefinition {
		private final Mapping.MappingConstant _constante;

		public ConstantDefinition(String cname, Mapping.MappingConstant mc) {
			super(mc == null ? null : mc.mt, cname, null);
			_constante = mc;
			setStatic(true);
			setFinal(true);
		}

		public Mapping.MappingConstant getConstante() {
			return _constante;
		}

		@Override
		protected void callActionName(IEKLSyntaxTreeAction a) {
			a.constantDefinition(this);
		}

		@Override
		public void write(CodeWriter cw) throws IOException {
			// The field is declared Object and initialized from the constant's Java expression,
			// whatever type the definition holds.
			cw.write("private static final Object " + getName() + " = " + _constante.javaExpr + ";");
			cw.newLine();
		}
	}
}
