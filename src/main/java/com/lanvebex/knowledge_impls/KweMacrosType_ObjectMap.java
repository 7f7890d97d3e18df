/*
 * Wraps a pair of an ordered instance list and an id-to-instance map as an EKL "Macros_ObjectMap"
 * value, the kind GetObjectMap returns. GetKeys turns the list part into a new EKL List, keeping
 * its order. GetValue looks up the given object's id in the map part and returns the mapped
 * instance, or raises KweUnknownObjectError when the id is absent. Both read the pair from the
 * inherited _value through _macros().
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweList;
import com.lanvebex.knowledge_itfs.IKweSignatureMethod;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.IKweValueFactory;
import com.lanvebex.knowledge_itfs.KweEvaluationException;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.knowledge_itfs.KweSignatureMethodAdapter;

import java.util.List;
import java.util.Map;

public class KweMacrosType_ObjectMap extends KweObjectType {
  public static String      EKL_TYPENAME     = "Macros_ObjectMap";
  /**
   * GetKeys takes no parameters and returns a List. GetValue takes one object and returns the
   * instance stored under that object's id.
   */
  public static Object[][] EKL_METHODS =     new Object[][] { 
   //method Java name, EKL Method name, EKL Parameters, Return Type
    {KweSignatureMethod_Macros_ObjectMap_GetKeys.class.getName(),  "GetKeys", new Object[][] { 
                     }, "List" },
    {KweSignatureMethod_Macros_ObjectMap_GetValue.class.getName(),  "GetValue", new Object[][] { 
                                          { "object", "In", "DatabaseObjectType" } }, "DatabaseObjectType" },
    };
  public static class KweSignatureMethod_Macros_ObjectMap_GetKeys extends KweSignatureMethodAdapter  implements IKweSignatureMethod {
    @Override protected IKweValue executeInternal(Object context, IKweValue[] arrayOfParams) throws KweEvaluationException {
    	  KweMacrosType_ObjectMap    macros = (KweMacrosType_ObjectMap)arrayOfParams[0];
    	  // x1 is the list part of the pair. It supplies the keys, independently of the map part
    	  // x2.
    	  List<IKweInstance> keys = macros._macros().x1;
    	  IKweValueFactory ivf           = KweInterfacesServices.getKweValueFactory();
        // Creates a fresh empty List by looking up the "List" type in the dictionary.
        IKweValue valRet              = KweInterfacesServices.getKweDictionary().findType(context, "List").createNonNullValue(context, null);
        IKweList  result              = (IKweList)valRet.instanceValue();
        for(IKweInstance key : keys ) {
          // Each key goes in at position GetSize()+1, one past the current size, in the order of
          // the list part.
          result.InsertItem(result.GetSize()+1, ivf.createValueFromInstance(context, key));	
        }
        return valRet;
    }
  }
  
  public static class KweUnknownObjectError extends KweEvaluationError {
    private static final long serialVersionUID = 1L;
    public final String id;
    public KweUnknownObjectError(String id)         { super("UnknownObject"); this.id = id; }
    @Override 
    public String getMessage() { return getKweMessage() + " Oid('" + id + "') unknown";}    
  }
  /**
   * The lookup uses the parameter's instance id, not its identity, so any instance with a matching
   * id finds the stored entry.
   */
  public static class KweSignatureMethod_Macros_ObjectMap_GetValue extends KweSignatureMethodAdapter  implements IKweSignatureMethod {
    @Override protected IKweValue executeInternal(Object context, IKweValue[] arrayOfParams) throws KweEvaluationException {
      IKweValue macrosObjectMap = arrayOfParams[0];
      IKweValue param           = arrayOfParams[1];
      String   id          = param.instanceValue().getId();
      IKweValue result           = ((KweMacrosType_ObjectMap)macrosObjectMap)._macros(context, id);
      if (result==null) throw new KweUnknownObjectError(id);
     return result;
    }
  }
  	/*
	    macros            0,    1
	  objectmap   111111111,[2,3,4]
	*/
	 public KweMacrosType_ObjectMap(Object context, KweUtils.Tuple.Pair<List<IKweInstance>, Map<String,IKweInstance>> objectsMap) {
	    super(context);
	    _set(objectsMap);
	  }
	
	  // private accessors
	  private KweUtils.Tuple.Pair<List<IKweInstance>, Map<String,IKweInstance>> _macros()  {
	    // Unchecked cast: _value must be the pair set by the constructor.
	    return (KweUtils.Tuple.Pair<List<IKweInstance>, Map<String,IKweInstance>>)_value;
	  }
	  
	  /**
	   * Returns null when the map part is null or lacks the id. Otherwise it wraps the mapped
	   * instance as a new value.
	   */
	  private IKweValue _macros(Object context, String id) throws KweEvaluationError {
	      Map<String,IKweInstance> map = _macros().x2;
	      if (map == null || !map.containsKey(id)) return null;
	      IKweInstance inst = map.get(id);
	      IKweValueFactory ivf           = KweInterfacesServices.getKweValueFactory();
	      return ivf.createValueFromInstance(context, inst);
	  }
}
