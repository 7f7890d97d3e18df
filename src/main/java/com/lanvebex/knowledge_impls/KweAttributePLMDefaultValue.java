/*
 * Turns an attribute's default value, kept as a string, into a typed value for the attribute's
 * type at call time. getDefaultValue picks a conversion by type name or kind and builds the value
 * through the type's createValue. It prints a dictionary trace whenever no value could be built.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;

import java.util.Date;

import matrix.util.DateFormatUtil;

public class KweAttributePLMDefaultValue extends KweAttributePLM
{
   private final String _defaultValue;

   public KweAttributePLMDefaultValue(String iName, IKweType iType, boolean iRequired, 
                                            String iDefaultValue)
   {
      super(null, iName, iType, iRequired);
      _defaultValue = iDefaultValue;
   }

   @Override
   public IKweValue getDefaultValue(Object iContext)
   {
      IKweType type = getType();
      if (type == null)
         return null;

      IKweValue value = null;

      if (type.getName().equals("Boolean"))
      {
         // Case-insensitive: "TRUE" gives true, while any other text, including null or "yes",
         // gives false.
         if ("true".equalsIgnoreCase(_defaultValue))
            value = type.createValue(iContext, true);
         else
            value = type.createValue(iContext, false);
      }
      else if (type.isaKindOf("Enumere"))
      {
         value = type.createValue(iContext, _defaultValue);
      }
      else if (type.getName().equals("Integer"))
      {
         value = type.createValue(iContext, Integer.parseInt(_defaultValue));
      }
      else if (type.isaKindOf("Real"))
      {
         value = type.createValue(iContext, Double.valueOf(_defaultValue).doubleValue());
      }
      else if (type.getName().equals("String"))
      {
         value = type.createValue(iContext, _defaultValue);
      }
      else if (type.getName().equals("Date"))
      {
         try
         {
            // the default value is stored in seconds
            long defaultValueInms = Long.parseLong(_defaultValue);
            // Seconds become milliseconds, e.g. "86400" becomes 86400000 ms, one day after the
            // epoch.
            Date defaultValueDate = new Date(defaultValueInms * 1000);
            value = type.createValue(iContext, defaultValueDate);
         }
         catch (NumberFormatException nfExp)
         {
            // Non-numeric text is parsed as a formatted date instead; if that also fails, the
            // value stays null and is traced below.
            Date val = null;
            try
            {
               val = DateFormatUtil.parseGeneric(_defaultValue);
               value = type.createValue(iContext, val);
            }
            catch (Exception e)
            {
               val = null;
            }
         }
      }
      // Reached for unparsed dates and for type names that match none of the branches; a null type
      // has already returned without a trace.
      if (value == null)
      {
         KweDictionary.printDicoTrace(iContext, 
                                      "IKweAttribute.getDefaultValue() null : '{}.{}' = ",
                                      type.getName(), getName(), _defaultValue);
      }
      return value;
   }
}
