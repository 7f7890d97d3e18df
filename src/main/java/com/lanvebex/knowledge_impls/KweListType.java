/*
 * Implements the scripting language's List value type: a wrapper around a Java list, plus the
 * built-in list methods and functions that scripts call on it. EKL_METHODS and EKL_FUNCTIONS pair
 * each script-visible name with the nested class that carries it out, and give its parameters and
 * return type. Each nested class reads its receiver through getList, which yields a
 * KweListType_Instance. That instance keeps 1-based positions and reports failure by returning
 * false or 0. The signature methods turn those failures into typed evaluation errors. Filter,
 * Extract, Apply, Sort and Compute build a small script program from the caller's expression text,
 * check it, then evaluate it once per item.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweDictionary;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweInstanceProtection;
import com.lanvebex.knowledge_itfs.IKweList;
import com.lanvebex.knowledge_itfs.IKweMagnitude;
import com.lanvebex.knowledge_itfs.IKweSignature;
import com.lanvebex.knowledge_itfs.IKweSignatureMethod;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweEvaluationException;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.knowledge_itfs.KweSignatureMethodAdapter;
import com.lanvebex.knowledge_itfs.KweValueException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A list value whose items live in an ArrayList created by the private constructor; callers obtain
 * instances through newIKweValueList or mInstantiate, both of which return the result of
 * KweValueListWrapper.buildIfNotNull rather than the bare object.
 */
public final class KweListType extends KweFeatureType
{
  /**
   * Name under which the dictionary is asked for this type; the constructors, Filter,
   * extract_execute and MapAttribute look it up or compare type names against it.
   */
  public static String EKL_TYPENAME = "List";
  /**
   * Each row gives the implementing class name, the script method name, the parameter descriptors
   * as {name, direction, type}, and the return type; for these methods the receiver list arrives
   * as args[0], so the first declared parameter is args[1].
   */
  public static Object[][]
      EKL_METHODS =
      new Object[][] {
          { KweSignatureMethod_AddItem.class.getName(), "AddItem", new Object[][] {
              { "objToAdd", "In", "ObjectType" }, { "position", "In", "Integer" } }, "VoidType" },
          { KweSignatureMethod_InsertItem.class.getName(), "InsertItem", new Object[][] {
              { "objToAdd", "In", "ObjectType" }, { "position", "In", "Integer" } }, "VoidType" },
          { KweSignatureMethod_ReorderItem.class.getName(), "ReorderItem", new Object[][] {
              { "from", "In", "Integer" }, { "to", "In", "Integer" } }, "VoidType" },
          { KweSignatureMethod_Append.class.getName(), "Append", new Object[][] {
              { "objToAppend", "In", "ObjectType" } }, "VoidType" },
          { KweSignatureMethod_GetItem.class.getName(), "GetItem", new Object[][] {
              { "position", "In", "Integer" } }, "UndefinedType" },
          { KweSignatureMethod_SetItem.class.getName(), "SetItem", new Object[][] {
              { "objToInsert", "In", "ObjectType" }, { "position", "In", "Integer" } },
              "VoidType" },
          { KweSignatureMethod_IndexOf.class.getName(), "IndexOf", new Object[][] {
              { "elt", "In", "ObjectType" }, { "startPos", "In", "Integer" } }, "Integer" },
          { KweSignatureMethod_Size.class.getName(), "Size", new Object[][] {}, "Integer" },
          { KweSignatureMethod_RemoveItem.class.getName(), "RemoveItem", new Object[][] {
              { "position", "In", "Integer" } }, "VoidType" },
          { KweSignatureMethod_RemoveAll.class.getName(), "RemoveAll", new Object[][] {},
              "VoidType" },
          { KweSignatureMethod_RemoveDuplicates.class.getName(), "RemoveDuplicates",
              new Object[][] {}, "VoidType" },
          { KweSignatureMethod_Filter.class.getName(), "Filter", new Object[][] {
              { "typeName", "In", "String" }, { "expression", "In", "String" } }, "List" },
          { KweSignatureMethod_Extract.class.getName(), "Extract", new Object[][] {
              { "inputType", "In", "String" }, { "outputType", "In", "String" },
              { "expression", "In", "String" } }, "List" },
          { KweSignatureMethod_Apply.class.getName(), "Apply", new Object[][] {
              { "inputType", "In", "String" }, { "expression", "In", "String" } }, "VoidType" },
          { KweSignatureMethod_Sort.class.getName(), "Sort", new Object[][] {
              { "operator", "In", "String" }, { "inputType", "In", "String" },
              { "outputType", "In", "String" }, { "expression", "In", "String" } }, "List" },
          { KweSignatureMethod_Compute.class.getName(), "Compute", new Object[][] {
              { "operation", "In", "String" }, { "inputType", "In", "String" },
              { "expression", "In", "String" }, { "outputVar", "Out", "ObjectType" } },
              "VoidType" },
          { KweSignatureMethod_Sum.class.getName(), "Sum", new Object[][] {}, "Real" },
          { KweSignatureMethod_MapAttribute.class.getName(), "MapAttribute", new Object[][] {
              { "attrName", "In", "String" } }, "List" },
          { KweSignatureMethod_Init.class.getName(), "Init", new Object[][] {
              { "nbValues", "In", "Integer" }, { "value", "In", "ObjectType" } }, "VoidType" } };
  /**
   * Free functions rather than methods, so args[0] is the first declared parameter: both lists for
   * "+", and every element for the List constructor function.
   */
  public static Object[][] EKL_FUNCTIONS =
      new Object[][] {
          { KweSignatureMethod_plus.class.getName(), "+", new Object[][] {
              { "list1", "In", "List" }, { "list2", "In", "List" } }, "List" },
          { KweSignatureMethod_List.class.getName(), "List", new Object[][] {
              { "anElt", "In", "ObjectType" }, { "nextElt", "In", "..." } }, "List" } };

