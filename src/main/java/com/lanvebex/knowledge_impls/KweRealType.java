/*
 * Implements the real-number literal type of an expression language: it stores a double, compares
 * and assigns it, and builds values from plain Java objects. Static tables map each operator or
 * function name to a nested signature class, its parameter list and its return type. Each
 * signature class forwards to a shared helper with an operation code. The helper reads the
 * arguments through realValue, computes with java.lang.Math and wraps the result in a new value.
 * Inverse trigonometric functions instead build their result through the dictionary's Angle type,
 * and min and max pick one of their arguments through sortCompare.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweSignatureMethod;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweEvaluationException;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.knowledge_itfs.KweSignatureMethodAdapter;
import com.lanvebex.knowledge_itfs.KweValueException;

public class KweRealType extends KweLiteralType {

	/**
	 * The same name is also written as a literal in the signature tables and in the isaKindOf
	 * check of setValueLocalWithNotNullObject, so changing it here alone leaves those unchanged.
	 */
	public static String EKL_TYPENAME = "Real";

	/**
	 * Each row holds the implementing class name, the name as called, the parameters as {name,
	 * direction, type} triples, and the return type. "-" appears twice and is told apart by arity,
	 * one argument versus two. "**" maps to the pow class, which passes '^', and "mod" maps to
	 * '%'. For min and max the third parameter has type "...", which stands for the further
	 * arguments.
	 */
	public static Object[][] EKL_FUNCTIONS = new Object[][] {
			{ KweSignatureMethod_abs.class.getName(), "abs", new Object[][] { { "r1", "In", "Real" } }, "Real" },
			{ KweSignatureMethod_sqrt.class.getName(), "sqrt", new Object[][] { { "r1", "In", "Real" } }, "Real" },
			{ KweSignatureMethod_log.class.getName(), "log", new Object[][] { { "r1", "In", "Real" } }, "Real" },
			{ KweSignatureMethod_ln.class.getName(), "ln", new Object[][] { { "r1", "In", "Real" } }, "Real" },
			{ KweSignatureMethod_exp.class.getName(), "exp", new Object[][] { { "r1", "In", "Real" } }, "Real" },
			{ KweSignatureMethod_sin.class.getName(), "sin", new Object[][] { { "r1", "In", "Real" } }, "Real" },
			{ KweSignatureMethod_cos.class.getName(), "cos", new Object[][] { { "r1", "In", "Real" } }, "Real" },
			{ KweSignatureMethod_tan.class.getName(), "tan", new Object[][] { { "r1", "In", "Real" } }, "Real" },
			{ KweSignatureMethod_sinh.class.getName(), "sinh", new Object[][] { { "r1", "In", "Real" } }, "Real" },
			{ KweSignatureMethod_cosh.class.getName(), "cosh", new Object[][] { { "r1", "In", "Real" } }, "Real" },
			{ KweSignatureMethod_tanh.class.getName(), "tanh", new Object[][] { { "r1", "In", "Real" } }, "Real" },
			{ KweSignatureMethod_asinh.class.getName(), "asinh", new Object[][] { { "r1", "In", "Real" } }, "Real" },
			{ KweSignatureMethod_acosh.class.getName(), "acosh", new Object[][] { { "r1", "In", "Real" } }, "Real" },
			{ KweSignatureMethod_atanh.class.getName(), "atanh", new Object[][] { { "r1", "In", "Real" } }, "Real" },

			{ KweSignatureMethod_plus.class.getName(), "+", new Object[][] { { "r1", "In", "Real" }, { "r2", "In", "Real" } },
					"Real" },
			{ KweSignatureMethod_unary_minus.class.getName(), "-", new Object[][] { { "r", "In", "Real" } }, "Real" },
			{ KweSignatureMethod_minus.class.getName(), "-", new Object[][] { { "r1", "In", "Real" }, { "r2", "In", "Real" } },
					"Real" },
			{ KweSignatureMethod_times.class.getName(), "*", new Object[][] { { "r1", "In", "Real" }, { "r2", "In", "Real" } },
					"Real" },
			{ KweSignatureMethod_div.class.getName(), "/", new Object[][] { { "r1", "In", "Real" }, { "r2", "In", "Real" } },
					"Real" },
			{ KweSignatureMethod_pow.class.getName(), "**", new Object[][] { { "r1", "In", "Real" }, { "r2", "In", "Real" } },
					"Real" },
			{ KweSignatureMethod_mod.class.getName(), "mod", new Object[][] { { "num", "In", "Real" }, { "div", "In", "Real" } },
					"Real" },

			{ KweSignatureMethod_min.class.getName(), "min",
					new Object[][] { { "r1", "In", "Real" }, { "rhead", "In", "Real" }, { "rtail", "In", "..." } }, "Real" },
			{ KweSignatureMethod_max.class.getName(), "max",
					new Object[][] { { "r1", "In", "Real" }, { "rhead", "In", "Real" }, { "rtail", "In", "..." } }, "Real" },

			{ KweSignatureMethod_ceil.class.getName(), "ceil", new Object[][] { { "r1", "In", "Real" } }, "Real" },
			{ KweSignatureMethod_floor.class.getName(), "floor", new Object[][] { { "r1", "In", "Real" } }, "Real" },
			{ KweSignatureMethod_round.class.getName(), "round", new Object[][] { { "r1", "In", "Real" } }, "Real" },

			{ KweSignatureMethod_LinearInterpolation.class.getName(), "LinearInterpolation",
					new Object[][] { { "a", "In", "Real" }, { "b", "In", "Real" }, { "x", "In", "Real" } }, "Real" },
			{ KweSignatureMethod_CubicInterpolation.class.getName(), "CubicInterpolation",
					new Object[][] { { "a", "In", "Real" }, { "b", "In", "Real" }, { "x", "In", "Real" } }, "Real" },

	};

	/**
	 * Rejects an unset (null) value with a checked KweValueException before unboxing; otherwise
	 * delegates to getRealValue.
	 */
	@Override
	public double realValue() throws KweValueException {
		if (_value == null) {
			throw new KweValueException("NULL object");
		}
		return getRealValue();
	}

	/**
	 * Stores through _set and reports success unconditionally, so callers never see false from
	 * this type.
	 */
	@Override
	public boolean setRealValue(double number) {
		_set(number);
		return true;
	}

	/**
	 * Only another KweRealType can be compared; any other literal type raises an unchecked
	 * exception rather than returning false. The comparison is strict, so equal values give false.
	 */
	@Override
	protected boolean greaterThanLocal(KweLiteralType kl) {
		if (kl == null) {
			throw new RuntimeException("greaterThanLocal with a null comparable");
		}
		if (kl instanceof KweRealType) {
			return getRealValue() > ((KweRealType) kl).getRealValue();
		}

		throw new RuntimeException(this.toString() + " not comparable with " + kl.toString());
	}

	/**
	 * Leaves the value unset; mInstantiate uses this form for the EKL_NULL sentinel.
	 */
	public KweRealType(Object context) {
		super(context);
	}

	/**
	 * Copies the value of another real through setValue, so later changes to krt do not affect
	 * this instance.
	 */
	public KweRealType(Object context, KweRealType krt) {
		super(context);
		setValue(krt);
	}

	public KweRealType(Object context, double value) {
		super(context);
		_set(value);
	}

	/**
	 * Casts to Number rather than Double, so any stored Number subclass works; for example a
	 * stored Integer 3 yields 3.0.
	 */
	public double getRealValue() {
		return ((Number) getValue()).doubleValue();
	}

	/**
	 * Uses exact == rather than absoluteCompare, so 0.1 + 0.2 (0.30000000000000004) is not equal
	 * to 0.3. A non-real operand throws instead of giving false.
	 */
	@Override
	protected boolean equalsLocal(KweObjectType kc) {
		if (kc instanceof KweRealType) {
			return ((Number) this._value).doubleValue() == ((KweRealType) kc).getRealValue();
		}
		throw new RuntimeException(toString() + " not comparable with " + kc.toString());
	}

	// ======================================================
	// Instantiation
	public static IKweValue mInstantiate(Object context, IKweType type, Object o) {
		// Null tells the caller that this factory does not handle the requested type: either it is
		// not a KweTypeBase or its Java class is not KweRealType.
		if (type == null || !(type instanceof KweTypeBase)) {
			return null;
		}
		KweTypeBase ktb = (KweTypeBase) type;

		if (ktb.getJavaClass() != KweRealType.class) {
			return null;
		}
		// Order matters here. A Java null gives 0.0, while the EKL_NULL sentinel gives an unset
		// real. A Number is widened, so Long 7 becomes 7.0. Any other object, such as a String,
		// falls through and returns null.
		KweRealType neu = null;
		if (o == null) {
			neu = new KweRealType(context, 0d);
		}
		else if (o instanceof Number) {
			neu = new KweRealType(context, ((Number) o).doubleValue());
		}
		else if (o instanceof KweRealType) {
			neu = new KweRealType(context, (KweRealType) o);
		}
		else if (o == KweUndefinedType.EKL_NULL) {
			neu = new KweRealType(context);
		}
		return neu;
	}

	/**
	 * Raised when an assignment source is neither a KweRealType nor a kind of Real, or when
	 * reading its real value fails.
	 */
	public static class KweRealValuatedWithNonRealError extends KweEvaluationError {
		private static final long serialVersionUID = 1L;

		public KweRealValuatedWithNonRealError() {
			super("RealValuatedWithNonReal");
		}
	}

	/**
	 * A real source is copied directly. A source whose type is a kind of Real is read through
	 * realValue and written straight into _value, bypassing _set. Any failure in that read,
	 * including an unset source, is turned into KweRealValuatedWithNonRealError.
	 */
	@Override
	public void setValueLocalWithNotNullObject(IKweValue ko) {
		if (ko instanceof KweRealType) {
			setRealValue(((KweRealType) ko).getRealValue());
			return;
		}

		if (ko.getType().isaKindOf("Real")) {
			try {
				_value = ko.realValue();
			}
			catch (Exception e) {
				throw new KweRealValuatedWithNonRealError();
			}
			return;
		}

		throw new KweRealValuatedWithNonRealError();
	}

	/**
	 * The bound is inclusive: absoluteCompare(1.0, 1.05, 0.1) is true, and so is
	 * absoluteCompare(1.0, 1.1, 0.1) when the difference rounds to exactly 0.1 or less.
	 */
	static boolean absoluteCompare(double v1, double v2, double prec) {
		return Math.abs(v1 - v2) <= prec;
	}

	// =================================================================================
	// Communs UNARY math functions UNARY
	public static class KweRealOutOfBounds extends KweEvaluationError {
		private static final long serialVersionUID = 1L;

		public KweRealOutOfBounds() {
			super("RealOutOfBounds");
		}
	}

	/**
	 * Reads only kvs[0]. An operation string with no matching branch leaves v1 at 0, so it returns
	 * 0 rather than failing. Only NaN is rejected afterwards, so infinite results pass: exp(1000)
	 * returns +Infinity, while sqrt(-4) throws KweRealOutOfBounds.
	 */
	static IKweValue execute_unary_operation(Object context, IKweValue[] kvs, String operation) throws KweValueException {

		double v1 = 0;
		double v = kvs[0].realValue();

		if (operation.equals("-")) {
			v1 = -v;
		}
		else if (operation.equals("abs")) {
			v1 = Math.abs(v);
		}
		else if (operation.equals("sqrt")) {
			v1 = Math.sqrt(v);
		}
		else if (operation.equals("log")) {
			// Base-10 logarithm as a ratio of natural logs, so log(100) is 2 up to rounding.
			// log(0) gives -Infinity, which is returned, and log(-1) gives NaN, which throws.
			v1 = (Math.log(v) / Math.log(10));
		}
		else if (operation.equals("ln")) {
			v1 = Math.log(v);
		}
		else if (operation.equals("exp")) {
			v1 = Math.exp(v);
		}

		else if (operation.equals("sin")) {
			v1 = Math.sin(v);
		}
		else if (operation.equals("cos")) {
			v1 = Math.cos(v);
		}
		else if (operation.equals("tan")) {
			v1 = Math.tan(v);
		}
		else if (operation.equals("asin")) {
			v1 = Math.asin(v);
		}
		else if (operation.equals("acos")) {
			v1 = Math.acos(v);
		}
		else if (operation.equals("atan")) {
			v1 = Math.atan(v);
		}
		else if (operation.equals("sinh")) {
			// Built from exp, so for |v| above about 710 one term overflows and the result is
			// ±Infinity rather than NaN; sinh(-800) returns -Infinity.
			v1 = (Math.exp(v) - Math.exp(-v)) / 2;
		}
		else if (operation.equals("cosh")) {
			// Same overflow behaviour as sinh, so cosh(800) returns +Infinity.
			v1 = (Math.exp(v) + Math.exp(-v)) / 2;
		}
		else if (operation.equals("tanh")) {
			// Math.tanh stays finite for any magnitude, so tanh(800) returns 1.
			v1 = Math.tanh(v);
		}
		else if (operation.equals("asinh")) {
			// asinh is odd, so it is computed on |v| and the sign restored. This keeps large
			// negative v, such as -1E9, finite.
			v1 = Math.signum(v) * Math.log(Math.abs(v) + Math.sqrt(v * v + 1));
		}
		else if (operation.equals("acosh")) {
			// Defined for v >= 1: acosh(1) = ln(1) = 0, while acosh(0.5) takes the square root of
			// -0.75, giving NaN and KweRealOutOfBounds.
			v1 = Math.log(v + Math.sqrt(v * v - 1));
		}
		else if (operation.equals("atanh")) {
			// atanh(0.5) = ln(3)/2 ≈ 0.549. At v = 1 the ratio is 2/0.0 = +Infinity, which is
			// returned; for |v| > 1 the log argument is negative, giving NaN and an exception.
			v1 = Math.log((1 + v) / (1 - v)) / 2;
		}
		else if (operation.equals("ceil")) {
			v1 = Math.ceil(v); // notice the double type of returned value
		}
		else if (operation.equals("floor")) {
			v1 = Math.floor(v); // notice the double type of returned value
		}
		else if (operation.equals("round")) {
			// Math.round rounds halves toward positive infinity: 2.5 gives 3.0 but -2.5 gives
			// -2.0.
			v1 = Math.round(v); // notice the long result and the loss of decimals
		}

		// NaN is the only rejected result; ±Infinity is wrapped as a normal value.
		if (Double.isNaN(v1)) {
			throw new KweRealOutOfBounds();
		}
		return new KweRealType(context, v1);
	}

	/**
	 * Each signature class below only fixes the operation code, which must match a branch of the
	 * shared helper exactly, otherwise the result is 0.
	 */
	public static class KweSignatureMethod_unary_minus extends KweSignatureMethodAdapter implements IKweSignatureMethod {

		@Override
		protected IKweValue executeInternal(Object context, IKweValue[] kvs) throws KweValueException {
			return execute_unary_operation(context, kvs, "-");
		}
	}

	public static class KweSignatureMethod_abs extends KweSignatureMethodAdapter implements IKweSignatureMethod {

		@Override
		protected IKweValue executeInternal(Object context, IKweValue[] kvs) throws KweValueException {
			return execute_unary_operation(context, kvs, "abs");
		}
	}

	public static class KweSignatureMethod_sqrt extends KweSignatureMethodAdapter implements IKweSignatureMethod {

		@Override
		protected IKweValue executeInternal(Object context, IKweValue[] kvs) throws KweValueException {
			return execute_unary_operation(context, kvs, "sqrt");
		}
	}

	public static class KweSignatureMethod_log extends KweSignatureMethodAdapter implements IKweSignatureMethod {

		@Override
		protected IKweValue executeInternal(Object context, IKweValue[] kvs) throws KweValueException {
			return execute_unary_operation(context, kvs, "log");
		}
	}

	public static class KweSignatureMethod_ln extends KweSignatureMethodAdapter implements IKweSignatureMethod {

		@Override
		protected IKweValue executeInternal(Object context, IKweValue[] kvs) throws KweValueException {
			return execute_unary_operation(context, kvs, "ln");
		}
	}

	public static class KweSignatureMethod_exp extends KweSignatureMethodAdapter implements IKweSignatureMethod {

		@Override
		protected IKweValue executeInternal(Object context, IKweValue[] kvs) throws KweValueException {
			return execute_unary_operation(context, kvs, "exp");
		}
	}

	public static class KweSignatureMethod_sin extends KweSignatureMethodAdapter implements IKweSignatureMethod {

		@Override
		protected IKweValue executeInternal(Object context, IKweValue[] kvs) throws KweValueException {
			return execute_unary_operation(context, kvs, "sin");
		}
	}

	public static class KweSignatureMethod_cos extends KweSignatureMethodAdapter implements IKweSignatureMethod {

		@Override
		protected IKweValue executeInternal(Object context, IKweValue[] kvs) throws KweValueException {
			return execute_unary_operation(context, kvs, "cos");
		}
	}

	public static class KweSignatureMethod_tan extends KweSignatureMethodAdapter implements IKweSignatureMethod {

		@Override
		protected IKweValue executeInternal(Object context, IKweValue[] kvs) throws KweValueException {
			return execute_unary_operation(context, kvs, "tan");
		}
	}

	/**
	 * Kept apart from the main table because these rows return "Angle" rather than "Real"; the row
	 * layout is the same.
	 */
	public static class KweRealType_FctsWithAngle {
		public static Object[][] EKL_FUNCTIONS = {
				{ KweSignatureMethod_asin.class.getName(), "asin", new Object[][] { { "r1", "In", "Real" } }, "Angle" },
				{ KweSignatureMethod_acos.class.getName(), "acos", new Object[][] { { "r1", "In", "Real" } }, "Angle" },
				{ KweSignatureMethod_atan.class.getName(), "atan", new Object[][] { { "r1", "In", "Real" } }, "Angle" },
		};
	}

	/**
	 * Looks up the Angle type by name in the dictionary on every call, creates a non-null value
	 * and hands it the radian result of Math through setRealValue.
	 */
	static IKweValue execute_unary_operation_returning_angle(Object context, IKweValue[] kvs, String operation)
			throws KweValueException {
		double v1 = 0;
		double v = kvs[0].realValue();

		// As in execute_unary_operation, a NaN result such as asin(2) throws KweRealOutOfBounds,
		// and an unrecognised operation stores 0.
		if (operation.equals("asin")) {
			v1 = Math.asin(v);
		}
		else if (operation.equals("acos")) {
			v1 = Math.acos(v);
		}
		else if (operation.equals("atan")) {
			v1 = Math.atan(v);
		}
		if (Double.isNaN(v1)) {
			throw new KweRealOutOfBounds();
		}

		IKweType kktype = KweInterfacesServices.getKweDictionary().findType(context, "Angle");
		IKweValue res = kktype.createNonNullValue(context, null);
		res.setRealValue(v1);
		return res;
	}

	public static class KweSignatureMethod_asin extends KweSignatureMethodAdapter implements IKweSignatureMethod {

		@Override
		protected IKweValue executeInternal(Object context, IKweValue[] kvs) throws KweValueException {
			return execute_unary_operation_returning_angle(context, kvs, "asin");
		}
	}

	public static class KweSignatureMethod_acos extends KweSignatureMethodAdapter implements IKweSignatureMethod {

		@Override
		protected IKweValue executeInternal(Object context, IKweValue[] kvs) throws KweValueException {
			return execute_unary_operation_returning_angle(context, kvs, "acos");
		}
	}

	public static class KweSignatureMethod_atan extends KweSignatureMethodAdapter implements IKweSignatureMethod {

		@Override
		protected IKweValue executeInternal(Object context, IKweValue[] kvs) throws KweValueException {
			return execute_unary_operation_returning_angle(context, kvs, "atan");
		}
	}

	public static class KweSignatureMethod_sinh extends KweSignatureMethodAdapter implements IKweSignatureMethod {

		@Override
		protected IKweValue executeInternal(Object context, IKweValue[] kvs) throws KweValueException {
			return execute_unary_operation(context, kvs, "sinh");
		}
	}

	public static class KweSignatureMethod_cosh extends KweSignatureMethodAdapter implements IKweSignatureMethod {

		@Override
		protected IKweValue executeInternal(Object context, IKweValue[] kvs) throws KweValueException {
			return execute_unary_operation(context, kvs, "cosh");
		}
	}

	public static class KweSignatureMethod_tanh extends KweSignatureMethodAdapter implements IKweSignatureMethod {

		@Override
		protected IKweValue executeInternal(Object context, IKweValue[] kvs) throws KweValueException {
			return execute_unary_operation(context, kvs, "tanh");
		}
	}

	public static class KweSignatureMethod_asinh extends KweSignatureMethodAdapter implements IKweSignatureMethod {

		@Override
		protected IKweValue executeInternal(Object context, IKweValue[] kvs) throws KweValueException {
			return execute_unary_operation(context, kvs, "asinh");
		}
	}

	public static class KweSignatureMethod_acosh extends KweSignatureMethodAdapter implements IKweSignatureMethod {

		@Override
		protected IKweValue executeInternal(Object context, IKweValue[] kvs) throws KweValueException {
			return execute_unary_operation(context, kvs, "acosh");
		}
	}

	public static class KweSignatureMethod_atanh extends KweSignatureMethodAdapter implements IKweSignatureMethod {

		@Override
		protected IKweValue executeInternal(Object context, IKweValue[] kvs) throws KweValueException {
			return execute_unary_operation(context, kvs, "atanh");
		}
	}

	public static class KweSignatureMethod_ceil extends KweSignatureMethodAdapter implements IKweSignatureMethod {

		@Override
		protected IKweValue executeInternal(Object context, IKweValue[] kvs) throws KweValueException {
			return execute_unary_operation(context, kvs, "ceil");
		}
	}

	public static class KweSignatureMethod_floor extends KweSignatureMethodAdapter implements IKweSignatureMethod {

		@Override
		protected IKweValue executeInternal(Object context, IKweValue[] kvs) throws KweValueException {
			return execute_unary_operation(context, kvs, "floor");
		}
	}

	public static class KweSignatureMethod_round extends KweSignatureMethodAdapter implements IKweSignatureMethod {

		@Override
		protected IKweValue executeInternal(Object context, IKweValue[] kvs) throws KweValueException {
			return execute_unary_operation(context, kvs, "round");
		}
	}

	// =================================================================================
	// Fcts BINARY
	public static class KweDividedBy0Error extends KweEvaluationError {
		private static final long serialVersionUID = 1L;

		public KweDividedBy0Error() {
			super("DividedBy0");
		}
	}

	/**
	 * Reads exactly two arguments, values[0] and values[1], both through realValue.
	 */
	static IKweValue execute_binary_operation(Object context, IKweValue[] values, char operation) throws KweValueException {

		double v1 = 0;
		double firstElement = values[0].realValue();
		double lastElement = values[1].realValue();

		switch (operation) {
		case '+':
			v1 = firstElement + lastElement;
			break;
		case '-':
			v1 = firstElement - lastElement;
			break;
		case '*':
			v1 = firstElement * lastElement;
			break;
		case '/':
			// The divisor counts as zero when within 1E-99 of it, so 1E-100 and -0.0 are rejected
			// while 1E-98 is divided normally.
			if (absoluteCompare(lastElement, 0, 1E-99)) {
				// A substitute value is computed but unused: division by zero is always rejected
				double infinity = (absoluteCompare(firstElement, 0, 1E-99)) ? 0
						: ((firstElement > 0) ? 1E9 : -1E9);
				throw new KweDividedBy0Error();
			}
			v1 = firstElement / lastElement;
			break;
		case '%':
			// Java floating remainder takes the sign of the dividend: -7 % 3 is -1 and 7.5 % 2 is
			// 1.5.
			v1 = firstElement % lastElement;
			break;
		case '^':
			// pow(2, 10) is 1024. A negative base with a fractional exponent, such as pow(-8,
			// 1.0/3), yields NaN, which this method returns as the value.
			v1 = Math.pow(firstElement, lastElement);
			break;

		default:
			// Only reached for a character other than the six cases; the signature classes here
			// pass only those six.
			throw new KweBooleanType.KweUnknownOperatorError("" + operation);
		}
		return new KweRealType(context, v1);
	}

	public static class KweSignatureMethod_plus extends KweSignatureMethodAdapter implements IKweSignatureMethod {

		@Override
		protected IKweValue executeInternal(Object context, IKweValue[] kvs) throws KweValueException {
			return execute_binary_operation(context, kvs, '+');
		}
	}

	public static class KweSignatureMethod_minus extends KweSignatureMethodAdapter implements IKweSignatureMethod {

		@Override
		protected IKweValue executeInternal(Object context, IKweValue[] kvs) throws KweValueException {
			return execute_binary_operation(context, kvs, '-');
		}
	}

	public static class KweSignatureMethod_times extends KweSignatureMethodAdapter implements IKweSignatureMethod {

		@Override
		protected IKweValue executeInternal(Object context, IKweValue[] kvs) throws KweValueException {
			return execute_binary_operation(context, kvs, '*');
		}
	}

	public static class KweSignatureMethod_div extends KweSignatureMethodAdapter implements IKweSignatureMethod {

		@Override
		protected IKweValue executeInternal(Object context, IKweValue[] kvs) throws KweValueException {
			return execute_binary_operation(context, kvs, '/');
		}
	}

	public static class KweSignatureMethod_pow extends KweSignatureMethodAdapter implements IKweSignatureMethod {

		@Override
		protected IKweValue executeInternal(Object context, IKweValue[] kvs) throws KweValueException {
			return execute_binary_operation(context, kvs, '^');
		}
	}

	public static class KweSignatureMethod_mod extends KweSignatureMethodAdapter implements IKweSignatureMethod {

		@Override
		protected IKweValue executeInternal(Object context, IKweValue[] kvs) throws KweValueException {
			return execute_binary_operation(context, kvs, '%');
		}
	}

	// =================================================================================
	// Fcts TERNARY
	static IKweValue execute_ternary_operation(Object context, IKweValue[] values, char operation) throws KweValueException {
		double v1 = 0;
		double firstElement = values[0].realValue();
		double lastElement = values[1].realValue();
		double interpolant = values[2].realValue();
		switch (operation) {
		case 'L':
			// a + (b - a) * x with no clamping: a = 2, b = 6, x = 0.5 gives 4, and x = 1.5
			// extrapolates to 8.
			v1 = ((lastElement - firstElement) * interpolant) + firstElement;
			break;

		case 'C':
			// a + (b - a) * (3x² - 2x³), which is a at x = 0 and b at x = 1. With a = 2, b = 6 and
			// x = 0.5 the factor is 0.75 - 0.25 = 0.5, so the result is 4.
			v1 = (-2 * (lastElement - firstElement) * Math.pow(interpolant, 3) + 3 * (lastElement - firstElement)
					* Math.pow(interpolant, 2)) + firstElement;
			break;
		}
		return new KweRealType(context, v1);
	}

	public static class KweSignatureMethod_LinearInterpolation extends KweSignatureMethodAdapter implements IKweSignatureMethod {

		@Override
		protected IKweValue executeInternal(Object context, IKweValue[] kvs) throws KweValueException {
			return execute_ternary_operation(context, kvs, 'L');
		}
	}

	public static class KweSignatureMethod_CubicInterpolation extends KweSignatureMethodAdapter implements IKweSignatureMethod {

		@Override
		protected IKweValue executeInternal(Object context, IKweValue[] kvs) throws KweValueException {
			return execute_ternary_operation(context, kvs, 'C');
		}
	}

	/**
	 * Carries the name of the operation that had nothing to return, alongside the fixed message
	 * key.
	 */
	public static class KweUnsetResultError extends KweEvaluationError {
		private static final long serialVersionUID = 1L;
		public final String operation;

		public KweUnsetResultError(String operation) {
			super("ResultOfOperationIsUnset");
			this.operation = operation;
		}
	}

	/**
	 * Returns one of the argument objects itself rather than a new value, compared through
	 * sortCompare, so it works for any value types that sortCompare accepts. A null or empty array
	 * throws KweUnsetResultError.
	 */
	public static class KweSignatureMethod_min extends KweSignatureMethodAdapter implements IKweSignatureMethod {

		@Override
		protected IKweValue executeInternal(Object context, IKweValue[] kvs) throws KweEvaluationException {
			if (kvs == null || kvs.length == 0) {
				throw new KweUnsetResultError("min");
			}
			IKweValue res = kvs[0];
			for (int i = 1; i < kvs.length; i += 1) {
				// Only a result of exactly 1 replaces the current minimum, so among equal values
				// the earliest argument wins.
				if (res.sortCompare(kvs[i]) == 1) {
					res = kvs[i];
				}
			}
			return res;
		}
	}

	/**
	 * Mirror of min: the same null/empty check, and the argument object itself is returned.
	 */
	public static class KweSignatureMethod_max extends KweSignatureMethodAdapter implements IKweSignatureMethod {

		@Override
		protected IKweValue executeInternal(Object context, IKweValue[] kvs) throws KweEvaluationException {
			if (kvs == null || kvs.length == 0) {
				throw new KweUnsetResultError("max");
			}
			IKweValue res = kvs[0];
			for (int i = 1; i < kvs.length; i += 1) {
				// Only a result of exactly -1 replaces the current maximum, so ties keep the
				// earliest argument.
				if (res.sortCompare(kvs[i]) == -1) {
					res = kvs[i];
				}
			}
			return res;
		}
	}

	static KweRealType E;
	static KweRealType PI;
}
