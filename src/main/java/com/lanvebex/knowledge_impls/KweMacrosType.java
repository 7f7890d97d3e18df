/*
 * Exposes a table of named macros to the EKL evaluator as a "Macros" value with three methods:
 * GetString, GetObject and GetObjectMap. Each entry holds one of three alternatives: a string, a
 * single instance, or a pair of an instance list and an id-to-instance map. All three signature
 * classes pass their own method-name constant to _sExecuteInternal. That method takes the receiver
 * and the macro name from the parameters and asks _macros to match the stored alternative against
 * the method called. An absent name raises KweUnknownMacroError, and a mismatched alternative
 * raises KweInvalidTypeMacroError.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweSignatureMethod;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.IKweValueFactory;
import com.lanvebex.knowledge_itfs.KweEvaluationException;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.knowledge_itfs.KweSignatureMethodAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KweMacrosType extends KweObjectType {
  public static String      EKL_TYPENAME     = "Macros";
  public static final String methodNameGetString    = "GetString";
  public static final String methodNameGetObject    = "GetObject";
  public static final String methodNameGetObjectMap    = "GetObjectMap";
  /**
   * Each row gives the signature class name, the EKL method name, the parameter specs (name,
   * direction, type) and the EKL return type. All three methods take one "In" String macro_name,
   * and each return type matches the alternative that method accepts.
   */
  public static Object[][] EKL_METHODS =     new Object[][] { 
   //method Java name, EKL Method name, EKL Parameters, Return Type
    {KweSignatureMethod_Macros_GetString.class.getName(),  methodNameGetString, new Object[][] { 
                                          { "macro_name", "In", "String" } }, "String" },
    {KweSignatureMethod_Macros_GetObject.class.getName(),  methodNameGetObject, new Object[][] { 
                                          { "macro_name", "In", "String" } }, "DatabaseObjectType" },
    {KweSignatureMethod_Macros_GetObjectMap.class.getName(),  methodNameGetObjectMap, new Object[][] { 
                                          { "macro_name", "In", "String" } },  "Macros_ObjectMap" },
    };
  /**
   * Thrown by _sExecuteInternal when _macros returns null, which happens when the map is null or
   * has no such key. The message appends the macro name to getKweMessage().
   */
  public static class KweUnknownMacroError extends KweEvaluationError {
    private static final long serialVersionUID = 1L;
    public final String macro;
    public KweUnknownMacroError(String macro)         { super("UnknownMacro"); this.macro = macro; }
    @Override 
    public String getMessage() { return getKweMessage() + " Macro('" + macro + "') unknown";}    
  }
  /**
   * Thrown when the name exists but holds a different alternative than the method asks for, for
   * example a string macro read with GetObject. badMethod is the EKL name of the method that was
   * called.
   */
  public static class KweInvalidTypeMacroError extends KweEvaluationError {
    private static final long serialVersionUID = 1L;
    public final String macro;
    public final String badMethod;
    public KweInvalidTypeMacroError(String macro, String badMethod)         { 
      super("InvalidTypeMacro"); 
      this.macro     = macro; 
      this.badMethod = badMethod;
    }
    @Override 
    public String getMessage() { return getKweMessage() + " Macro('" + this.macro + "') not to be fetched with " + this.badMethod;}    
  }
  
  /**
   * arrayOfParams[0] must be the KweMacrosType receiver and arrayOfParams[1] the macro name. A
   * null from _macros can only mean an unknown name, because type mismatches already throw inside
   * _macros.
   */
  private static IKweValue _sExecuteInternal(Object context, IKweValue[] arrayOfParams, String calledMethod) throws KweEvaluationException {
  	KweMacrosType    macros    = (KweMacrosType) arrayOfParams[0];
    String         macro_name = arrayOfParams[1].stringValue();
    IKweValue result     = macros._macros(context, macro_name, calledMethod);
    if (result==null) throw new KweUnknownMacroError(macro_name);
    return result;
  }
  
  /**
   * The three signature classes differ only in the constant they pass, and that constant alone
   * decides which stored alternative is accepted.
   */
  public static class KweSignatureMethod_Macros_GetObject extends KweSignatureMethodAdapter  implements IKweSignatureMethod {
    @Override protected IKweValue executeInternal(Object context, IKweValue[] arrayOfParams) throws KweEvaluationException {
    	return _sExecuteInternal(context, arrayOfParams, methodNameGetObject);
    }
  }
  public static class KweSignatureMethod_Macros_GetObjectMap extends KweSignatureMethodAdapter  implements IKweSignatureMethod {
    @Override protected IKweValue executeInternal(Object context, IKweValue[] arrayOfParams) throws KweEvaluationException {
    	return _sExecuteInternal(context, arrayOfParams, methodNameGetObjectMap);
    }
  }
  public static class KweSignatureMethod_Macros_GetString extends KweSignatureMethodAdapter  implements IKweSignatureMethod {
    @Override protected IKweValue executeInternal(Object context, IKweValue[] arrayOfParams) throws KweEvaluationException {
    	return _sExecuteInternal(context, arrayOfParams, methodNameGetString);
    }
  }
  
  /*   
    macros          0,   1,    2
    key    111111111,null,[2,3,4]
*/

 public KweMacrosType(Object context, Map<String, KweUtils.Union3<String, IKweInstance, KweUtils.Tuple.Pair<List<IKweInstance>, Map<String,IKweInstance>>>> mapMacros) {
    super(context);
    
    // The map goes into the inherited _value, which _macros() reads back by an unchecked cast.
    _set(mapMacros);
  }

  // private accessors
  private Map<String, KweUtils.Union3<String, IKweInstance, KweUtils.Tuple.Pair<List<IKweInstance>, Map<String,IKweInstance>>>> _macros()  {
    // Unchecked cast: _value must hold this map type or be null, as set by the constructor or by
    // setValueLocalWithNotNullObject.
    return (Map<String, KweUtils.Union3<String, IKweInstance, KweUtils.Tuple.Pair<List<IKweInstance>, Map<String,IKweInstance>>>>)_value;
  }
  
  /**
   * Returns null only when there is no map or no key. Example: a key "k" holding a String returns
   * a string value for GetString, but for GetObject the match yields left("GetObject") and
   * KweInvalidTypeMacroError("k", "GetObject") is thrown.
   */
  private IKweValue _macros(Object context, String macro_name, String calledMethod) throws KweEvaluationError {
    Map<String, KweUtils.Union3<String, IKweInstance, KweUtils.Tuple.Pair<List<IKweInstance>, Map<String,IKweInstance>>>> macros = _macros();
    if (macros == null || !macros.containsKey(macro_name)) return null;
    
    KweUtils.Union3<String, IKweInstance, KweUtils.Tuple.Pair<List<IKweInstance>, Map<String,IKweInstance>>> uni = macros.get(macro_name);

    IKweValueFactory ivf = KweInterfacesServices.getKweValueFactory();
    // The left side carries the called method name for the error message, and the right side
    // carries the converted value. Each branch checks that the called method fits its alternative.
    KweUtils.Either<String, IKweValue> e = KweUtils.Union3.m.match(uni,  
         (String str)                                    -> calledMethod.equals(methodNameGetString) ? KweUtils.Either.m.right(ivf.createString(context,str)) : KweUtils.Either.m.left(calledMethod)
      ,  (IKweInstance inst)                             -> calledMethod.equals(methodNameGetObject) ? KweUtils.Either.m.right(ivf.createValueFromInstance(context,inst)) : KweUtils.Either.m.left(calledMethod)
      ,  (KweUtils.Tuple.Pair<List<IKweInstance>, Map<String,IKweInstance>> inst)        -> calledMethod.equals(methodNameGetObjectMap) ? KweUtils.Either.m.right(new KweMacrosType_ObjectMap(context, inst))        : KweUtils.Either.m.left(calledMethod));
    if(!e.isRight()) throw new KweInvalidTypeMacroError(macro_name, e.left().get());
    return e.right().get();
  }

  @Override
  public  void setValueLocalWithNotNullObject(IKweValue value) {
    if (value.getType().isaKindOf(EKL_TYPENAME))
      try {
        // The source's entries go into a new HashMap, so later puts or removes on either map do
        // not affect the other. The stored values themselves are shared. Any failure in the cast
        // or copy is rethrown with the same message as a type mismatch.
        _set(new HashMap<>(((KweMacrosType)value.getImplementationObject())._macros()));
      } catch (Exception exception) {
        /*  paranoïa !    */
        throw new RuntimeException(value+" pas un Macros");
      }
    else
      throw new RuntimeException(value+" pas un Macros");
  }
};
