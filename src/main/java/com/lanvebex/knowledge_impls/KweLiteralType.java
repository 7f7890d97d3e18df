/*
 * Implements the comparable "Literal" value type and its comparison operators. The instance
 * methods greaterThan, lessThan, greaterThanOrEquals, lessThanOrEquals and sortCompare compare the
 * Java values that two literals hold through Comparable.compareTo, and greaterThanLocal is the
 * shared core. Separately, the EKL_METHODS table maps the operator names "like", "notLike", ">",
 * "<", ">=" and "<=" to nested executor classes. Each executor reads args[0] and args[1],
 * delegates to the static like or greaterOrLessThan helper, and turns the boolean into
 * KweBooleanType.EKL_TRUE or EKL_FALSE. The static helpers dispatch on the declared kinds of both
 * operand types, not on Comparable.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweSignatureMethod;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweEvaluationException;
import com.lanvebex.knowledge_itfs.KweSignatureMethodAdapter;

import java.util.Date;

/**
 * "Literal" metatype
 */
public class KweLiteralType extends KweObjectType {
    /**
     * Type name "Literal", the same name each row of EKL_METHODS uses as its parameter type.
     */
    public static String EKL_TYPENAME = "Literal";
    
    /**
     * Constructor.
     */
    public KweLiteralType(Object context) {
        super(context);
    }
    
    // override to return the correct java instance
    public static IKweValue mInstantiate(Object context, IKweType staticType, Object value) {
        // Returns null for a null type or for any type not derived from KweTypeBase, leaving the
        // caller with no instance.
        if (null == staticType || !(staticType instanceof KweTypeBase))
            return null;
        KweTypeBase tb = (KweTypeBase) staticType;
        // Only a type whose Java class is exactly KweLiteralType yields an instance; a type mapped
        // to any other class, subclasses included, falls through to null.
        if (tb.getJavaClass() == KweLiteralType.class) {
            IKweValue instance = new KweLiteralType(context);
            // A raw Java value that is not an IKweValue is ignored, so the new instance is
            // returned without valuate being called.
            if (value instanceof IKweValue) {
                IKweValue newValue = (IKweValue)value;
                instance.valuate(newValue);
            }
            return instance;
        }
        return null;
    }

    /**
     * Used by the natural ordering method {@link #sortCompare(IKweValue)}
     *
     * @param anotherLiteralValue
     * @return true if this value is greater than the given other value
     */
    protected boolean greaterThanLocal(KweLiteralType anotherLiteralValue) {
        // Throws on a null argument or on a null held value on either side; otherwise both held
        // values must be comparable with each other (two Strings or two Integers, say), or
        // compareTo throws ClassCastException.
        if (null == anotherLiteralValue) {
            throw new RuntimeException("greaterThanLocal with a null comparable");
        }
        
        Comparable<Object> me = (Comparable<Object>)getValue();
        Comparable<Object> other = (Comparable<Object>)anotherLiteralValue.getValue();
        if(null == me) {
            throw new RuntimeException("greaterThanLocal on a NULL object");
        }
        if(null == other) {
            throw new RuntimeException("greaterThanLocal with a NULL object");
        }
        // Example: held values "b" and "a" make compareTo positive, so the result is true; equal
        // values give false.
        return (me.compareTo(other) > 0);
    }

    @Override
    protected boolean equalsLocal(KweObjectType other) {
        // Unlike greaterThanLocal, there is no null check here; equality means compareTo returns
        // 0, not Object.equals, and a null held value on this side throws on the call.
        Comparable<Object> me = (Comparable<Object>)getValue();
        Comparable<Object> them = (Comparable<Object>)other.getValue();
        return (me.compareTo(them) == 0);
    }
    
