/*
 * Exposes a wrapped value through IKweList by forwarding every list call to a list that is
 * resolved once, at construction. When no list was found, the calls fall back to fixed answers:
 * size 0, item null, FindItem 0, and false for each change.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweList;
import com.lanvebex.knowledge_itfs.IKweValue;

/**
 * Check IKweList definition to get comments about how to use lists.
 * The list operations are delegated to the wrapped value when it is
 * (or holds) a list; otherwise they do nothing.
 */

public class KweValueScriptWrapperForList 
  extends KweValueScriptWrapper implements IKweList
{
   private IKweList _kweList;
   
   public KweValueScriptWrapperForList(IKweValue iValue, boolean iReplicated)
   {
      super(iValue, iReplicated);
      // The value itself is used when it is a list; otherwise its instance value is used when that
      // is one. Any exception during this step leaves no list.
      try
      {
         if ( iValue instanceof IKweList )
            _kweList = (IKweList)iValue;
         else
         {
            IKweInstance obj = iValue.instanceValue();
            if (obj instanceof IKweList)
               _kweList = (IKweList)obj;
         }
      }
      catch (Exception iExp)
      {
         _kweList = null;
      }
   }
   
   public int GetSize()
   {
      if (_kweList != null)
         return _kweList.GetSize();
      return 0;
   }
   
   public IKweValue GetItem(int iIndex)
   {
      if (_kweList != null)
         return _kweList.GetItem(iIndex);
      return null;
   }
   
   public int FindItem(IKweValue iItemValue)
   {
      if (_kweList != null)
         return _kweList.FindItem(iItemValue);
      return 0;
   }

   public int FindItem(IKweValue iItemValue, int iFirstIndex)
   {
      if (_kweList != null)
         return _kweList.FindItem(iItemValue, iFirstIndex);
      return 0;
   }

   /**
    * Changes are made on the resolved list object itself, not on a copy held by this wrapper.
    */
   public boolean ReorderItem(int iSourceIndex, int iDestinationIndex)
   {
      if (_kweList != null)
         return _kweList.ReorderItem(iSourceIndex, iDestinationIndex);
      return false;
   }

   public boolean InsertItem(int iAtIndex, IKweValue iValueToInsert)
   {
      if (_kweList != null)
         return _kweList.InsertItem(iAtIndex, iValueToInsert);
      return false;
   }

   public boolean ReplaceItem(int iAtIndex, IKweValue iValue)
   {
      if (_kweList != null)
         return _kweList.ReplaceItem(iAtIndex, iValue);
      return false;
   }

   public boolean RemoveItem(int iIndex)
   {
      if (_kweList != null)
         return _kweList.RemoveItem(iIndex);
      return false;
   }

   /**
    * RemoveAll likewise reports false when there is no list to clear.
    */
   public boolean RemoveAll()
   {
      if (_kweList != null)
         return _kweList.RemoveAll();
      return false;
   }
}