  /**
   * The mutable view of a list value, with all positions 1-based; out-of-range or null-list calls
   * do nothing and return false, 0 or null instead of throwing.
   */
  public static class KweListType_Instance extends KweFeatureType.KweFeatureType_Instance
      implements IKweList, IKweInstanceProtection
  {
    /**
     * Shared with the owning KweListType, which hands the same ArrayList to both _set and this
     * constructor, so edits through this instance change the value's content.
     */
    private final List<IKweValue> _list;

    /**
     * Resolves its type from the dictionary by EKL_TYPENAME, so every instance reports the base
     * List type regardless of the type later set on the owning value.
     */
    public KweListType_Instance(Object context, List<IKweValue> list)
    {
      super(context, KweInterfacesServices.getKweDictionary().findType(context, EKL_TYPENAME));
      _list = list;
    }

    /**
     * A null backing list counts as empty, which lets the range checks elsewhere reject every
     * position.
     */
    public int GetSize()
    {
      return _list != null ? _list.size() : 0;
    }

    /**
     * Converts the 1-based position to a 0-based index; for a 3-item list, positions 1 to 3 map to
     * indices 0 to 2, and 0 or 4 yield null.
     */
    public IKweValue GetItem(int position)
    {
      IKweValue result = null;
      if (_list != null && position >= 1 && position <= _list.size())
        result = _list.get(position - 1);
      return result;
    }

    /**
     * Returns the 1-based position of the first item at or after startPos that compare() reports
     * as equal to elt, or 0 when none matches or the arguments are out of range; for [a, b, a],
     * FindItem(a, 2) scans indices 1 and 2 and returns 3.
     */
    public int FindItem(IKweValue elt, int startPos)
    {
      int result = 0;
      if (startPos >= 1 && elt != null && _list != null && startPos <= _list.size())
        for (int i = startPos - 1; i < _list.size() && result == 0; ++i) {
          // Null slots are skipped instead of being asked to compare, and the loop stops as soon
          // as result becomes non-zero, so only the first match counts.
          IKweValue curItem = _list.get(i);
          if (curItem != null && curItem.compare(elt))
            result = i + 1;
        }
      return result;
    }

    /**
     * Searches from the first position.
     */
    public int FindItem(IKweValue elt)
    {
      return this.FindItem(elt, 1);
    }

    /**
     * Both positions are checked against the size before the move; for [a, b, c] with from=1 and
     * to=3, removing a leaves [b, c], and inserting at 3 is then an append, giving [b, c, a].
     */
    public boolean ReorderItem(int from, int to)
    {
      if (from >= 1 && from <= this.GetSize() && to >= 1 && to <= this.GetSize()) {
        if (from == to)
          return true;

        // The item is fetched before removal because RemoveItem shifts later items down and gives
        // the removed one back to no one.
        IKweValue elt = this.GetItem(from);
        this.RemoveItem(from);
        this.InsertItem(to, elt);
        return true;
      }

      return false;
    }

    /**
     * Positions run from 1 to size+1, where size+1 appends; for a 2-item list, position 3 appends
     * and 4 returns false.
     */
    public boolean InsertItem(int position, IKweValue objToInsert)
    {
      boolean result = false;
      // The null check sits before size() is read, so the condition short-circuits safely on a
      // list-less instance.
      if (position >= 1 && _list != null && position <= _list.size() + 1) {
        _list.add(position - 1, objToInsert);
        result = true;
      }
      return result;
    }

    /**
     * Unlike InsertItem, size+1 is rejected here, so replacement never grows the list.
     */
    public boolean ReplaceItem(int position, IKweValue objToReplace)
    {
      boolean result = false;
      if (position >= 1 && _list != null && position <= _list.size()) {
        _list.set(position - 1, objToReplace);
        result = true;
      }
      return result;
    }

    /**
     * Later items shift down one position, which callers that loop over positions must account
     * for.
     */
    public boolean RemoveItem(int position)
    {
      boolean result = false;
      if (position >= 1 && _list != null && position <= _list.size()) {
        _list.remove(position - 1);
        result = true;
      }
      return result;
    }

    /**
     * Returns false only when there is no backing list; clearing an already empty list still
     * succeeds.
     */
    public boolean RemoveAll()
    {
      boolean result = false;
      if (_list != null) {
        _list.clear();
        result = true;
      }
      return result;
    }
  }

  /**
   * The ArrayList is passed to both _set and the new instance, so the stored value and the
   * IKweList view refer to one collection.
   */
  private KweListType(Object context)
  {
    super(context, KweInterfacesServices.getKweDictionary().findType(context, EKL_TYPENAME));
    List<IKweValue> list = new ArrayList<IKweValue>();
    this._set(list);
    this._instance = new KweListType_Instance(context, list);
  }

  /**
   * Declared after the constructor but initialized before the constructor body runs, so the
   * assignment in the constructor is what stays.
   */
  private IKweInstance _instance = null;

  /**
   * Creates an empty list value of the base List type and wraps it.
   */
  public static IKweValue newIKweValueList(Object context)
  {
    return KweValueListWrapper.buildIfNotNull(context, new KweListType(context));
  }

  /**
   * Returns null when the requested type is not backed by this Java class, when vi cannot be read
   * as a list, or when copying it throws; a null vi or EKL_NULL gives an empty list.
   */
  public static IKweValue mInstantiate(Object ctx, IKweType type, Object vi)
  {
    if (type != null && type instanceof KweTypeBase) {
      if (((KweTypeBase) type).getJavaClass() != KweListType.class)
        return null;
      else {
        IKweValue rc = null;
        // A non-null vi that is not an IKweValue also leaves rc null, so the method returns null.
        if (vi != null && vi != KweUndefinedType.EKL_NULL) {
          if (vi instanceof IKweValue) {
            try {
              // getList throws for a non-list value; the catch below turns that into a null result
              // instead of propagating.
              if (KweListType.getList((IKweValue) vi) != null) {
                rc = new KweListType(ctx);
                rc.valuate((IKweValue) vi);
              }
            } catch (Exception e) {
              rc = null;
            }
          }
        } else {
          // With no initial value the list starts empty, but it still receives the requested type
          // below.
          rc = new KweListType(ctx);
        }
        if (rc == null)
          return null;

        ((KweListType) rc).setType(type);
        // The requested type is set before wrapping, so a subtype of List keeps its own type
        // instead of the base type the constructor assigned.
        return KweValueListWrapper.buildIfNotNull(ctx, rc);
      }
    } else
      return null;
  }

  /**
   * The instance cannot be replaced; the call only reports whether inst is already the held
   * instance.
   */
  public boolean setInstanceValue(IKweInstance inst)
  {
    if (_instance == inst)
      return true;
    else
      return false;
  }

  /**
   * Returns the shared KweListType_Instance, so getList and scripts mutate the same items.
   */
  public IKweInstance instanceValue() throws KweValueException
  {
    return _instance;
  }

  /**
   * An empty list counts as unset, and any failure reading the instance also yields false.
   */
  public boolean isSet()
  {
    boolean result = false;
    try {
      IKweList list = (IKweList) this.instanceValue();
      result = list.GetSize() != 0;
    } catch (Exception e) {

    }
    return result;
  }