    public final KweBooleanType greaterThan(KweLiteralType b) {
        return greaterThanLocal(b) ? KweBooleanType.EKL_TRUE : KweBooleanType.EKL_FALSE;
    }
    /**
     * Derived result: false when the values are equal or this one is greater, true otherwise, so 3
     * against 5 gives EKL_TRUE.
     */
    public final KweBooleanType lessThan(KweLiteralType b) {
        return (equalsLocal(b) || greaterThanLocal(b)) ? KweBooleanType.EKL_FALSE : KweBooleanType.EKL_TRUE;
    }
    public final KweBooleanType greaterThanOrEquals(KweLiteralType b) {
        return (equalsLocal(b) || greaterThanLocal(b)) ? KweBooleanType.EKL_TRUE : KweBooleanType.EKL_FALSE;
    }
    /**
     * Plain negation of greaterThanLocal with no equalsLocal call, so equal values reach EKL_TRUE
     * by the same path as smaller ones.
     */
    public final KweBooleanType lessThanOrEquals(KweLiteralType b) {
        return greaterThanLocal(b) ? KweBooleanType.EKL_FALSE : KweBooleanType.EKL_TRUE;
    }
 
    
    
    /**
     * Each row gives the executor class name, the operator name, a parameter table of {name,
     * direction, type} holding one "obj" input of type Literal, and the return type name
     * "Boolean"; rows and executor classes must stay in step.
     */
    public static Object[][] EKL_METHODS = {
            { KweSignatureMethod_like.class.getName(),
                    "like",
                    new Object[][] { { "obj", "In","Literal"  }},
                    "Boolean"},
            { KweSignatureMethod_notLike.class.getName(),
                    "notLike",
                    new Object[][] { { "obj", "In","Literal"  }},
                    "Boolean"},
            { KweSignatureMethod_greaterThan.class.getName(),
                    ">",
                    new Object[][] { { "obj", "In","Literal"  }},
                    "Boolean"},
            { KweSignatureMethod_lessThan.class.getName(),
                    "<",
                    new Object[][] { { "obj", "In","Literal"  }},
                    "Boolean"},
            { KweSignatureMethod_greaterThanOrEquals.class.getName(),
                    ">=",
                    new Object[][] { { "obj", "In","Literal"  }},
                    "Boolean"},
            { KweSignatureMethod_lessThanOrEquals.class.getName(),
                    "<=",
                    new Object[][] { { "obj", "In","Literal"  }},
                    "Boolean"}
    };

    /**
     * Both operands are turned into text with asString; the right one becomes the pattern and the
     * left one is matched against it, so "like" is not symmetric.
     */
    static boolean like(IKweValue a, IKweValue b) {
        String leftValue = a.asString();
        String rightValue = b.asString();
        
        matrix.util.Pattern ktPattern = new matrix.util.Pattern(rightValue);
        return ktPattern.match(leftValue);
    }

    /**
     * compute CompBeg like CompEnd
     */
    public static class KweSignatureMethod_like extends KweSignatureMethodAdapter implements IKweSignatureMethod {
        @Override
        protected IKweValue executeInternal(Object context, IKweValue[] args) throws KweEvaluationException {
            // args[0] is the text tested and args[1] is the pattern, the order that like expects.
            if (like(args[0], args[1]))
                return KweBooleanType.EKL_TRUE;
            else
                return KweBooleanType.EKL_FALSE;
        }
    }

    /**
     * compute CompBeg not like CompEnd
     */
    public static class KweSignatureMethod_notLike extends KweSignatureMethodAdapter implements IKweSignatureMethod {
        @Override
        protected IKweValue executeInternal(Object context, IKweValue[] args) throws KweEvaluationException {
            // Same match as KweSignatureMethod_like, with the two result constants swapped.
            if (like(args[0], args[1]))
                return KweBooleanType.EKL_FALSE;
            else
                return KweBooleanType.EKL_TRUE;
        }
    }

