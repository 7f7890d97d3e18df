/*
 * Builds the typed EKL expression tree during parsing: each make method resolves names, types and
 * signatures against the Mapping, checks them, and wraps the result in invocation nodes such as
 * attribute get or set, method or function invoke, inline cast and loops. Global constants are
 * registered as local constants and read as variables. Failures become EKLParseException objects
 * whose text is fetched by key from an NLS catalog through reflection, with "<No NLS: key>" when
 * that fails.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.EKLEngine.EKLCodeGenerator;
import com.lanvebex.EKLEngine.EKLParseException;
import com.lanvebex.EKLEngine.IEKLSyntaxTreeAction;
import com.lanvebex.EKLEngine.javagenerator.CastInvocation;
import com.lanvebex.EKLEngine.javagenerator.CodeWriter;
import com.lanvebex.EKLEngine.javagenerator.ExpressionInvocation;
import com.lanvebex.EKLEngine.javagenerator.FunctionInvocation;
import com.lanvebex.EKLEngine.javagenerator.IdentifierDefinition;
import com.lanvebex.EKLEngine.javagenerator.JavaMethodInvocation;
import com.lanvebex.EKLEngine.javagenerator.LoopInvocation;
import com.lanvebex.EKLEngine.javagenerator.MethodInvocation;
import com.lanvebex.EKLEngine.javagenerator.VariableInvocation;
import com.lanvebex.EKLEngine.javagenerator.Writable;
import com.lanvebex.EKLEngine.lib.Mapping;
import com.lanvebex.EKLEngine.lib.core.AttributeMode;
import com.lanvebex.knowledge_itfs.IKweUnit;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import matrix.db.Context;

public class EKLCompleteJavaGenerator extends EKLCodeGenerator {
	/**
	 * Catalog name used by both reflective lookups in generateParseExceptionWithFormat.
	 */
	public final static String MSG_CATALOG = "ENOKweLanguageMessages";

	/**
	 * Places the name as is between double quotes: "PI" gives findConstant("PI").
	 */
	public static String getFindConstantString(String constName) {
		return "findConstant(\"" + constName + "\")";
	}

	/**
	 * Message keys; each value equals its field name and is looked up in MSG_CATALOG.
	 */
	protected String MSG_FORBIDDEN_AFFECTATION = "MSG_FORBIDDEN_AFFECTATION";
	protected String MSG_UNKNOWN_UNIT = "MSG_UNKNOWN_UNIT";
	protected String MSG_UNIT_WITHOUT_MAGNITUDE = "MSG_UNIT_WITHOUT_MAGNITUDE";
	protected String MSG_READONLY_OUT_VARIABLE = "MSG_READONLY_OUT_VARIABLE";
    protected String MSG_FORBIDDEN_ATTRIBUTE_SET = "MSG_FORBIDDEN_ATTRIBUTE_SET";
    protected String MSG_IMPOSSIBLE_COMPARISON = "MSG_IMPOSSIBLE_COMPARISON";

	/**
	 * Context object used for unit lookup and, cast to matrix.db.Context, for message lookup.
	 */
	protected Object _ctx;


	/**
	 * After super(mapping), assigns the inherited message-key fields and repeats this class's own;
	 * every value equals its field name.
	 */
	public EKLCompleteJavaGenerator(Object ctx, Mapping mapping) {
		super(mapping);
		_ctx = ctx;
		MSG_CHECK_BOOLEAN_EXPR = "MSG_CHECK_BOOLEAN_EXPR";
		MSG_UNKNOWN_CONSTANT = "MSG_UNKNOWN_CONSTANT";
		MSG_ALREADY_EXISTING_VARIABLE = "MSG_ALREADY_EXISTING_VARIABLE";
		MSG_UNKNOWN_TYPE = "MSG_UNKNOWN_TYPE";
		MSG_UNKNOWN_VARIABLE = "MSG_UNKNOWN_VARIABLE";
		MSG_UNKNOWN_FUNCTION = "MSG_UNKNOWN_FUNCTION";
		MSG_UNKNOWN_METHOD = "MSG_UNKNOWN_METHOD";
	 	MSG_FORBIDDEN_AFFECTATION = "MSG_FORBIDDEN_AFFECTATION";
		MSG_UNKNOWN_UNIT = "MSG_UNKNOWN_UNIT";
		MSG_UNIT_WITHOUT_MAGNITUDE = "MSG_UNIT_WITHOUT_MAGNITUDE";
		MSG_UNKNOWN_ATTRIBUTE = "MSG_UNKNOWN_ATTRIBUTE";
		MSG_READONLY_OUT_VARIABLE = "MSG_READONLY_OUT_VARIABLE";
		MSG_FORBIDDEN_ATTRIBUTE_SET = "MSG_FORBIDDEN_ATTRIBUTE_SET";
		MSG_IMPOSSIBLE_COMPARISON = "MSG_IMPOSSIBLE_COMPARISON";
	}

	@Override
	public void reset() {
		super.reset();
	}

	public boolean withSourceLineNumber() {
		return true;
	}

	/**
	 * Builds, but does not throw, the exception for a key; callers throw it. getProperty reads the
	 * entry for the key in the context's locale, then getMessage formats it with params. Any
	 * failure, such as a missing class or a context object that is not a Context, leaves message
	 * null.
	 */
	public EKLParseException generateParseExceptionWithFormat(String msgKey, Object... params) {
		String message = null;
		try {
			// NLS classes are loaded by reflection, static calls use a null target
			Object bundle = null;
			Object messageUtil = null;
			Class enoviaResourceBundle = KweDictionary.class.getClassLoader()
					.loadClass("com.matrixone.apps.domain.util.EnoviaResourceBundle");
			Class e_messageutil = KweDictionary.class.getClassLoader().loadClass("com.matrixone.apps.domain.util.MessageUtil");

			Context ctx = (Context) _ctx;
			String nlsValue = (String) enoviaResourceBundle.getMethod("getProperty", Context.class, String.class, Locale.class, String.class).invoke(
					bundle, ctx, MSG_CATALOG, ctx.getLocale(), msgKey);
			// Compares references: getMessage runs only when getProperty returns a String object
			// other than msgKey itself.
			if (nlsValue != msgKey) { // bricolage
				message = (String) e_messageutil.getMethod("getMessage", Context.class, String.class, String.class, Object[].class,
													   String.class, Locale.class, String.class).invoke(
						messageUtil, ctx, null, msgKey, params, null, ctx.getLocale(), MSG_CATALOG);
			}
		} catch (Throwable e) {
			// no NLS available, the fallback message below is used
		}
		// Fallback: key MSG_UNKNOWN_UNIT gives "<No NLS: MSG_UNKNOWN_UNIT>".
		if (message == null) {
			message = "<No NLS: " + msgKey + ">";
		}
		return new EKLParseException(message, true, getCurrentLine(), getCurrentColumn());
	}

	/**
	 * Upper-cases the literal for lookup and naming: "true" uses global constant TRUE and local
	 * name _BOOLEAN_CONSTANT_TRUE_. The mapping must define that constant, since mc.mt is read
	 * directly.
	 */
	public ExpressionInvocation makeExpressionConstantBoolean2(String value) {
		Mapping.MappingConstant mc = getMapping().getGlobalConstant(value.toUpperCase());
		String cname = "_BOOLEAN_CONSTANT_" + value.toUpperCase() + "_";
		addLocalConstant(value.toUpperCase(), cname, mc);
		VariableInvocation returned = new VariableInvocation(mc.mt, cname);
		return returned;
	}

	/**
	 * Global constant names, matched without case change, become local constants read as
	 * variables: PI becomes _GLOBAL_CONSTANT_PI_ typed by the constant. Other names go to the
	 * superclass.
	 */
	@Override
	public ExpressionInvocation makeExpressionVariable2(String value) {
		Mapping.MappingConstant mc = getMapping().getGlobalConstant(value);
		if (mc != null) {
			String cname = "_GLOBAL_CONSTANT_" + value + "_";
			addLocalConstant(value, cname, mc);
			VariableInvocation returned = new VariableInvocation(mc.mt, cname);
			return returned;
		} else
			return super.makeExpressionVariable2(value);
	}

	/**
	 * Joins the lines with the two characters backslash and n, giving a one-line String constant.
	 * StringTokenizer drops empty tokens, so "a\n\nb" becomes a\nb and leading or trailing
	 * newlines vanish.
	 */
	public ExpressionInvocation makeExpressionConstantString2(String value) {
		StringTokenizer st = new StringTokenizer(value, "\n");
		StringBuffer sb = new StringBuffer();
		while (st.hasMoreTokens()) {
			if (sb.length() > 0)
				sb.append("\\n");
			sb.append(st.nextToken());
		}
		return declareMethodConstant("String", sb.toString(), null);
	}



	/**
	 * Without a unit, "3" parses as int and becomes Integer, while "3.5" or "3000000000" make
	 * parseInt throw and become Real. With a unit the type stays the magnitude type, and the
	 * symbol must name a dictionary unit that has a magnitude, else a parse exception is thrown.
	 */
	public ExpressionInvocation makeExpressionConstantDouble2(String value, String unit) {
		String eklType = KweMagnitudeType.EKL_TYPENAME;
		if (unit == null) {
			try {
				int i = Integer.parseInt(value);
				if (Math.round(Double.parseDouble(value)) != i)
					throw new NumberFormatException("Partie decimale non nulle");
				eklType = "Integer";
			} catch (NumberFormatException e) {
				eklType = "Real";
			}
		} else {
			IKweUnit u = KweInterfacesServices.getKweDictionary().findUnitBySymbol(_ctx, unit);
			if (u != null) {
				if (u.getMagnitude() == null) {
					throw generateParseExceptionWithFormat(MSG_UNIT_WITHOUT_MAGNITUDE, unit);
				}
			} else
				throw generateParseExceptionWithFormat(MSG_UNKNOWN_UNIT, unit);
		}
		ExpressionInvocation returned = declareMethodConstant(eklType, value, unit);
		return returned;
	}

	public ExpressionInvocation makeExpressionConstantDouble2(String value) {
		return makeExpressionConstantDouble2(value, null);
	}

	/**
	 * Integer literals share the double logic, so "5" still yields Integer without a unit.
	 */
	public ExpressionInvocation makeExpressionConstantInteger2(String value, String unit) {
		return makeExpressionConstantDouble2(value, unit);
	}

	public ExpressionInvocation makeExpressionConstantInteger2(String value) {
		return makeExpressionConstantInteger2(value, null);
	}

	/**
	 * Builds a dotted access such as a.b.c: the first item is a variable name or an already built
	 * expression; each later String is an attribute looked up on the current type and appended as
	 * a MethodInvocationGet, flagged true only for the last item. Unknown attributes throw; other
	 * item kinds only trace. An empty list returns null.
	 */
	public ExpressionInvocation makeExpressionAttribute(List items) {
		ExpressionInvocation ei = null;
		int size = items.size();
		for (int i = 0; i < size; i++) {
			Object item = items.get(i);
			if (item instanceof String) {
				if (i == 0) {
					ei = makeExpressionVariable2((String) item);
				} else {
					Mapping.MappingType mt = ei.getType();
					Mapping.MappingAttribute ma = mt.getAttribute((String) item);
					if (ma == null) {
						throw generateParseExceptionWithFormat(MSG_UNKNOWN_ATTRIBUTE, mt.eklName, (String) item);
					} else {
						Mapping.MappingType attrMt = getMapping().findMappingType(ma.eklName, true);
						ei.applyMethod(new MethodInvocationGet(attrMt, (String)item, i == (size - 1)));
					}
				}

			} else if (item instanceof ExpressionInvocation && i == 0) {
				ei = (ExpressionInvocation) item;
			} else if (KweExpression.isParseTraceActive())
				KweExpression.printParseTrace("<<< BUG makeExpressionAttribute >>>");
		}
		return ei;
	}
	/**
	 * Rejects writes to a plain variable declared in _variables with a mode other than IN_OUT or
	 * OUT. Other expressions, variables with an applied method such as an attribute access, and
	 * undeclared names pass.
	 */
	private void raiseErrorIfExpressionNotValuable(ExpressionInvocation ei) {
		if (ei instanceof VariableInvocation) {
			VariableInvocation vi = (VariableInvocation) ei;
			// attention, cas applied.. !!
			if (vi.getAppliedMethod()!=null)
				return;
			String vn = vi.getName();
			VarNameTypeMode vntm = _variables.get(vn);
			if ((vntm != null) && ((vntm.mode != AttributeMode.IN_OUT) && (vntm.mode != AttributeMode.OUT))) {
				throw generateParseExceptionWithFormat(MSG_READONLY_OUT_VARIABLE, vn);
			}
		}
	}

	/**
	 * Nameless Java method invocation typed by the target type, whose single parameter is the
	 * expression to cast. Tree actions see it through javaMethodInvocation with a null second
	 * argument.
	 */
	public static class KweInlineCast extends JavaMethodInvocation {
		private final IdentifierDefinition _exprToCast;
		private final Mapping.MappingType _typeToCastTo;

		public KweInlineCast(Mapping.MappingType mt, IdentifierDefinition exprToCast) {
			super(null);
			setType(mt);
			addParameter(exprToCast);
			_exprToCast = exprToCast;
			_typeToCastTo = mt;
		}

		public IdentifierDefinition getExprToCast() { return _exprToCast;}

		public Mapping.MappingType getTypeToCastTo() { return _typeToCastTo;}

		/**
		 * Any call after the constructor's one throws RuntimeException, keeping exactly one
		 * operand.
		 */
		@Override
		public void addParameter(IdentifierDefinition param) {
			// the constructor already registers the single expression to cast
			if (_parameters != null && _parameters.size() == 1)
				throw new RuntimeException("No more than one parameter for KweInlineCast");
			super.addParameter(param);
		}

		public void writeExpressionName(CodeWriter cw) throws IOException {
			throw new IOException("EKL no longer translated to Java");
		}

		protected void callActionName(IEKLSyntaxTreeAction treeAction) {
			treeAction.javaMethodInvocation(this, null);
		}
	}


	public ExpressionInvocation makeExpressionCast(String typeName, ExpressionInvocation exprToCast) {
		Mapping.MappingType mt = getMapping().findMappingType(typeName, true);
		KweInlineCast ki = new KweInlineCast(mt, exprToCast);
		return ki;
	}


	/**
	 * Turns left = right into a set applied to the left expression, which is mutated and returned.
	 * Unless the right side is a CastInvocation, both types must be known and right must be a kind
	 * of left or left must be valuated with right; a missing type is reported as "null". The left
	 * side must also be writable.
	 */
	public ExpressionInvocation makeExpressionAffectation(ExpressionInvocation leftExpression, ExpressionInvocation rightExpression) {
		Mapping.MappingType mtLeft = leftExpression.getType();
		Mapping.MappingType mtRight = rightExpression.getType();
		boolean cast = ((Object) rightExpression instanceof CastInvocation);
		if (!cast) {
			boolean error = false;
			if ((mtLeft == null) || (mtRight == null)) {
				error = true;
			} else {
				boolean kindOk = mtRight.isaKindOf(mtLeft);
				boolean aDaptor = mtLeft.canBeValuatedWith(mtRight);
				error = false;
				if ((!kindOk) && (!aDaptor))
					error = true;
			}
			if (error)
				throw generateParseExceptionWithFormat(MSG_FORBIDDEN_AFFECTATION, (mtLeft==null?"null":mtLeft.eklName), (mtRight==null?"null":mtRight.eklName));
		}

		raiseErrorIfExpressionNotValuable(leftExpression);
		ExpressionInvocation attrApplied = leftExpression.getAppliedMethod();
		// For a.b = 3 the trailing get of b is replaced by a MethodInvocationSetValue on b; a cast
		// value is refused here.
		if (attrApplied instanceof MethodInvocationGet) {
			if (cast)
				throw generateParseExceptionWithFormat(MSG_FORBIDDEN_ATTRIBUTE_SET);
			MethodInvocationGet mig = (MethodInvocationGet) attrApplied;
			MethodInvocationSetValue mis = new MethodInvocationSetValue(mig.getAttributeName(), rightExpression);
			leftExpression.cleanAppliedMethod();
			leftExpression.applyMethod(mis);
		} else {
			if (cast) {
				MethodInvocationSetWithCast mis = new MethodInvocationSetWithCast(rightExpression);
				leftExpression.applyMethod(mis);
			} else {
				MethodInvocationSet mis = new MethodInvocationSet(rightExpression);
				leftExpression.applyMethod(mis);
			}
		}
		return leftExpression;
	}

	/**
	 * The signature lists the receiver type first: a Length receiver with one Real argument gives
	 * [Length, Real], but the error shows only "(Real)". methodExpr must be a MethodInvocation.
	 */
	public ExpressionInvocation makeExpressionMethod(ExpressionInvocation objectExpr, ExpressionInvocation methodExpr) {
		MethodInvocation methodInvoc = (MethodInvocation) (Object) methodExpr;
		List l = methodInvoc.getParameters();
		int argsSize = ((l == null) ? 0 : l.size());
		String[] signature = new String[argsSize + 1];
		signature[0] = objectExpr.getType().eklName;
		for (int i = 0; i < argsSize; i++)
			signature[i + 1] = ((IdentifierDefinition) l.get(i)).getType().eklName;

		Mapping.MappingType mt = objectExpr.getType();
		Optional<Mapping.MappingSignature> ms = mt.findMappingMethod(methodInvoc.getName(), signature);
		if (!ms.isPresent())
			throw generateParseExceptionWithFormat(MSG_UNKNOWN_METHOD, mt.eklName + "." + methodInvoc.getName(),
					Arrays.asList(signature).stream().skip(1).collect(Collectors.joining(", ", "(", ")")));

		// verification qu'il s'agit d'expressions hypothèquable pour les paramétres
		// "Out" et "InOut"
		Mapping.MappingSignature msv = ms.get();
		// argModes also starts with the receiver, hence i + 1; extra arguments reuse its last
		// mode. Out and InOut arguments must be writable.
		for (int i = 0; i < argsSize; i++) {
			String argMode = null;
			if ((i + 1) < msv.argModes.length)
				argMode = msv.argModes[i + 1];
			else
				argMode = msv.argModes[msv.argModes.length - 1];
			if (argMode.equals("Out") || (argMode.equals("InOut"))) {
				IdentifierDefinition id = (IdentifierDefinition) l.get(i);
				if (id instanceof ExpressionInvocation)
					raiseErrorIfExpressionNotValuable((ExpressionInvocation) id);
			}
			// For "==" and "<>", each argument and the receiver must be related by kind or
			// valuation in either direction.
			if (msv.fctName.equals("==") || msv.fctName.equals("<>")) {
				Mapping.MappingType miv = ((IdentifierDefinition) l.get(i)).getType();
				boolean kindOk = miv.isaKindOf(mt) || mt.isaKindOf(miv);
				boolean adaptorOk = miv.canBeValuatedWith(mt) || mt.canBeValuatedWith(miv);
				if (!kindOk && !adaptorOk)
					throw generateParseExceptionWithFormat(MSG_IMPOSSIBLE_COMPARISON, mt.eklName, miv.eklName);
			}
		}
		MethodInvocationInvoke mi = new MethodInvocationInvoke(methodInvoc.getName(), l);
		getMapping().setType(msv.returnedType, mi);
		objectExpr.applyMethod(mi);
		return objectExpr;
	}

	/**
	 * Resolves by name and argument types only, e.g. two Real arguments give [Real, Real];
	 * argModes is indexed from 0, reusing its last mode for extra arguments.
	 */
	public ExpressionInvocation makeExpressionFunction(String name, List params) {
		int size = params.size();
		String[] signature = new String[size];
		Mapping.MappingType[] mts = new Mapping.MappingType[size];
		for (int i = 0; i < size; i++) {
			IdentifierDefinition id = (IdentifierDefinition) params.get(i);
			mts[i] = id.getType();
			signature[i] = mts[i].eklName;
		}

		Optional<Mapping.MappingSignature> ms = getMapping().findMappingSignature(name, signature);
		if (!ms.isPresent())
			throw generateParseExceptionWithFormat(MSG_UNKNOWN_FUNCTION, name, Arrays.asList(signature).stream().collect(Collectors.joining(", ", "(", ")")));

		// verification qu'il s'agit d'expressions hypothèquable pour les paramétres
		// "Out" et "InOut"
		Mapping.MappingSignature msv = ms.get();
		for (int i = 0; i < size; i++) {
			String argMode = null;
			if (i < msv.argModes.length)
				argMode = msv.argModes[i];
			else
				argMode = msv.argModes[msv.argModes.length - 1];
			if (argMode.equals("Out") || (argMode.equals("InOut"))) {
				IdentifierDefinition id = (IdentifierDefinition) params.get(i);
				if (id instanceof ExpressionInvocation)
					raiseErrorIfExpressionNotValuable((ExpressionInvocation) id);
			}
		}
		FunctionInvocation f = null;
		// "and" and "or" get their own node; building it registers the TRUE and FALSE constants as
		// local constants.
		if (name.equals("and") || name.equals("or")) {
			ExpressionInvocation ts = makeExpressionConstantBoolean2("true");
			ExpressionInvocation fs = makeExpressionConstantBoolean2("false");
			f = new FunctionInvocationAndOr(ts, fs, msv);
		} else {
			f = new FunctionInvocationInvoke(msv);
		}
		for (int i = 0; i < size; i++) {
			IdentifierDefinition id = (IdentifierDefinition) params.get(i);
			f.addParameter(id);
		}
		return f;
	}

	/**
	 * The loop variable must already be declared in _variables. The for-in loop passes only its
	 * name, the while loop also its declared EKL type.
	 */
	public Writable makeForInInstruction(String loopVariable, Writable forInArrayRef, Writable body) {
		if (!_variables.containsKey(loopVariable))
			throw generateParseExceptionWithFormat(MSG_UNKNOWN_VARIABLE, loopVariable);
		String vName =  loopVariable;
		return new LoopInvocation(this, vName, forInArrayRef, body);
	}

	public Writable makeForWhileInstruction(String loopVariable, Writable forWhileBoolRef, Writable body) {
		if (!_variables.containsKey(loopVariable))
			throw generateParseExceptionWithFormat(MSG_UNKNOWN_VARIABLE, loopVariable);
		String type = _variables.get(loopVariable).eklType;
		String vName = loopVariable;
		return new LoopInvocation(this, vName, type, forWhileBoolRef, body);
	}



}