  /**
   * Copies only when value's type is a kind of this value's type; otherwise, or when reading the
   * source fails, a RuntimeException carries both values' string forms.
   */
  public void setValueLocalWithNotNullObject(IKweValue value)
  {
    if (value.getType().isaKindOf(getType())) {
      try {
        IKweList l1 = KweListType.getList(value);
        int l1Size = l1.GetSize();
        IKweList l2 = (IKweList) _instance;
        // Clearing first makes this a full replacement; items are inserted as the same references
        // held by the source, with no clone call.
        l2.RemoveAll();
        // Inserting at i into a list built from 1 keeps the source order; for 3 items, positions
        // 1, 2 and 3 each append.
        for (int i = 1; i <= l1Size; ++i)
          l2.InsertItem(i, l1.GetItem(i));
      } catch (Exception i) {
        throw new RuntimeException(value + " pas copiable dans " + this);
      }
    } else
      throw new RuntimeException(value + " pas meme type que " + this);
  }

  // **************************************************************************
  // ******************* FUNCTIONS **********************************************
  // **************************************************************************

  public static class KweListUnableToAddItemToNewListError extends KweEvaluationError
  {

    private static final long serialVersionUID = 1L;

    public KweListUnableToAddItemToNewListError(int position)
    {
      super("UnableToAddItemToNewList");
    }
  }

  /**
   * Builds a new list from every argument in order, cloning each one so the list does not share
   * values with the caller's variables.
   */
  public static class KweSignatureMethod_List extends KweSignatureMethodAdapter
      implements IKweSignatureMethod
  {
    protected IKweValue executeInternal(Object context, IKweValue[] args)
        throws KweEvaluationException
    {
      // newIKweValueList returns a wrapper, so getList is used to reach the underlying IKweList.
      IKweValue res = KweListType.newIKweValueList(context);
      IKweList list = KweListType.getList(res);
      for (int i = 0; i < args.length; ++i) {
        // Position i+1 is always the next append slot, since the list starts empty and grows by
        // one per argument.
        if (!list.InsertItem(i + 1, KweFeatureType.clone(context, args[i])))
          throw new KweListUnableToAddItemToNewListError(i);
      }
      return res;
    }
  }

  /**
   * Concatenates two lists into a new list, delegating to a more specific "+" function when either
   * operand's type name is not exactly List.
   */
  public static class KweSignatureMethod_plus extends KweSignatureMethodAdapter
      implements IKweSignatureMethod
  {
    protected IKweValue executeInternal(Object context, IKweValue[] args)
        throws KweEvaluationException
    {
      IKweList l1 = KweListType.getList(args[0]);
      IKweList l2 = KweListType.getList(args[1]);
      int l1Size = l1.GetSize();
      int l2Size = l2.GetSize();
      IKweValue value = null;
      // When exactly one operand is empty, the result is valued from the other operand as a whole
      // instead of item by item; when both are empty, value stays null and the code below yields
      // an empty list unless a delegate is found.
      if (l1Size == 0 && l2Size != 0)
        value = args[1];
      if (l2Size == 0 && l1Size != 0)
        value = args[0];
      IKweValue res = KweListType.newIKweValueList(context);
      if (value != null) {
        res.valuate(value);
      } else {
        IKweSignature sig = null;
        // The lookup runs only for list subtypes, and the check below skips a signature whose
        // method is this object, so the call does not recurse into itself.
        if (!args[0].getType().getName().equals(KweListType.EKL_TYPENAME)
            || !args[1].getType().getName().equals(KweListType.EKL_TYPENAME)) {
          sig =
              KweInterfacesServices.getKweDictionary().findFunction(context, "+",
                  new IKweType[] { args[0].getType(), args[1].getType() });
        }
        // The delegate's result replaces res entirely, so the fresh empty list is dropped.
        if (sig != null && sig.getMethod() != this) {
          res = sig.invokeMethod(context, args);
        } else {
          // Items of list1 fill positions 1 to l1Size, then list2's follow at l1Size+1 onward; [a]
          // + [b, c] gives clones [a, b, c].
          IKweList l3 = KweListType.getList(res);
          for (int i = 1; i <= l1Size; ++i) {
            if (!l3.InsertItem(i, KweFeatureType.clone(context, l1.GetItem(i))))
              throw new KweListUnableToAddItemToNewListError(i);
          }
          // The error position is offset by l1Size so that it refers to the position in the
          // combined list.
          for (int i = 1; i <= l2Size; ++i) {
            if (!l3.InsertItem(l1Size + i, KweFeatureType.clone(context, l2.GetItem(i))))
              throw new KweListUnableToAddItemToNewListError(i + l1Size);
          }
        }
      }
      return res;
    }
  }

  /**
   * Accepts either a value that is itself an IKweList or one whose instance is; anything else
   * raises a RuntimeException rather than an evaluation error.
   */
  private static IKweList getList(IKweValue value) throws KweEvaluationException
  {
    if (value instanceof IKweList)
      return (IKweList) value;
    IKweInstance instance = value.instanceValue();
    if (instance instanceof IKweList)
      return (IKweList) instance;
    throw new RuntimeException(value + " is not a list");
  }

  /**
   * String form of a non-null list is the type name only; items are not listed.
   */
  protected String toStringLocalWhenNotNull()
  {
    return "List";
  }

  // **************************************************************************
  // ************************** METHODS ***************************************
  // **************************************************************************

  public static class KweListAddItemError extends KweEvaluationError
  {

    private static final long serialVersionUID = 1L;

    public KweListAddItemError(int position)
    {
      super("UnableToAddItemToList");
    }
  }

  public static class KweListAddItemOutOfRangeError extends KweEvaluationError
  {

    private static final long serialVersionUID = 1L;

    public KweListAddItemOutOfRangeError(int position, int sizeList)
    {
      super("UnableToAddItemToListBecauseOfIndex");
    }
  }

  /**
   * Inserts a clone of args[1] at args[2]; position 0 means append, so a 3-item list accepts 0 to
   * 4, and 0 and 4 both append.
   */
  public static class KweSignatureMethod_AddItem extends KweSignatureMethodAdapter
      implements IKweSignatureMethod
  {
    protected IKweValue executeInternal(Object context, IKweValue[] args)
        throws KweEvaluationException
    {
      int position = args[2].intValue();
      IKweList l = KweListType.getList(args[0]);
      // The range check runs before cloning, so an out-of-range position raises the range error
      // without cloning.
      if (position >= 0 && position <= l.GetSize() + 1) {
        IKweValue coAdd = KweFeatureType.clone(context, args[1]);
        boolean succeed = false;
        // Appending uses size+1, the only append position InsertItem accepts.
        if (position == 0)
          succeed = l.InsertItem(l.GetSize() + 1, coAdd);
        else
          succeed = l.InsertItem(position, coAdd);
        if (!succeed)
          throw new KweListAddItemError(position);
      } else
        throw new KweListAddItemOutOfRangeError(position, l.GetSize());
      return null;
    }
  }