    /**
     * compute the greaterThan, lessThan, greaterThanOrEquals or lessThanOrEquals
     * 
     * @param a
     * @param b
     * @param c = '>', '<', ']' (for >=) or '[' (for <=)
     * @return
     * @throws KweEvaluationException
     */
    static boolean greaterOrLessThan(IKweValue a, IKweValue b, char c) throws KweEvaluationException {
        boolean match = false;
        // Holds the quoted operator symbol, which is used only in the exception message.
        String operator = null;
        // operation is supported
        boolean isSupported = true;
        IKweType typeVAL1 = a.getType();
        IKweType typeVAL2 = b.getType();

        // The character picks one of four branches; inside each branch, the first kind that both
        // operand types satisfy, checked in the order Date, Integer, Real, String, decides which
        // accessor is read.
        switch (c) {
        case '>':
            operator = "'>'";
            if (typeVAL1.isaKindOf("Date") && (typeVAL2.isaKindOf("Date"))) {
                // Dates compare with Date.after and Date.before, that is, by their millisecond
                // values.
                match = a.dateValue().after(b.dateValue());
            } else if (typeVAL1.isaKindOf("Integer") && (typeVAL2.isaKindOf("Integer"))) {
                match = a.intValue() > b.intValue();
            } else if (typeVAL1.isaKindOf("Real") && (typeVAL2.isaKindOf("Real"))) {
                match = a.realValue() > b.realValue();
            } else if (typeVAL1.isaKindOf("String") && (typeVAL2.isaKindOf("String"))) {
                String leftValue = a.stringValue();
                String rightValue = b.stringValue();
                // String order is lexicographic by character code, so "10" against "9" gives a
                // negative compareTo and '>' is false.
                match = (leftValue.compareTo(rightValue) > 0);
            } else {
                isSupported = false;
            }
            break;
        case '<':
            operator = "'<'";
            if (typeVAL1.isaKindOf("Date") && (typeVAL2.isaKindOf("Date"))) {
                match = a.dateValue().before(b.dateValue());
            } else if (typeVAL1.isaKindOf("Integer") && (typeVAL2.isaKindOf("Integer"))) {
                match = a.intValue() < b.intValue();
            } else if (typeVAL1.isaKindOf("Real") && (typeVAL2.isaKindOf("Real"))) {
                match = a.realValue() < b.realValue();
            } else if (typeVAL1.isaKindOf("String") && (typeVAL2.isaKindOf("String"))) {
                String leftValue = a.stringValue();
                String rightValue = b.stringValue();
                match = (leftValue.compareTo(rightValue) < 0);
            } else {
                isSupported = false;
            }
            break;

        // ']' stands for >= and '[' for <=, as the javadoc lists.
        case ']':
            operator = "'>='";
            if (typeVAL1.isaKindOf("Date") && (typeVAL2.isaKindOf("Date"))) {
                Date dateL = a.dateValue();
                Date dateR = b.dateValue();
                // Date has no >= operator, so equals and after are combined.
                match = (dateL.equals(dateR) || dateL.after(dateR));
            } else if (typeVAL1.isaKindOf("Integer") && (typeVAL2.isaKindOf("Integer"))) {
                match = a.intValue() >= b.intValue();
            } else if (typeVAL1.isaKindOf("Real") && (typeVAL2.isaKindOf("Real"))) {
                match = a.realValue() >= b.realValue();
            } else if (typeVAL1.isaKindOf("String") && (typeVAL2.isaKindOf("String"))) {
                String leftValue = a.stringValue();
                String rightValue = b.stringValue();
                match = (leftValue.compareTo(rightValue) >= 0);
            } else {
                isSupported = false;
            }
            break;
            
        case '[':
            operator = "'<='";
            if (typeVAL1.isaKindOf("Date") && (typeVAL2.isaKindOf("Date"))) {
                Date dateL = a.dateValue();
                Date dateR = b.dateValue();
                match = (dateL.equals(dateR) || dateL.before(dateR));
            } else if (typeVAL1.isaKindOf("Integer") && (typeVAL2.isaKindOf("Integer"))) {
                match = a.intValue() <= b.intValue();
            } else if (typeVAL1.isaKindOf("Real") && (typeVAL2.isaKindOf("Real"))) {
                match = a.realValue() <= b.realValue();
            } else if (typeVAL1.isaKindOf("String") && (typeVAL2.isaKindOf("String"))) {
                String leftValue = a.stringValue();
                String rightValue = b.stringValue();
                match = (leftValue.compareTo(rightValue) <= 0);
            } else {
                isSupported = false;
            }
            break;
            
        // Any other character also reaches the exception below, with "<unknown>" as the operator
        // text.
        default:
            isSupported = false;
            operator = "<unknown>";
            break;
        }
        // Mixed or unlisted kinds, for example a Date against a String under '>', throw with a
        // message naming the operator and both type names.
        if (!isSupported) {
            throw new KweEvaluationException(operator + " not supported for types " + typeVAL1.getName() + "/" + typeVAL2.getName());
        }
        return match;
    }

