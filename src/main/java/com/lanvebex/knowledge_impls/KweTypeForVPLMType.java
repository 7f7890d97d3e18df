/*
 * Presents a VPLM public dictionary type, wrapped with its extensions, as an IKweType. Its
 * attributes are built from the wrapped type's public attributes and non-inherited volatiles, each
 * wrapped in an inner adapter class. The adapters resolve their types through
 * getTypeFromVPLMAttributeTypeName, which uses the shared Kwe dictionary and the stored context.
 * The father type is found by the name of the VPLM base type, and properties are searched up that
 * base-type chain. Properties are read-only through this class.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweAttribute;
import com.lanvebex.knowledge_itfs.IKweAttributeAccess;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.vplmpublicdictionaryitf.IVPLMPublicDictionaryAttribute;
import com.lanvebex.vplmpublicdictionaryitf.IVPLMPublicDictionaryEnum;
import com.lanvebex.vplmpublicdictionaryitf.IVPLMPublicDictionaryType;
import com.lanvebex.vplmpublicdictionaryitf.IVPLMPublicDictionaryVolatile;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class KweTypeForVPLMType extends KweType {
  private KweDictionary.WrapperForPublicTypeAndExtension _vplmType;
  /**
   * Context passed to every dictionary lookup, type registration and value creation made by this
   * type and its attribute adapters.
   */
  private Object _ctx = null;

  public KweTypeForVPLMType(Object context, KweDictionary.WrapperForPublicTypeAndExtension vplmType, IKweType baseType)
  {
    super(vplmType.getName(), null); 
    _vplmType = vplmType;
    _ctx = context;

    // The result is discarded, but resolving each attribute's type here can register missing
    // enumeration types in the dictionary as a side effect.
    getAttributes(false);
  }

  protected Object getContextForODTImplementation()
  {
    return _ctx;
  }

  /**
   * Types with no VPLM base map to the dictionary's "Feature" type; the result is null if the
   * dictionary has no type with that name.
   */
  public IKweType getFatherType()
  {
    IKweType ret;
    IVPLMPublicDictionaryType vplmBaseType = _vplmType.getBaseType();
    if (vplmBaseType != null)
      ret = KweInterfacesServices.getKweDictionary().findType(_ctx, vplmBaseType.getName());
    else
      ret = KweInterfacesServices.getKweDictionary().findType(_ctx, "Feature");
    return ret;
  }

  /**
   * Walks the father chain by identity and stops with false once a father lookup returns null.
   */
  public boolean isaKindOf(IKweType baseType)
  {
    if (baseType == null)
      return false;
    if (this == baseType)
      return true;
    IKweType fatherType = getFatherType();
    if (fatherType == null)
      return false;
    return fatherType.isaKindOf(baseType);
  }

  /**
   * Maps a VPLM type name to a Kwe type. A null name or "Binary" gives null, so getAttributes
   * drops that attribute. Multi-valued public attributes become "List" whatever their element
   * type, "Double" becomes "Real", and a name equal to the owning type's name yields that type
   * itself.
   */
  static IKweType getTypeFromVPLMAttributeTypeName(Object context, String typeName, IVPLMPublicDictionaryAttribute publicDicoAttr, IVPLMPublicDictionaryVolatile volatileDicoAttr, IKweType type)
  {
    IKweType ret = null;
    if (typeName == null)
      return null;
    if (typeName.equals("Binary"))
      return null;
    if (publicDicoAttr != null && publicDicoAttr.isMultiValuated()) {
      ret = KweInterfacesServices.getKweDictionary().findType(context, "List");
    } else {
      if  (typeName.equals("String") || typeName.equals("Boolean") || typeName.equals("Integer") || typeName.equals("Date"))
        ret = KweInterfacesServices.getKweDictionary().findType(context, typeName);
      else if (typeName.equals("Double"))
        ret = KweInterfacesServices.getKweDictionary().findType(context, "Real");
      else if (typeName.equals(type.getName()))
        ret = type;
      else
        if (publicDicoAttr != null && publicDicoAttr.isEnumeration())
        {
          IVPLMPublicDictionaryEnum vplmEnum = publicDicoAttr.getPublicEnum();
          ret = KweInterfacesServices.getKweDictionary().findType(context, vplmEnum.getName());
          // An enumeration missing from the dictionary is built once and registered, so later
          // lookups by the same enum name find it.
          if (ret == null)
          {
            // unknown enumeration: build and register a derived enum type from its enumerators
            List enumeratorNames = vplmEnum.getPublicEnumeratorNames();
            String[] names = new String[enumeratorNames.size()];
            int i = 0;
            // i advances with the iterator; for enumerators keyed A and B, names[0] and names[1]
            // take the enumerator objects' own names.
            for (Iterator it = enumeratorNames.iterator(); it.hasNext(); ++i)
            {
              String enumeratorName = (String)it.next();
              names[i] = vplmEnum.getPublicEnumerator(enumeratorName).getName();
            }
            ret = new KweDerivedEnumereType(context, vplmEnum.getName(), names);
            // This cast needs the dictionary service to be a KweDictionary; otherwise it throws
            // ClassCastException.
            KweDictionary d = (KweDictionary)KweInterfacesServices.getKweDictionary();
            d.addType(context, ret);
          }
        }
        else
          ret = KweInterfacesServices.getKweDictionary().findType(context, typeName);
    }
    return ret;
  }

  class KweAttributeForVPLMPublicDictionaryAttribute implements IKweAttribute {
    private IVPLMPublicDictionaryAttribute _attr;
    KweAttributeForVPLMPublicDictionaryAttribute(IVPLMPublicDictionaryAttribute attr) { _attr = attr; }
    public String getName() { return _attr.getName(); }

    public IKweType getType()
    {
      return getTypeFromVPLMAttributeTypeName(_ctx, _attr.getPrimitiveType(), _attr, null, KweTypeForVPLMType.this);
    }
    /**
     * Public dictionary attributes never provide an accessor.
     */
    public IKweAttributeAccess getAttributeAccess() { return null; }
  }

  class KweAttributeForVPLMPublicDictionaryVolatile implements IKweAttribute {
    private IVPLMPublicDictionaryVolatile _attr;
    KweAttributeForVPLMPublicDictionaryVolatile(IVPLMPublicDictionaryVolatile attr) { _attr = attr; }
    public String getName() { return _attr.getName(); }
    public IKweType getType() {
        return getTypeFromVPLMAttributeTypeName(_ctx, _attr.getTypeName(), null, _attr, KweTypeForVPLMType.this);
    }
    public IKweAttributeAccess getAttributeAccess() {
      IKweAttributeAccess accessor = null;
      try {
        String kac = null;
        _attr.getPropertyValue("Accessor");
        // The "ServerAccessor" property holds a class name. It is loaded with KweType's class
        // loader and created through its no-argument constructor, and any failure leaves the
        // accessor null.
        kac = _attr.getPropertyValue("ServerAccessor");
        if (kac != null)
          accessor = (IKweAttributeAccess)KweType.class.getClassLoader().loadClass(kac).newInstance();
      } catch (Exception e) {
        // not exist
        accessor = null;
      }
      return accessor;
    }
  }

  /**
   * Own attributes cover one combined index range. With 2 public names and 3 volatiles, size is 5
   * and i = 3 reads volnames.get(1). A volatile with the same name as a public attribute replaces
   * it in the map.
   */
  public Map getAttributes(boolean loadType)
  {
    Map attrs = new HashMap();
    List names = _vplmType.getPublicAttributeNames();
    List volnames = _vplmType.getVolatilesNames();
    int pubSize = names != null ? names.size() : 0;
    int size = pubSize + (volnames != null ? volnames.size() : 0);

    // public attributes first, then non-inherited volatiles
    for (int i = 0; i < size; ++i)
    {
      IKweAttribute attr = null;
      String an = i < pubSize ? (String)names.get(i) : (String)volnames.get(i - pubSize);
      if (i < pubSize) {
        IVPLMPublicDictionaryAttribute at0 = _vplmType.getPublicAttribute(an);
        attr = new KweAttributeForVPLMPublicDictionaryAttribute(at0);
      } else {
        IVPLMPublicDictionaryVolatile vol0 = _vplmType.getVolatileImpl(an);
        if (vol0 == null)
          continue;
        if (_vplmType.isVolatileInherited(vol0))
          continue;
        attr = new KweAttributeForVPLMPublicDictionaryVolatile(vol0);
      }
      if (attr == null || attr.getType() == null)
        continue;
      attrs.put(attr.getName(), attr);
    }
    // The father's attributes are copied first and own attributes are put over them, so a local
    // attribute overrides an inherited one with the same name; the father call recurses up the
    // chain.
    if (loadType) {
      IKweType ft = getFatherType();
      if (ft != null) {
        Map fatherAttrs = ft.getAttributes(loadType);
        if (fatherAttrs != null) {
          Map merged = new HashMap(fatherAttrs);
          merged.putAll(attrs);
          attrs = merged;
        }
      }
    }
    return attrs;
  }

  /**
   * Returns the first value found on this type or its nearest base type, wrapped as a Kwe string;
   * null if no type in the chain defines the property.
   */
  public IKweValue findPropertyByName(String propertyName)
  {
    IKweValue propertyValue = null;
    String pv = _vplmType.getPropertyValue(propertyName);
    if (pv == null) {
      IVPLMPublicDictionaryType vplmBaseType = _vplmType.getBaseType();
      while(pv == null && vplmBaseType != null) {
        pv = vplmBaseType.getPropertyValue(propertyName);
        vplmBaseType = vplmBaseType.getBaseType();
      }
    }
    if (pv != null)
      propertyValue = KweInterfacesServices.getKweValueFactory().createString(_ctx, pv);
    return propertyValue;
  }

  /**
   * Always returns 0 and changes nothing.
   */
  public int setPropertyByName(String propertyName, IKweValue value) { return 0; } // not possible
}