  public static class KweListInsertItemError extends KweEvaluationError
  {

    private static final long serialVersionUID = 1L;

    public KweListInsertItemError(int position)
    {
      super("UnableToInsertItemToList");
    }
  }

  public static class KweListInsertItemOutOfRangeError extends KweEvaluationError
  {

    private static final long serialVersionUID = 1L;

    public KweListInsertItemOutOfRangeError(int position, int sizeList)
    {
      super("UnableToInsertItemToListBecauseOfIndex");
    }
  }

  /**
   * Stricter than AddItem: position 0 is out of range here, and only 1 to size+1 are accepted.
   */
  public static class KweSignatureMethod_InsertItem extends KweSignatureMethodAdapter
      implements IKweSignatureMethod
  {
    protected IKweValue executeInternal(Object context, IKweValue[] args)
        throws KweEvaluationException
    {
      int position = args[2].intValue();
      IKweList l = KweListType.getList(args[0]);
      // The explicit range check gives a range-specific error; the later InsertItem failure only
      // covers a list-less instance.
      if ((position <= 0) || (position > l.GetSize() + 1)) {
        throw new KweListInsertItemOutOfRangeError(position, l.GetSize());
      } else if (!l.InsertItem(position, KweFeatureType.clone(context, args[1]))) {
        throw new KweListInsertItemError(position);
      }
      return null;
    }
  }

  public static class KweListUnableToReorderError extends KweEvaluationError
  {

    private static final long serialVersionUID = 1L;

    public KweListUnableToReorderError(int from, int to)
    {
      super("UnableToReorder");
    }
  }

  /**
   * Moves an item within the receiver; invalid positions make ReorderItem return false, which
   * becomes KweListUnableToReorderError.
   */
  public static class KweSignatureMethod_ReorderItem extends KweSignatureMethodAdapter
      implements IKweSignatureMethod
  {
    protected IKweValue executeInternal(Object context, IKweValue[] args)
        throws KweEvaluationException
    {
      int from = args[1].intValue();
      int to = args[2].intValue();
      IKweList l = KweListType.getList(args[0]);
      // ReorderItem returns true for equal in-range positions without touching the list.
      if (!l.ReorderItem(from, to)) {
        throw new KweListUnableToReorderError(from, to);
      } else {
        return null;
      }
    }
  }

  public static class KweListUnableToAppendError extends KweEvaluationError
  {

    private static final long serialVersionUID = 1L;

    public KweListUnableToAppendError()
    {
      super("UnableToAppendItemToList");
    }
  }

  /**
   * Always appends a clone of args[1] after the last item.
   */
  public static class KweSignatureMethod_Append extends KweSignatureMethodAdapter
      implements IKweSignatureMethod
  {
    protected IKweValue executeInternal(Object context, IKweValue[] args)
        throws KweEvaluationException
    {
      IKweList l = KweListType.getList(args[0]);
      IKweValue coAdd = KweFeatureType.clone(context, args[1]);
      // For a 3-item list this inserts at 4.
      if (!l.InsertItem(l.GetSize() + 1, coAdd))
        throw new KweListUnableToAppendError();
      return null;
    }
  }

  public static class KweListUnableToGetItemError extends KweEvaluationError
  {

    private static final long serialVersionUID = 1L;

    public KweListUnableToGetItemError(int position)
    {
      super("UnableToGetItemIndexOutOfRange");
    }
  }

  /**
   * Returns the stored item itself, not a clone, so changes made through the result reach the
   * list's item.
   */
  public static class KweSignatureMethod_GetItem extends KweSignatureMethodAdapter
      implements IKweSignatureMethod
  {
    protected IKweValue executeInternal(Object context, IKweValue[] args)
        throws KweEvaluationException
    {
      int position = args[1].intValue();
      IKweList l = KweListType.getList(args[0]);
      // Range is checked here so that an invalid position raises an error instead of returning the
      // null that the instance's GetItem gives.
      if (position >= 1 && position <= l.GetSize())
        return l.GetItem(position);
      throw new KweListUnableToGetItemError(position);
    }
  }

  public static class KweListUnableToSetItemError extends KweEvaluationError
  {

    private static final long serialVersionUID = 1L;

    public KweListUnableToSetItemError(int position)
    {
      super("UnableToSetItemToList");
    }
  }

  /**
   * Position 0 appends a clone; any other position replaces the item there, so a position past the
   * end fails instead of growing the list.
   */
  public static class KweSignatureMethod_SetItem extends KweSignatureMethodAdapter
      implements IKweSignatureMethod
  {
    protected IKweValue executeInternal(Object context, IKweValue[] args)
        throws KweEvaluationException
    {
      int position = args[2].intValue();
      IKweList l = KweListType.getList(args[0]);
      boolean succeed = false;
      IKweValue coClone = KweFeatureType.clone(context, args[1]);
      // The clone is made before the position is checked, so it is dropped when the set fails.
      if (position == 0)
        succeed = l.InsertItem(l.GetSize() + 1, coClone);
      else
        succeed = l.ReplaceItem(position, coClone);
      if (!succeed)
        throw new KweListUnableToSetItemError(position);
      return null;
    }
  }

  /**
   * Returns the 1-based position of args[1] from startPos args[2] on, or 0 when it is absent or
   * startPos is out of range; no error is raised.
   */
  public static class KweSignatureMethod_IndexOf extends KweSignatureMethodAdapter
      implements IKweSignatureMethod
  {
    protected IKweValue executeInternal(Object context, IKweValue[] args)
        throws KweEvaluationException
    {
      int startPos = args[2].intValue();
      IKweList l = KweListType.getList(args[0]);
      // FindItem's 0 result is passed through as the script integer, so scripts test for 0 to
      // detect absence.
      int r = l.FindItem(args[1], startPos);
      IKweValue value = KweInterfacesServices.getKweValueFactory().createInteger(context, r);
      return value;
    }
  }

  /**
   * Returns the item count as a new integer value.
   */
  public static class KweSignatureMethod_Size extends KweSignatureMethodAdapter
      implements IKweSignatureMethod
  {
    protected IKweValue executeInternal(Object context, IKweValue[] args)
        throws KweEvaluationException
    {
      IKweList l = KweListType.getList(args[0]);
      // Builds the integer directly rather than through the value factory used by IndexOf.
      return new KweIntegerType(context, l.GetSize());
    }
  }

  public static class KweListUnableToRemoveItemError extends KweEvaluationError
  {

    private static final long serialVersionUID = 1L;

    public KweListUnableToRemoveItemError(int position)
    {
      super("UnableToRemoveItem");
    }
  }