    /**
     * compute compBeg > compEnd
     */
    public static class KweSignatureMethod_greaterThan extends KweSignatureMethodAdapter implements IKweSignatureMethod {
        @Override
        protected IKweValue executeInternal(Object context, IKweValue[] args) throws KweEvaluationException {
            // '>' selects the strict greater-than branch; a KweEvaluationException for unsupported
            // kinds propagates to the caller.
            if (greaterOrLessThan(args[0], args[1], '>'))
                return KweBooleanType.EKL_TRUE;
            else
                return KweBooleanType.EKL_FALSE;
        }
    }

    /**
     * compute compBeg < compEnd
     */
    public static class KweSignatureMethod_lessThan extends KweSignatureMethodAdapter implements IKweSignatureMethod {
        @Override
        protected IKweValue executeInternal(Object context, IKweValue[] args) throws KweEvaluationException {
            // '<' selects the strict less-than branch of greaterOrLessThan.
            if (greaterOrLessThan(args[0], args[1], '<'))
                return KweBooleanType.EKL_TRUE;
            else
                return KweBooleanType.EKL_FALSE;
        }
    }

    /**
     * compute compBeg >= compEnd
     */
    public static class KweSignatureMethod_greaterThanOrEquals extends KweSignatureMethodAdapter implements IKweSignatureMethod {
        @Override
        protected IKweValue executeInternal(Object context, IKweValue[] args) throws KweEvaluationException {
            // ']' is the code that greaterOrLessThan uses for >=.
            if (greaterOrLessThan(args[0], args[1], ']'))
                return KweBooleanType.EKL_TRUE;
            else
                return KweBooleanType.EKL_FALSE;
        }
    }

    /**
     * compute compBeg <= compEnd
     */
    public static class KweSignatureMethod_lessThanOrEquals extends KweSignatureMethodAdapter implements IKweSignatureMethod {
        @Override
        protected IKweValue executeInternal(Object context, IKweValue[] args) throws KweEvaluationException {
            // '[' is the code that greaterOrLessThan uses for <=.
            if (greaterOrLessThan(args[0], args[1], '['))
                return KweBooleanType.EKL_TRUE;
            else
                return KweBooleanType.EKL_FALSE;
        }
    }

    /**
     * Natural ordering: 0 when equal, 1 when this value is greater or the other
     * value is not a literal, -1 otherwise.
     *
     * @param other
     * @return the ordering of this value relative to the other one
     */
    @Override
    public int sortCompare(IKweValue other) {
        // Equality is tested first through the inherited compare, so greaterThanLocal is reached
        // only for values compare does not match.
        if(compare(other)) {
            return 0;
        }
        if(!(other instanceof KweLiteralType)) {
            // This literal sorts after any value that is not a literal.
            return 1;
        }
        KweLiteralType otherSb = (KweLiteralType) other;

        // Example: this 5 against other 2 gives 1, and this 2 against other 5 gives -1; a null
        // held value on either side makes greaterThanLocal throw.
        if(greaterThanLocal(otherSb)) {
            return 1;
        }else {
            return -1;
        }
    }
    
}
