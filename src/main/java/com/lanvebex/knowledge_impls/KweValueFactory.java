/*
 * Builds knowledge values and instances for callers that hold a services token. Each scalar
 * creator resolves its type by name from KweDictionary on first use, keeps it in a per-factory
 * field, and asks that type for a value; the Unset variants pass the dictionary's "NULL" constant
 * in place of a value. Both instance creators build a KweInstanceVolatile, declare each missing
 * attribute from the given map, and then set its value through the token-gated setter. Dimension
 * values wrap a magnitude in KweMagnitudeType.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweDynamicAttributes;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweMagnitude;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.IKweValueFactory;
import com.lanvebex.knowledge_itfs.KweInstanceAdapter;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;

import java.util.Date;
import java.util.Map;

//************************************************************
public final class KweValueFactory implements IKweValueFactory
//************************************************************
{
  /***************************************
  * All factories should be made through use of this token (shortcuting inside KweInterfaceServices)
  *
  ***************************************/
  private final KweInterfacesServices.Token _tok;
  
  //********************************************************
  private KweValueFactory(KweInterfacesServices.Token tok)
  //********************************************************
  {
      // Kept so that later attribute writes on created instances can pass the token to the gated
      // setter.
      _tok      = tok;
  }
  
  /***************************************
  * Method to allow outsiders to ask for value factories
  *
  ***************************************/
  //********************************************************************************
  public static IKweValueFactory getValueFactory(KweInterfacesServices.Token tok)
  //********************************************************************************
  {
    // Only a null token is rejected; no other check is made on the token here.
    if(tok == null) 
    {
      throw new RuntimeException("Unauthorized use") ;
    }
    else
    {
      // Each call returns a new factory, so the cached types below belong to that one factory.
      return new KweValueFactory(tok) ;
    }
  }

  //cache resolved types in instance fields
  private IKweType _boolType = null ;
  /**
   * Type fields start null and are filled on first use; while a lookup returns null the field
   * stays null and the next call tries again.
   */
  private IKweType _intType = null ;
  private IKweType _realType = null ;
  private IKweType _strType = null ;
  private IKweType _dateType = null ;

  //*********************************************************************
  public IKweValue createBoolean(Object ctx, boolean bVal)
  //*********************************************************************
  {
    IKweValue retVal = null ;
    // If the dictionary has no "Boolean" type, null is returned instead of throwing.
    if(_boolType == null) _boolType = KweDictionary.getKweDictionary().findType(ctx, "Boolean") ;
    if(_boolType != null) retVal = _boolType.createNonNullValue(ctx, bVal) ;
    return retVal;
  }

  //*********************************************************************
  public IKweValue createUnsetBoolean(Object ctx)
  //*********************************************************************
  {
    IKweValue retVal = null ;
    if(_boolType == null) _boolType = KweDictionary.getKweDictionary().findType(ctx, "Boolean") ;
    // The "NULL" constant goes to createNonNullValue in place of a value; the cached type is
    // shared with createBoolean.
    if(_boolType != null) retVal = _boolType.createNonNullValue(ctx, KweDictionary.getKweDictionary().findConstant(ctx, "NULL")) ;
    return retVal;
  }

  //*********************************************************************
  public IKweValue createInteger(Object ctx, int iVal)
  //*********************************************************************
  {
    IKweValue retVal = null ;
    // Same lazy lookup as for Boolean, with "Integer"; iVal is boxed on the way to
    // createNonNullValue.
    if(_intType == null) _intType = KweDictionary.getKweDictionary().findType(ctx, "Integer") ;
    if(_intType != null) retVal = _intType.createNonNullValue(ctx, iVal) ;
    return retVal;
  }

  //*********************************************************************
  public IKweValue createUnsetInteger(Object ctx)
  //*********************************************************************
  {
    IKweValue retVal = null ;
    if(_intType == null) _intType = KweDictionary.getKweDictionary().findType(ctx, "Integer") ;
    if(_intType != null) retVal = _intType.createNonNullValue(ctx, KweDictionary.getKweDictionary().findConstant(ctx, "NULL")) ;
    return retVal;
  }

  //*********************************************************************
  public IKweValue createReal(Object ctx, double dblVal)
  //*********************************************************************
  {
    IKweValue retVal = null ;
    // Same lazy lookup with "Real"; the double is boxed.
    if(_realType == null) _realType = KweDictionary.getKweDictionary().findType(ctx, "Real") ;
    if(_realType != null) retVal = _realType.createNonNullValue(ctx, dblVal) ;
    return retVal;
  }

  //*********************************************************************
  public IKweValue createUnsetReal(Object ctx)
  //*********************************************************************
  {
    IKweValue retVal = null ;
    if(_realType == null) _realType = KweDictionary.getKweDictionary().findType(ctx, "Real") ;
    if(_realType != null) retVal = _realType.createNonNullValue(ctx, KweDictionary.getKweDictionary().findConstant(ctx, "NULL")) ;
    return retVal;
  }

  //*********************************************************************
  public IKweValue createString(Object ctx, String strVal)
  //*********************************************************************
  {
    IKweValue retVal = null ;
    // Same lazy lookup with "String"; strVal is handed over as given.
    if(_strType == null) _strType = KweDictionary.getKweDictionary().findType(ctx, "String") ;
    if(_strType != null) retVal = _strType.createNonNullValue(ctx, strVal) ;
    return retVal;
  }

  //*********************************************************************
  public IKweValue createUnsetString(Object ctx)
  //*********************************************************************
  {
    IKweValue retVal = null ;
    if(_strType == null) _strType = KweDictionary.getKweDictionary().findType(ctx, "String") ;
    if(_strType != null) retVal = _strType.createNonNullValue(ctx, KweDictionary.getKweDictionary().findConstant(ctx, "NULL")) ;
    return retVal;
  }

  //*********************************************************************
  public IKweValue createDate(Object ctx, Date dateVal)
  //*********************************************************************
  {
    IKweValue retVal = null ;
    // Same lazy lookup with "Date"; dateVal is handed over as given.
    if(_dateType == null) _dateType = KweDictionary.getKweDictionary().findType(ctx, "Date") ;
    if(_dateType != null) retVal = _dateType.createNonNullValue(ctx, dateVal) ;
    return retVal;
  }

  //*********************************************************************
  public IKweValue createUnsetDate(Object ctx)
  //*********************************************************************
  {
    IKweValue retVal = null ;
    if(_dateType == null) _dateType = KweDictionary.getKweDictionary().findType(ctx, "Date") ;
    if(_dateType != null) retVal = _dateType.createNonNullValue(ctx, KweDictionary.getKweDictionary().findConstant(ctx, "NULL")) ;
    return retVal;
  }

  //*********************************************************************
  public IKweValue createValueFromInstance(Object ctx, IKweInstance objVal)
  //*********************************************************************
  {
    // The value takes its type from the instance, so objVal must be non-null.
    return new KweFeatureType(ctx, objVal.getType(), objVal) ;
  }

  //*********************************************************************
  public IKweInstance createInstanceFromType(Object ctx
                                           , IKweType type
                                           , Map<String, IKweValue> additionalAttributes
                                           )
  //*********************************************************************
  {
    IKweInstance tmp = new KweInstanceVolatile(ctx, type, true, false) ;
    // Same object as tmp, viewed through IKweDynamicAttributes so attributes can be declared on
    // it.
    IKweDynamicAttributes retVal = (IKweDynamicAttributes)tmp ;

    // A null map gives an instance with no extra attributes; entries with a null key, a null value
    // or an empty key are skipped.
    if(additionalAttributes != null) for(Map.Entry<String, IKweValue> entry : additionalAttributes.entrySet())
    {
      if(entry.getKey() != null && entry.getKey() != null && entry.getValue() != null)
      {
        String featureName = entry.getKey() ;
        IKweValue featureValue = entry.getValue() ;

        if(!featureName.equals(""))
        {
          // An attribute is declared only when getValue finds none of that name, with the value's
          // type as its type; an existing feature is set without being declared again.
          if(tmp.getValue(ctx, featureName) == null) retVal.addAttribute(featureName, featureValue.getType()) ;
          ((KweInstanceAdapter)tmp).setValueAuthorizedPersonnelOnly(_tok, ctx, featureName, featureValue);        
        }
      }
    }

    // Returned as IKweInstance; retVal was only a second view of this same object.
    return tmp ;
  }

  //*********************************************************************
  public IKweInstance createExtendedInstanceFromType(Object ctx
                                           , IKweType type
                                           , IKweType[] extraTypes
                                           , Map<String, IKweValue> additionalAttributes
                                           )
  //*********************************************************************
  {
    // Same as createInstanceFromType, with extraTypes also given to the instance.
    IKweInstance tmp = new KweInstanceVolatile(ctx, type, extraTypes, true, false) ;
    IKweDynamicAttributes retVal = (IKweDynamicAttributes)tmp ;
    
    if(additionalAttributes != null) for(Map.Entry<String, IKweValue> entry : additionalAttributes.entrySet())
    {
      if(entry.getKey() != null && entry.getValue() != null)
      {
        String featureName = entry.getKey() ;
        IKweValue featureValue = entry.getValue() ;
        
        if(!featureName.equals(""))
        {
          // Same rule: declare only when getValue returns null, then set through the token-gated
          // setter.
          if(tmp.getValue(ctx, featureName) == null) retVal.addAttribute(featureName, featureValue.getType()) ;
          ((KweInstanceAdapter)tmp).setValueAuthorizedPersonnelOnly(_tok, ctx, featureName, featureValue);
        }
      }
    }
    
    return tmp ;
  }

    //*********************************************************************
    public IKweValue createDimension(Object ctx, IKweMagnitude dim, double dblVal) {
    //*********************************************************************
    return new KweMagnitudeType(ctx, dim, dblVal);
    }

    //*********************************************************************
    public IKweValue createUnsetDimension(Object ctx, IKweMagnitude dim) {
    //*********************************************************************
    return new KweMagnitudeType(ctx, dim);
    }
}