  /**
   * Removes the item at args[1]; a position outside 1 to size makes RemoveItem return false and
   * raises KweListUnableToRemoveItemError.
   */
  public static class KweSignatureMethod_RemoveItem extends KweSignatureMethodAdapter
      implements IKweSignatureMethod
  {
    protected IKweValue executeInternal(Object context, IKweValue[] args)
        throws KweEvaluationException
    {
      int position = args[1].intValue();
      IKweList l = KweListType.getList(args[0]);
      if (!l.RemoveItem(position))
        throw new KweListUnableToRemoveItemError(position);
      return null;
    }
  }

  /**
   * Empties the receiver in place; the RemoveAll result is not checked, so no error is raised for
   * a list-less instance.
   */
  public static class KweSignatureMethod_RemoveAll extends KweSignatureMethodAdapter
      implements IKweSignatureMethod
  {
    protected IKweValue executeInternal(Object context, IKweValue[] args)
        throws KweEvaluationException
    {
      IKweList l = KweListType.getList(args[0]);
      l.RemoveAll();
      return null;
    }
  }

  /**
   * Keeps the first occurrence of each item and drops later ones that compare() reports equal; [a,
   * b, a, c, b] becomes [a, b, c].
   */
  public static class KweSignatureMethod_RemoveDuplicates extends KweSignatureMethodAdapter
      implements IKweSignatureMethod
  {
    protected IKweValue executeInternal(Object context, IKweValue[] args)
        throws KweEvaluationException
    {
      IKweList list = KweListType.getList(args[0]);
      int size = list.GetSize();
      // size is decremented on each removal, so the outer loop's bound tracks the shrinking list.
      for (int i = 1; i <= size; ++i) {
        IKweValue leadItem = list.GetItem(i);
        // j is advanced only when nothing is removed, because removing j shifts the next item into
        // position j.
        for (int j = i + 1; j <= size;) {
          IKweValue itemToTest = list.GetItem(j);
          // The later item is asked to compare against the lead one.
          if (itemToTest.compare(leadItem)) {
            list.RemoveItem(j);
            size--;
          } else {
            j++;
          }
        }
      }
      return null;
    }
  }

  /**
   * Returns a new list of the receiver's items that match type args[1] and, when args[2] is
   * non-empty, make that expression true for x; the kept items are the originals, not clones.
   */
  public static class KweSignatureMethod_Filter extends KweSignatureMethodAdapter
      implements IKweSignatureMethod
  {
    protected IKweValue executeInternal(Object context, IKweValue[] args)
        throws KweEvaluationException
    {
      IKweList list = KweListType.getList(args[0]);
      String inputType = args[1].stringValue();
      String expression = args[2].stringValue();
      // The input type is checked as the first sub-expression type before any program is built.
      KweFeatureType.checkSubExpressionTypeAndRaiseException(context, "List.Filter", inputType, 1);
      KweExpression expressionToEvaluate = null;
      IKweValue filterReturn = null;
      IKweValue[] parametersForCheck = null;
      boolean noneFilters = false;
      // An empty expression skips program building, and only the type test decides which items are
      // kept.
      if (expression.length() > 0) {
        StringBuffer eklSource = new StringBuffer("#Prog EKL(");
        eklSource.append("x : #In \"");
        /* input */
        eklSource.append(inputType);
        eklSource.append("\", ");
        eklSource.append("Validation : #Out Boolean) : VoidType\n");
        /* output */
        eklSource.append("{\n");
        // The caller's text becomes the if condition of the generated program, with x bound to the
        // current item and Validation set as the output.
        eklSource.append("  if (" + expression + ")\n");
        eklSource.append("    Validation = true\n");
        eklSource.append("  else\n");
        eklSource.append("    Validation = false\n");
        eklSource.append("}\n");
        expressionToEvaluate =
            KweDictionary.createVolatileExpression(null, eklSource.toString());
        KweFeatureType.checkSubExpressionAndRaiseException(context, "List.Filter",
            expressionToEvaluate);
        // One argument array and one Boolean output are reused for every item; slot 0 is refilled
        // with the candidate before each evaluation.
        parametersForCheck = new IKweValue[2];
        parametersForCheck[0] = null;
        filterReturn =
            KweInterfacesServices.getKweValueFactory().createBoolean(context, false);
        parametersForCheck[1] = filterReturn;
        noneFilters = false;
      } else {
        noneFilters = true;
      }
      // The lambda below can only capture effectively final locals, hence these copies.
      final KweExpression finalExpressionToEvaluate = expressionToEvaluate;
      final IKweValue[] finalParametersForCheck = parametersForCheck;
      IKweDictionary dico = KweInterfacesServices.getKweDictionary();
      IKweType inputKweType = dico.findType(context, inputType);
      IKweValue rc =
          KweInterfacesServices.getKweDictionary().findType(context, "List")
              .createNonNullValue(context, null);
      IKweList rcList = (IKweList) rc.instanceValue();
      IKweType featureType = dico.findType(context, "Feature");
      int size = list.GetSize();
      int candidatesCount = 0;
      // Null items are skipped, and candidatesCount tracks the next append position in the result.
      for (int i = 1; i <= size; ++i) {
        IKweValue candidateValue = list.GetItem(i);
        if (candidateValue != null) {
          boolean isAccepted = true;
          IKweType candidateType = candidateValue.getType();
          // An item not of the input type is still accepted if it is a Feature whose instance
          // supports that type; if that query throws, the item is rejected.
          if (!candidateType.isaKindOf(inputKweType)) {
            isAccepted = false;
            if (candidateType.isaKindOf(featureType)) {
              try {
                isAccepted =
                    candidateValue.instanceValue().isSupportingType(inputKweType);
              } catch (Exception e) {
              }
            }
          }
          if (isAccepted) {
            boolean isOK = false;
            if (noneFilters) {
              isOK = true;
            } else {
              // Resetting the output to false before each run keeps a previous item's true from
              // carrying over when the expression does not set it.
              filterReturn.setBooleanValue(false);
              finalParametersForCheck[0] = candidateValue;
              try {
                // tryAndSearch returns a pair whose x2 holds the errors raised during evaluation;
                // any error, or any exception, rejects the item.
                List<?> errors =
                    (List<?>) KweErrorManager.getManager().tryAndSearch(() -> {
                      finalExpressionToEvaluate.evaluate(context,
                          finalParametersForCheck);
                      return null;
                    }).x2;
                /// Si erreur on ne peut rien faire
                if (errors.size() == 0) {
                  // The verdict is whatever the program wrote to Validation.
                  isOK = filterReturn.booleanValue();
                }
              } catch (Exception e) {
                isOK = false;
              }
            }
            if (isOK) {
              // Items are appended in input order, so the result preserves the receiver's relative
              // order.
              rcList.InsertItem(candidatesCount + 1, candidateValue);
              candidatesCount++;
            }
          }
        }
      }
      return rc;
    }
  }

