/*
 * EKL Boolean value built as an enumerated type over "false" and "true". EKL_FUNCTIONS describes
 * the and, or and not signatures and names the nested method classes that implement them. Those
 * classes convert their arguments with booleanValue and return the shared static EKL_TRUE or
 * EKL_FALSE instances. These two instances reject setValue and setBooleanValue, so shared results
 * cannot be altered.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweSignatureMethod;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweSignatureMethodAdapter;
import com.lanvebex.knowledge_itfs.KweValueException;

public final class KweBooleanType extends KweEnumereType {

  public static String EKL_TYPENAME = "Boolean";

  /**
   * Each row holds the implementing class name, the EKL function name, the parameter rows (name,
   * direction, type) and the return type.
   */
  public static Object[][] EKL_FUNCTIONS = {
    { KweSignatureMethod_and.class.getName(),
        "and", new Object[][] {{ "obj1", "In", "Boolean" }, { "obj2", "In", "Boolean" } }, "Boolean"
    },
    { KweSignatureMethod_or.class.getName(),
          "or",
          new Object[][] {{ "obj1", "In", "Boolean" }, { "obj2", "In", "Boolean" } },
          "Boolean"
    },
    { KweSignatureMethod_not.class.getName(),
        "not",
        new Object[][] {{ "obj1", "In", "Boolean" }},
        "Boolean"
    }
  };
  /**
   * Index 0 is false and index 1 is true; the constructors, getBoolean and not() depend on this
   * order.
   */
  public final static String[] possible_values = { "false", "true" };

  // implementation attributes (hors specification)
  static KweBooleanType EKL_TRUE;
  static KweBooleanType EKL_FALSE;

  // instantiators

  public KweBooleanType(Object parent) {
    super(parent, possible_values);
  }

  /**
   * Returns null unless type is a KweTypeBase whose Java class is KweBooleanType, or when param is
   * of any other kind. A null param gives false, a Boolean its value, a KweBooleanType a copy, and
   * EKL_NULL an unset value.
   */
  public static IKweValue mInstantiate(final Object parent, final IKweType type, final Object param)  {
    KweBooleanType output = null;
    if(type != null && type instanceof KweTypeBase) {
      if( ((KweTypeBase)type).getJavaClass() == KweBooleanType.class) {
        if (param == null) {
          output = new KweBooleanType(parent, false);
        } else if (param instanceof Boolean) {
          output = new KweBooleanType(parent, ((Boolean) param).booleanValue());
        } else if (param instanceof KweBooleanType) {
          output = new KweBooleanType(parent, (KweBooleanType) param);
        } else if (param == KweUndefinedType.EKL_NULL) {
          output = new KweBooleanType(parent);
        }
        if (output != null)
          output.setType(type);
      }
    }
    return output;
  }

  public KweBooleanType(Object parent, KweBooleanType source) {
    this(parent);
    this.setValue(source);
  }

  public KweBooleanType(Object parent, boolean value) {
    super(parent, possible_values);
    // Stores the array element itself, which the reference comparison in not() relies on.
    _value = value ? possible_values[1] : possible_values[0];
    _isSet = true;
  }

  public void setValue(IKweValue source) {
    // EKL_FALSE and EKL_TRUE are shared results, so changing one would change every expression
    // that returned it.
    if( (this == EKL_FALSE) || (this == EKL_TRUE) )  throw new RuntimeException("KweBooleanType.{EKL_FALSE,EKL_TRUE} non modifiables");
    super.setValue(source);
  }

  public boolean getBoolean() {
    // Compares by content, so any value other than "true" reads as false.
    return _value.equals(possible_values[1]);
  }

  public KweBooleanType not() {
    // Compares by reference with possible_values[1]: a value set from that element gives
    // EKL_FALSE, and any other value gives EKL_TRUE.
    return (_value == possible_values[1]) ? EKL_FALSE : EKL_TRUE;
  }

  // Specific execution framework errors
  public static class KweUnknownOperatorError extends KweEvaluationError {
    private static final long serialVersionUID = 1L;
    public final String operator;
    public KweUnknownOperatorError(final String op) {
      super("UnknownOperator");
      this.operator = op;
    }
  }

  // EKL Type specific part
  static IKweValue execute_binary_operation(final IKweValue[] argArray, final char op) throws KweValueException {
    // Both arguments are converted before the operator is chosen, so an unset argument throws
    // KweValueException even when the other argument alone would decide the result.
    final boolean val1 = argArray[0].booleanValue();
    final boolean val2 = argArray[1].booleanValue();
    boolean result;
    switch(op) {
      case '*': result = val1 && val2; break;
      case '+': result = val1 || val2; break;
      default:
        throw new KweUnknownOperatorError(""+op);
    }
    return result ? EKL_TRUE : EKL_FALSE;
  }

  // EKL Type specific part
  public static class KweSignatureMethod_and extends KweSignatureMethodAdapter implements IKweSignatureMethod {
    protected IKweValue executeInternal( final Object ctx, final IKweValue[] argArray )  throws KweValueException {
        return KweBooleanType.execute_binary_operation(argArray, '*');
    }
  }
  public static class KweSignatureMethod_or extends KweSignatureMethodAdapter implements IKweSignatureMethod {
    protected IKweValue executeInternal( final Object ctx, final IKweValue[] argArray )  throws KweValueException {
      return KweBooleanType.execute_binary_operation(argArray, '+');
    }
  }
  public static class KweSignatureMethod_not extends KweSignatureMethodAdapter implements IKweSignatureMethod {
    protected IKweValue executeInternal( final Object ctx, final IKweValue[] argArray )  throws KweValueException {
      // Negates the single argument; an unset argument throws through booleanValue.
      final boolean result = argArray[0].booleanValue() ? false : true;
      return result ? EKL_TRUE : EKL_FALSE;
    }
  }




  @Override
  public boolean booleanValue() throws KweValueException {
    // An unset value (for example one built from EKL_NULL) has no boolean reading.
    if(_value == null) throw new KweValueException("NULL object");
    return getBoolean();
  }

  public boolean setBooleanValue(boolean param)  {
    // Writes the chosen array element through _set; the method returns false in every case.
    if( (this == EKL_FALSE) || (this == EKL_TRUE) )  throw new RuntimeException("KweBooleanType.{EKL_FALSE,EKL_TRUE} non modifiables");
    _set(param ? possible_values[1] : possible_values[0]);
    return false;
  }
}