  /**
   * Public entry used by Extract and Apply, which drop items whose evaluation fails.
   */
  public static IKweValue extract_execute(Object context, IKweValue[] args, String method)
      throws KweEvaluationException
  {
    return extract_execute(context, args, method, false);
  }

  /**
   * With keepFailed, an item whose evaluation fails gets a null entry, so that positions in the
   * result line up with the input.
   */
  private static IKweValue extract_execute(Object context, IKweValue[] args, String method,
      boolean keepFailed) throws KweEvaluationException
  {
    // Expects args as list, input type name, output type name, and expression; the output type is
    // resolved here because a fresh output value of that type is created per item.
    IKweList list = KweListType.getList(args[0]);
    String inputType = args[1].stringValue();
    String outputType = args[2].stringValue();
    String expression = args[3].stringValue();
    KweFeatureType.checkSubExpressionTypeAndRaiseException(context, method, inputType, 1);
    // The returned type is kept to create each item's output value, while the input type is only
    // validated.
    IKweType outKweType =
        KweFeatureType.checkSubExpressionTypeAndRaiseException(context, method, outputType, 2);
    // The expression is pasted as the generated program's body, with x the item and y an output of
    // outputType that the expression must assign.
    StringBuffer eklSource = new StringBuffer("#Prog EKL(");
    eklSource.append("x : #In \"");
    /* input */
    eklSource.append(inputType);
    eklSource.append("\", ");
    eklSource.append("y : #Out \"");
    /* output */
    eklSource.append(outputType);
    eklSource.append("\") : VoidType\n");
    eklSource.append("{\n");
    eklSource.append("  ");
    eklSource.append(expression);
    eklSource.append('\n');
    eklSource.append("}\n");
    KweExpression expressionToEvaluate =
        KweDictionary.createVolatileExpression(null, eklSource.toString());
    KweFeatureType.checkSubExpressionAndRaiseException(context, method, expressionToEvaluate);
    // Slot 0 receives the current item and slot 1 a new output value on each pass.
    final IKweValue[] parametersForExecute = new IKweValue[2];
    parametersForExecute[0] = null;
    parametersForExecute[1] = null;
    final KweExpression finalExpressionToEvaluate = expressionToEvaluate;
    IKweValue rc =
        KweInterfacesServices.getKweDictionary().findType(context, "List")
            .createNonNullValue(context, null);
    IKweList rcList = (IKweList) rc.instanceValue();
    int size = list.GetSize();
    int candidatesCount = 0;
    // Each input item leads to at most one result entry, in input order.
    for (int i = 1; i <= size; ++i) {
      parametersForExecute[0] = list.GetItem(i);
      // A new output value per item keeps earlier results from being overwritten when the next
      // item is evaluated.
      IKweValue extractValue = outKweType.createValue(context, null);
      parametersForExecute[1] = extractValue;
      boolean inserted = false;
      try {
        List<?> errors =
            (List<?>) KweErrorManager.getManager().tryAndSearch(() -> {
              finalExpressionToEvaluate.evaluate(context, parametersForExecute);
              return null;
            }).x2;
        /// Si erreur on ne l'insère pas
        if (errors.size() == 0) {
          // Unless keepFailed, items whose evaluation errors or throws are left out, so the result
          // can be shorter than the input and positions may no longer line up.
          rcList.InsertItem(candidatesCount + 1, extractValue);
          candidatesCount++;
          inserted = true;
        }
      } catch (Exception e) {
      }
      // Sort relies on this branch so that key i stays aligned with item i.
      if (keepFailed && !inserted) {
        rcList.InsertItem(candidatesCount + 1, null);
        candidatesCount++;
      }
    }
    return rc;
  }

  /**
   * Maps each item through args[3] from type args[1] to type args[2]; items whose evaluation fails
   * are left out of the result.
   */
  public static class KweSignatureMethod_Extract extends KweSignatureMethodAdapter
      implements IKweSignatureMethod
  {
    protected IKweValue executeInternal(Object context, IKweValue[] args)
        throws KweEvaluationException
    {
      return KweListType.extract_execute(context, args, "List.Extract");
    }
  }

  /**
   * Runs the expression for each item with a VoidType output, reusing the extraction path and
   * returning its result list.
   */
  public static class KweSignatureMethod_Apply extends KweSignatureMethodAdapter
      implements IKweSignatureMethod
  {
    protected IKweValue executeInternal(Object context, IKweValue[] args)
        throws KweEvaluationException
    {

      // Turns the three method arguments into extract_execute's four-slot layout by inserting
      // VoidType as the output type name before the expression.
      IKweValue[] newArgs = new IKweValue[4];
      newArgs[0] = args[0];
      newArgs[1] = args[1];
      newArgs[2] =
          KweInterfacesServices.getKweValueFactory().createString(context, "VoidType");
      newArgs[3] = args[2];
      return KweListType.extract_execute(context, newArgs, "List.Apply");
    }
  }

  public static class KweListBadOperatorInComputeError extends KweEvaluationError
  {

    private static final long serialVersionUID = 1L;

    public KweListBadOperatorInComputeError(String operator)
    {
      super("BadOperatorInCompute");
    }
  }

  public static class KweListBadOperatorInComputeForStringError extends KweEvaluationError
  {

    private static final long serialVersionUID = 1L;

    public KweListBadOperatorInComputeForStringError(String operator)
    {
      super("BadOperatorInComputeForString");
    }
  }

  public static class KweListBadReturnedTypeInComputeError extends KweEvaluationError
  {

    private static final long serialVersionUID = 1L;

    public KweListBadReturnedTypeInComputeError(String name)
    {
      super("BadReturnedTypeInCompute");
    }
  }

  public static class KweListErrorInComputeWrongTypeInItemsError extends KweEvaluationError
  {

    private static final long serialVersionUID = 1L;

    public KweListErrorInComputeWrongTypeInItemsError(String name)
    {
      super("ErrorInComputeWrongTypeInItems");
    }
  }

  /**
   * Folds the values produced by args[3] over the items with "+", "min" or "max", then writes the
   * total into the out argument args[4] instead of returning it.
   */
  public static class KweSignatureMethod_Compute extends KweSignatureMethodAdapter
      implements IKweSignatureMethod
  {
    protected IKweValue executeInternal(Object context, IKweValue[] args)
        throws KweEvaluationException
    {
      IKweList list = KweListType.getList(args[0]);
      String operator = args[1].stringValue();
      // The operator is validated first, before any type lookup or program building.
      if (operator == null || !(operator.equals("+") || operator.equals("min") || operator.equals("max")))
        throw new KweListBadOperatorInComputeError(operator);
      String inputType = args[2].stringValue();
      // Defaults let a call with empty strings sum Real items as they are: inputType Real, and
      // expression x, which copies each item into y.
      if (inputType == null || inputType.equals(""))
        inputType = "Real";
      String expression = args[3].stringValue();
      if (expression == null || expression.equals(""))
        expression = "x";
      IKweType inKweType =
          KweFeatureType.checkSubExpressionTypeAndRaiseException(context, "List.Compute",
              inputType, 1);
      // The out variable's own type decides the result type, so a String variable concatenates
      // while a Real-kind variable accumulates numbers.
      IKweType outKweType = args[4].getType();
      if (outKweType == null)
        throw new KweFeatureType.KweSubExpressionWrongTypeError2("List.Compute", "<null>");
      boolean isReplacedByString = false;
      // Strings support only "+", as concatenation; any other output type must be a kind of Real.
      if (outKweType.isaKindOf("String")) {
        isReplacedByString = true;
        if (!operator.equals("+"))
          throw new KweListBadOperatorInComputeForStringError(operator);
      } else if (!outKweType.isaKindOf("Real")) {
        throw new KweListBadReturnedTypeInComputeError(outKweType.getName());
      }
      // Unlike Extract, the code writes the assignment "y =" itself, so args[3] must be a value
      // expression rather than a statement.
      StringBuffer eklSource = new StringBuffer("#Prog EKL(");
      eklSource.append("x : #In \"");
      /* input */
      eklSource.append(inputType);
      eklSource.append("\", ");
      eklSource.append("y : #Out \"");
      /* output */
      eklSource.append(outKweType.getName());
      eklSource.append("\") : VoidType\n");
      eklSource.append("{\n");
      // With the default expression the body reads "y = x".
      eklSource.append("  y = ");
      eklSource.append(expression);
      eklSource.append('\n');
      eklSource.append("}\n");
      KweExpression expressionToEvaluate =
          KweDictionary.createVolatileExpression(null, eklSource.toString());
      KweFeatureType.checkSubExpressionAndRaiseException(context, "List.Compute",
          expressionToEvaluate);
      final KweExpression finalExpressionToEvaluate = expressionToEvaluate;
      final IKweValue[] parametersForExecute = new IKweValue[2];
      parametersForExecute[0] = null;
      parametersForExecute[1] = null;
      double rc = 0.0;
      StringBuffer rcString = new StringBuffer();
      int size = list.GetSize();
      // Items are visited in order, and i stays the item position, which the min and max branches
      // read below.
      for (int i = 1; i <= size; ++i) {
        IKweValue value = list.GetItem(i);
        // A wrongly typed item aborts the whole computation, whereas evaluation errors only skip
        // the item.
        if (!value.getType().isaKindOf(inKweType))
          throw new KweListErrorInComputeWrongTypeInItemsError(value.getType().getName());
        parametersForExecute[0] = value;
        // A new output value per item means each result starts from the type's default instead of
        // the previous item's result.
        IKweValue result = outKweType.createValue(context, null);
        parametersForExecute[1] = result;
        try {
          List<?> errors =
              (List<?>) KweErrorManager.getManager().tryAndSearch(() -> {
                finalExpressionToEvaluate.evaluate(context, parametersForExecute);
                return null;
              }).x2;
          // For items [2, 5, 3] with expression x, "+" gives 10, "min" gives 2 and "max" gives 5.
          if (errors.size() == 0) {
            double resultAsDouble = 0.;
            if (!isReplacedByString)
              resultAsDouble = result.realValue();
            if (operator.equals("+")) {
              if (isReplacedByString)
                rcString.append(result.asString());
              else
                rc += resultAsDouble;
            } else if (operator.equals("min")) {
              // At i == 1 rc takes the first result unconditionally, so the 0.0 starting value
              // does not distort the minimum.
              if (i == 1 || resultAsDouble < rc)
                rc = resultAsDouble;
            } else if (operator.equals("max")) {
              if (i == 1 || resultAsDouble > rc)
                rc = resultAsDouble;
            }
          }
        } catch (Exception e) {
        }
      }
      /// Et on positionne sur la variable passé attribut en Out
      IKweValue toSet = null;
      // A String out argument receives the concatenation; otherwise a Real holds rc, which stays
      // 0.0 for an empty list.
      if (isReplacedByString)
        toSet =
            KweInterfacesServices.getKweValueFactory().createString(context,
                rcString.toString());
      else
        toSet = KweInterfacesServices.getKweValueFactory().createReal(context, rc);
      // The result is written into the caller's variable through valuate; the method itself
      // returns null.
      args[4].valuate(toSet);
      return null;
    }
  }

  public static class KweListEmptyListError extends KweEvaluationError
  {

    private static final long serialVersionUID = 1L;

    public KweListEmptyListError(String methodName)
    {
      super("ListEmpty");
    }
  }

  public static class KweListNULLItemError extends KweEvaluationError
  {

    private static final long serialVersionUID = 1L;

    public KweListNULLItemError(String methodName)
    {
      super("ListItemNULL");
    }
  }

  public static class KweListSumIsNullError extends KweEvaluationError
  {

    private static final long serialVersionUID = 1L;

    public KweListSumIsNullError()
    {
      super("SumIsNull");
    }
  }

  public static class KweListSumInconsistentTypeError extends KweEvaluationError
  {

    private static final long serialVersionUID = 1L;

    public KweListSumInconsistentTypeError()
    {
      super("SumListInconsistentType");
    }
  }

  /**
   * Adds the real values of all items; for [1.5, 2.5] of type Real, the result is a Real of 4.0.
   */
  public static class KweSignatureMethod_Sum extends KweSignatureMethodAdapter
      implements IKweSignatureMethod
  {
    protected IKweValue executeInternal(Object context, IKweValue[] args)
        throws KweEvaluationException
    {
      IKweValue rc = null;
      double calculateValue = 0.0;
      IKweList list = KweListType.getList(args[0]);
      IKweType currentItemKweType = null;
      boolean isInconsistentType = false;
      int i = 1;
      int size = list.GetSize();
      int countItemToSum = 0;
      // An empty list raises an error rather than returning 0.
      if (size == 0)
        throw new KweListEmptyListError("Sum");
      while (i <= size) {
        IKweValue currentValueToSum = list.GetItem(i);
        if (currentValueToSum == null)
          throw new KweListNULLItemError("Sum");
        IKweType candidateType = currentValueToSum.getType();
        // The first item's type becomes the reference, and later items are compared by type name
        // only, so a subtype with a different name marks the list inconsistent.
        if (currentItemKweType == null)
          currentItemKweType = candidateType;
        else if (!currentItemKweType.getName().equals(candidateType.getName()))
          isInconsistentType = true;
        countItemToSum++;
        // Every item is summed through realValue even after an inconsistency is found; the error
        // is raised only after the loop.
        calculateValue += currentValueToSum.realValue();
        i++;
      }
      if (countItemToSum == 0)
        throw new KweListSumIsNullError();
      if (isInconsistentType)
        throw new KweListSumInconsistentTypeError();
      /// et on replace dans EKL
      if (currentItemKweType instanceof IKweMagnitude) {
        // When the common type is a magnitude, the sum is returned as a dimension of that
        // magnitude instead of a plain Real.
        rc =
            KweInterfacesServices.getKweValueFactory().createDimension(context,
                (IKweMagnitude) currentItemKweType, calculateValue);
      } else if (countItemToSum > 0) {
        rc =
            KweInterfacesServices.getKweValueFactory().createReal(context, calculateValue);
      }
      return rc;
    }
  }

  /**
   * Returns a new list of the receiver's items ordered by key, where the key is each item itself
   * or the result of args[4] mapped from type args[2] to type args[3].
   */
  public static class KweSignatureMethod_Sort extends KweSignatureMethodAdapter
      implements IKweSignatureMethod
  {
    protected IKweValue executeInternal(Object context, IKweValue[] args)
        throws KweEvaluationException
    {
      IKweValue rc = null;
      String operator = args[1].stringValue();
      // Only "<" and ">" are accepted; if kweThrow returns, rc stays null and null is returned.
      if (!operator.equals("<") && !operator.equals(">"))
        KweErrorManager.getManager().kweThrow("List.Sort invalid operator");
      else {
        String inputType = args[2].stringValue();
        String outputType = args[3].stringValue();
        String expression = args[4].stringValue();
        IKweList list = KweListType.getList(args[0]);
        IKweList listIndice = null;
        // Items act as their own keys only when there is no expression and the output type name
        // equals the input type name.
        if (expression.equals("") && outputType.equals(inputType)) {
          listIndice = list;
        } else {
          IKweValue[] tmpArgs = new IKweValue[4];
          tmpArgs[0] = args[0];
          tmpArgs[1] = args[2];
          tmpArgs[2] = args[3];
          tmpArgs[3] = args[4];
          // keepFailed keeps the key list the same length as the receiver, with null where a key
          // could not be computed.
          IKweValue tmpRc = KweListType.extract_execute(context, tmpArgs, "List.Sort", true);
          listIndice = KweListType.getList(tmpRc);
        }
        int size = listIndice.GetSize();
        List<KweUtils.Tuple.Pair<IKweValue, IKweValue>> sortList =
            new ArrayList<KweUtils.Tuple.Pair<IKweValue, IKweValue>>(size);
        for (int i = 1; i <= size; ++i) {
          // Items and keys are paired by position, so key i is taken as belonging to item i.
          // An item whose key could not be computed is left out.
          if (listIndice == list || listIndice.GetItem(i) != null)
            sortList.add(KweUtils.Tuple.make(list.GetItem(i), listIndice.GetItem(i)));
        }
        // "<" sorts ascending; ">" negates every comparison to sort descending.
        final int direction = operator.equals("<") ? 1 : -1;
        Collections.sort(sortList,
            new Comparator<KweUtils.Tuple.Pair<IKweValue, IKweValue>>()
            {
              public int compare(KweUtils.Tuple.Pair<IKweValue, IKweValue> o1,
                  KweUtils.Tuple.Pair<IKweValue, IKweValue> o2)
              {
                // Collections.sort is stable, so items whose keys compare as equal keep their
                // input order.
                return o1.x2.sortCompare(o2.x2) * direction;
              }
            });
        // The result holds the original items in sorted order, not clones.
        rc = KweListType.newIKweValueList(context);
        IKweList rcList = KweListType.getList(rc);
        for (KweUtils.Tuple.Pair<IKweValue, IKweValue> tv : sortList)
          rcList.InsertItem(rcList.GetSize() + 1, tv.x1);
      }
      return rc;
    }
  }

  /**
   * Gathers the attribute args[1] from each item into a new list of clones; a list-valued
   * attribute is flattened, so an item whose attribute holds 2 values adds 2 entries.
   */
  public static class KweSignatureMethod_MapAttribute extends KweSignatureMethodAdapter
      implements IKweSignatureMethod
  {
    protected IKweValue executeInternal(Object context, IKweValue[] args)
        throws KweEvaluationException
    {
      IKweList list = KweListType.getList(args[0]);
      String attrName = args[1].stringValue();
      IKweValue rc = KweListType.newIKweValueList(context);
      IKweList rcList = KweListType.getList(rc);
      int size = list.GetSize();
      for (int i = 1; i <= size; ++i) {
        try {
          // Any failure, such as a null item or a missing attribute, skips that item silently.
          IKweInstance instance = list.GetItem(i).instanceValue();
          IKweValue value = instance.getValue(context, attrName);
          // Flattening is one level deep; a sublist's own list items are cloned as single entries.
          if (value.getType().isaKindOf(KweListType.EKL_TYPENAME)) {
            IKweList subList = KweListType.getList(value);
            int subListSize = subList.GetSize();
            for (int j = 1; j <= subListSize; ++j) {
              IKweValue toAdd = KweFeatureType.clone(context, subList.GetItem(j));
              rcList.InsertItem(rcList.GetSize() + 1, toAdd);
            }
          } else {
            IKweValue toAdd = KweFeatureType.clone(context, value);
            rcList.InsertItem(rcList.GetSize() + 1, toAdd);
          }
        } catch (Exception e) {

        }
      }
      return rc;
    }
  }

  /**
   * Refills the receiver in place with args[1] independent clones of args[2]; a count of 0 or less
   * leaves it empty.
   */
  public static class KweSignatureMethod_Init extends KweSignatureMethodAdapter
      implements IKweSignatureMethod
  {
    protected IKweValue executeInternal(Object context, IKweValue[] args)
        throws KweEvaluationException
    {
      IKweValue rc = null;
      IKweList list = KweListType.getList(args[0]);
      int nbValues =
          args[1].intValue();
      IKweValue valueToAdd = args[2];
      // Existing items are cleared first, so Init replaces the content instead of appending to it.
      list.RemoveAll();
      // Each pass clones again so that the entries do not share one value; with 3 and a value v,
      // the list becomes three separate copies of v.
      for (int i = 1; i <= nbValues; ++i) {
        IKweValue copy =
            KweFeatureType.clone(context, valueToAdd);
        list.InsertItem(list.GetSize() + 1, copy);
      }

      return rc;
    }
  }

}
