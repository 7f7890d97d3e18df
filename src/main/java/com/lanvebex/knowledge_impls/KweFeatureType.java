/*
 * Implements the EKL "Feature" object type: a value wrapper (KweFeatureType) around an
 * IKweInstance, a default instance class that keeps attribute values in a map and can gain dynamic
 * attributes and extra supported types, and the EKL methods that scripts call on features. The
 * static tables EKL_ATTRIBUTES and EKL_METHODS name the Java classes that serve each attribute and
 * method. The signature-method classes go through the shared helpers _getattr_, _setattr_,
 * getValueForEKL and setValueForEKL, which turn missing attributes, unset wrappers and protected
 * instances into typed evaluation errors. Query compiles a user condition into a small EKL program
 * and runs it on each visited component through IsSelectableVisitor. Three accessor classes
 * compute Owner, Children and PrimaryType/ModelerType on demand instead of storing them.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicEntityItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicInterfaceItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicRelationClassItf;
import com.lanvebex.knowledge_itfs.IKweAttribute;
import com.lanvebex.knowledge_itfs.IKweAttributeAccess;
import com.lanvebex.knowledge_itfs.IKweAttributesDescription;
import com.lanvebex.knowledge_itfs.IKweChildrenAccess;
import com.lanvebex.knowledge_itfs.IKweDynamicAttributes;
import com.lanvebex.knowledge_itfs.IKweEnumType;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweInstanceMixin;
import com.lanvebex.knowledge_itfs.IKweInstanceProtection;
import com.lanvebex.knowledge_itfs.IKweList;
import com.lanvebex.knowledge_itfs.IKweMagnitude;
import com.lanvebex.knowledge_itfs.IKweSignatureMethod;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.IKweValueFactory;
import com.lanvebex.knowledge_itfs.IKweVisitor;
import com.lanvebex.knowledge_itfs.KweAttributeAccessAdapter;
import com.lanvebex.knowledge_itfs.KweEvaluationException;
import com.lanvebex.knowledge_itfs.KweInstanceAdapter;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.knowledge_itfs.KweSignatureMethodAdapter;
import com.lanvebex.knowledge_itfs.KweValueException;
import com.lanvebex.knowledge_itfs.KweVisitorAdapter;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * Value wrapper whose payload (_value, set through _set) is an IKweInstance; equality, printing
 * and getRealObject all work on that wrapped instance rather than on the wrapper.
 */
public class KweFeatureType extends KweObjectType {
    public static final String EKL_TYPENAME = "Feature";
    /**
     * Each row is {attribute name, EKL type name, optional accessor class}. Rows with a third
     * entry are served by the named nested IKweAttributeAccess class, written in binary form with
     * '$' so it can be loaded by name. Name has no accessor and lives in the instance's value map.
     */
    public static final String[][] EKL_ATTRIBUTES = {{"Name", "String"}, {"Owner", "Feature", "com.lanvebex.knowledge_impls.KweFeatureType$KweFeatureType_Owner"}, {"Children", "List", "com.lanvebex.knowledge_impls.KweFeatureType$KweFeatureType_Children"}, {"PrimaryType", "Type", "com.lanvebex.knowledge_impls.KweFeatureType$KweFeatureType_PrimaryOrModelerType"}, {"ModelerType", "Type", "com.lanvebex.knowledge_impls.KweFeatureType$KweFeatureType_PrimaryOrModelerType"}};
    /**
     * Read once when the class loads: if the CKE_NULLCTX environment variable is set to any value,
     * creating an instance with a null context prints a stack trace.
     */
    public static final boolean nullctx_trace = System.getenv("CKE_NULLCTX") != null;
    /**
     * Each row is {implementing class name, EKL method name, parameters as {name, direction,
     * type}, return type}. KweSignatureMethod_IsSupporting serves both IsSupporting and IsASortOf,
     * so the two behave identically. SetAttributeDimension takes a magnitude name as its third
     * parameter.
     */
    public static final Object[][] EKL_METHODS = {
            {KweSignatureMethod_HasAttribute.class.getName(), "HasAttribute", new Object[][]{{"attrName", "In", "String"}}, "Boolean"},
            {KweSignatureMethod_GetAttributeString.class.getName(), "GetAttributeString", new Object[][]{{"attrName", "In", "String"}}, "String"},
            {KweSignatureMethod_SetAttributeString.class.getName(), "SetAttributeString", new Object[][]{{"attrName", "In", "String"}, {"stringValue", "In", "String"}}, "VoidType"},
            {KweSignatureMethod_GetAttributeInteger.class.getName(), "GetAttributeInteger", new Object[][]{{"attrName", "In", "String"}}, "Integer"},
            {KweSignatureMethod_SetAttributeInteger.class.getName(), "SetAttributeInteger", new Object[][]{{"attrName", "In", "String"}, {"intValue", "In", "Integer"}}, "VoidType"},
            {KweSignatureMethod_GetAttributeObject.class.getName(), "GetAttributeObject", new Object[][]{{"attrName", "In", "String"}}, "UndefinedType"},
            {KweSignatureMethod_SetAttributeObject.class.getName(), "SetAttributeObject", new Object[][]{{"attrName", "In", "String"}, {"objValue", "In", "Feature"}}, "VoidType"},
            {KweSignatureMethod_GetAttributeBoolean.class.getName(), "GetAttributeBoolean", new Object[][]{{"attrName", "In", "String"}}, "Boolean"},
            {KweSignatureMethod_SetAttributeBoolean.class.getName(), "SetAttributeBoolean", new Object[][]{{"attrName", "In", "String"}, {"boolValue", "In", "Boolean"}}, "VoidType"},
            {KweSignatureMethod_GetAttributeReal.class.getName(), "GetAttributeReal", new Object[][]{{"attrName", "In", "String"}}, "Real"},
            {KweSignatureMethod_SetAttributeReal.class.getName(), "SetAttributeReal", new Object[][]{{"attrName", "In", "String"}, {"realValue", "In", "Real"}}, "VoidType"},
            {KweSignatureMethod_GetAttributeDate.class.getName(), "GetAttributeDate", new Object[][]{{"attrName", "In", "String"}}, "Date"},
            {KweSignatureMethod_SetAttributeDate.class.getName(), "SetAttributeDate", new Object[][]{{"attrName", "In", "String"}, {"dateValue", "In", "Date"}}, "VoidType"},
            {KweSignatureMethod_SetAttributeDimension.class.getName(), "SetAttributeDimension", new Object[][]{{"attrName", "In", "String"}, {"realValue", "In", "Real"}, {"magnitude", "In", "String"}}, "VoidType"},
            {KweSignatureMethod_IsSupporting.class.getName(), "IsSupporting", new Object[][]{{"typeName", "In", "String"}}, "Boolean"},
            {KweSignatureMethod_IsSupporting.class.getName(), "IsASortOf", new Object[][]{{"typeName", "In", "String"}}, "Boolean"},
            {KweSignatureMethod_Query.class.getName(), "Query", new Object[][]{{"typeName", "In", "String"}, {"expression", "In", "String"}}, "List"},
            {KweSignatureMethod_AttributeType.class.getName(), "AttributeType", new Object[][]{{"attribute", "In", "String"}}, "String"},
            {KweSignatureMethod_ListAttributeNames.class.getName(), "ListAttributeNames", new Object[][]{{"TypeFilter", "In", "String"}, {"DynamicOnly", "In", "Boolean"}}, "List"}};

    /**
     * Default feature instance. Attribute values live in _attrValues keyed by name. Dynamically
     * added attributes also record their declared type in _dynamicAttrTypes so they can be listed
     * and removed. _added_types holds the types supported beyond the primary _type.
     */
    public static class KweFeatureType_Instance extends KweInstanceAdapter implements IKweInstance, IKweDynamicAttributes, IKweAttributesDescription {
        /**
         * The same object is stored under "Name" in _attrValues, so a write through either path is
         * seen by both.
         */
        public KweStringType Name;
        public KweFeatureType Owner;
        protected Map<String, IKweValue> _attrValues;
        private Map<String, IKweType> _dynamicAttrTypes;
        private IKweType _type;
        private List<IKweType> _added_types;

        /**
         * Descriptor reported for each entry of _dynamicAttrTypes, so listAttributes callers such
         * as ListAttributeNames with DynamicOnly can tell these attributes from declared ones.
         */
        static class KweDynamicAttribute extends KweAttribute {
            public KweDynamicAttribute(String name, IKweType type) {
                super(name, type);
            }

            public boolean isDynamic() {
                return true;
            }
        }

        /**
         * Accepts only a null context or an object whose runtime class name is exactly
         * matrix.db.Context, so subclasses are rejected too; anything else throws
         * RuntimeException.
         */
        public KweFeatureType_Instance(Object ctx, IKweType type) {
            super(ctx);
            if (ctx != null) {
                if (!"matrix.db.Context".equals(ctx.getClass().getName())) {
                    throw new RuntimeException("Bad Ctx object in KweFeatureType_Instance()");
                }
            } else if (nullctx_trace) {
                // The exception is created only to print the current call stack; any Throwable
                // raised while printing is swallowed so tracing cannot break construction.
                try {
                    (new Exception("Ctx null in KweFeatureType_Instance()")).printStackTrace();
                } catch (Throwable e) {
                }
            }

            this._type = type;
            this.Name = new KweStringType(ctx, "");
            this.Owner = null;
            this._attrValues = new HashMap();
            this._attrValues.put("Name", this.Name);
            // Owner is mapped to null, so the key exists but holds no value; lookups through
            // getValueInternal return null for it.
            this._attrValues.put("Owner", this.Owner);
            this._dynamicAttrTypes = new HashMap();
            this._added_types = new ArrayList();
        }

        /**
         * Produces "<{ a=v b=v ... }>". It first lists every attribute the type reports, read
         * through getValue, then every map entry the type does not report, with its name in
         * quotes; for example a dynamic attribute Weight appears as "Weight"=.... With no type,
         * only the map entries are printed.
         */
        public String toString() {
            StringBuffer buffer = new StringBuffer("<{");
            IKweType current_type = this.getType();
            Set<String> ka = null;
            if (current_type != null) {
                ka = current_type.getAttributes(true).keySet();
                Iterator attr_it = ka.iterator();

                while(attr_it.hasNext()) {
                    String attr_name = (String)attr_it.next();
                    buffer.append(" " + attr_name + "=");
                    buffer.append(this.valueToString(this.getValue(this.getM1CtxForKnowledge(), attr_name)));
                }
            }

            Iterator entry_it = this._attrValues.entrySet().iterator();

            while(entry_it.hasNext()) {
                Map.Entry<String, IKweValue> e = (Map.Entry)entry_it.next();
                if (ka == null || !ka.contains(e.getKey())) {
                    buffer.append(" \"" + e.getKey() + "\"=" + this.valueToString(e.getValue()));
                }
            }

            buffer.append("}>");
            return buffer.toString();
        }

        /**
         * Renders one value for toString. Null prints as <null> and this instance as <this>, which
         * stops self-recursion. A value wrapping an instance prints as that instance's Name, then
         * @, then the value's type. Anything else prints through asString.
         */
        private String valueToString(IKweValue v) {
            if (v == null) {
                return "<null>";
            } else if (v == this) {
                return "<this>";
            } else {
                IKweInstance val_i = null;

                try {
                    val_i = v.instanceValue();
                } catch (KweValueException exc) {
                }

                return val_i != null ? val_i.getValue(this.getM1CtxForKnowledge(), "Name") + "@" + v.getType() : v.asString();
            }
        }

        protected IKweType getTypeInternal() {
            return this._type;
        }

        /**
         * Puts the primary type first and the added types after it in insertion order; with two
         * added types the array has three entries and the primary type sits at index 0.
         */
        protected IKweType[] listSupportedTypesInternal() {
            Object a;
            if (this._added_types.isEmpty()) {
                a = new IKweType[]{this.getTypeInternal()};
            } else {
                a = new IKweType[this._added_types.size() + 1];
                ((IKweType[])a)[0] = this.getTypeInternal();
                int t = this._added_types.size();

                for(int i = 0; i < t; ++i) {
                    ((IKweType[])a)[1 + i] = this._added_types.get(i);
                }
            }

            return (IKweType[])a;
        }

        /**
         * Plain map lookup: it returns null both for unknown names and for keys mapped to null,
         * such as Owner.
         */
        protected IKweValue getValueInternal(Object ctx, String name) {
            IKweValue v = null;
            if (this._attrValues.containsKey(name)) {
                v = this._attrValues.get(name);
            }

            return v;
        }

        /**
         * EKL-facing read: unlike getValue, a missing attribute raises
         * KweNonexistentAttributeError.
         */
        public IKweValue getValueWithErrors(Object ctx, String name) {
            return KweFeatureType.getValueForEKL(this, ctx, name);
        }

        /**
         * Writes by valuating the existing value object in place rather than replacing the map
         * entry, so the attribute needs a non-null value holder. Returns 0 on success, and 1 when
         * the name is unknown, maps to null, or valuate rejects the value.
         */
        protected int setValueInternal(Object ctx, String name, IKweValue value) {
            IKweValue av = this.getValueInternal(ctx, name);
            if (av != null && av.valuate(value)) {
                return 0;
            } else {
                return 1;
            }
        }

        /**
         * EKL-facing write: a protected instance or a non-zero status becomes an evaluation error.
         */
        public int setValueWithErrors(Object ctx, String name, IKweValue value) {
            return KweFeatureType.setValueForEKL(this, ctx, name, value);
        }

        /**
         * Adds a dynamic attribute only when the type is non-null, the name is non-empty, not
         * already dynamic and not readable through getValue. Its initial holder comes from
         * type.createValue with a null initial value, so setValueInternal can later valuate it.
         * Otherwise it returns false and changes nothing.
         */
        public boolean addAttribute(String name, IKweType type) {
            if (type != null && name != null && !name.equals("") && !this._dynamicAttrTypes.containsKey(name) && this.getValue(this.getM1CtxForKnowledge(), name) == null) {
                this._dynamicAttrTypes.put(name, type);
                this._attrValues.put(name, type.createValue(this.getM1CtxForKnowledge(), (Object)null));
                return true;
            } else {
                return false;
            }
        }

        /**
         * Only dynamic attributes can be removed; a declared attribute such as Name reports false
         * and stays.
         */
        public boolean removeAttribute(String name) {
            if (this._dynamicAttrTypes.containsKey(name)) {
                this._dynamicAttrTypes.remove(name);
                if (this._attrValues.containsKey(name)) {
                    this._attrValues.remove(name);
                }

                return true;
            } else {
                return false;
            }
        }

        /**
         * Types are compared by name, so a different type object whose name is already among the
         * added types is refused. The primary type is not checked here.
         */
        public boolean addTypeSupport(IKweType t) {
            if (t == null) {
                return false;
            } else {
                String n = t.getName();
                int l = this._added_types.size();

                for(int i = 0; i < l; ++i) {
                    if (this._added_types.get(i).getName().equals(n)) {
                        return false;
                    }
                }

                this._added_types.add(t);
                return true;
            }
        }

        /**
         * Removes the first added type with the same name; addTypeSupport keeps names unique, so
         * there is at most one. The primary type cannot be removed this way.
         */
        public boolean removeTypeSupport(IKweType t) {
            if (t == null) {
                return false;
            } else {
                String n = t.getName();
                int l = this._added_types.size();

                for(int i = 0; i < l; ++i) {
                    if (this._added_types.get(i).getName().equals(n)) {
                        this._added_types.remove(i);
                        return true;
                    }
                }

                return false;
            }
        }

        /**
         * Instances of this class never block writes in setValueForEKL or _setattr_.
         */
        public boolean shouldBeProtected() {
            return false;
        }

        /**
         * Appends one KweDynamicAttribute per dynamic attribute to the list the superclass builds,
         * so callers see declared and dynamic attributes together. Dynamic ones come in HashMap
         * iteration order, which is unspecified.
         */
        protected List listAttributesInternal(boolean withInherited) {
            List list = super.listAttributesInternal(withInherited);
            Iterator dyn_it = this._dynamicAttrTypes.entrySet().iterator();

            while(dyn_it.hasNext()) {
                Map.Entry<String, IKweType> dynAttrType = (Map.Entry)dyn_it.next();
                list.add(new KweDynamicAttribute(dynAttrType.getKey(), dynAttrType.getValue()));
            }

            return list;
        }
    }

    /**
     * Creates and owns a fresh default instance of the given type.
     */
    public KweFeatureType(Object ctx, IKweType t) {
        super(ctx);
        this.setType(t);
        this._set(new KweFeatureType_Instance(ctx, t));
    }

    /**
     * Wraps an existing instance as is; unlike setInstanceValue, it does not check that the
     * instance supports t.
     */
    public KweFeatureType(Object ctx, IKweType t, IKweInstance featureValue) {
        super(ctx);
        this.setType(t);
        this._set(featureValue);
    }

    /**
     * Reflective factory. It returns null when the type is not a KweTypeBase, has no Java class,
     * or that class is not KweFeatureType or a subclass. Any exception during construction or
     * initialisation also yields null. An initial value that is an IKweValue is copied with
     * valuate; otherwise an IKweInstance is attached with setInstanceValue; other values are
     * ignored.
     */
    public static IKweValue mInstantiate(Object ctx, IKweType type, Object initval) {
        if (type != null && type instanceof KweTypeBase) {
            Class impl_class = ((KweTypeBase)type).getJavaClass();
            if (impl_class == null) {
                return null;
            } else {
                if (!KweFeatureType.class.isAssignableFrom(impl_class)) {
                    return null;
                } else {
                    KweFeatureType rval = null;

                    try {
                        // Try (ctx, type), then (type), then the no-arg constructor
                        try {
                            Constructor ctor = impl_class.getConstructor(Object.class, IKweType.class);
                            rval = (KweFeatureType)ctor.newInstance(ctx, type);
                        } catch (Exception exc) {
                            Constructor ctor = null;

                            try {
                                ctor = impl_class.getConstructor(IKweType.class);
                                rval = (KweFeatureType)ctor.newInstance(type);
                            } catch (Exception exc2) {
                                // Last resort; if this also throws, the outer catch turns the
                                // result into null.
                                rval = (KweFeatureType)impl_class.newInstance();
                            }
                        }

                        // The IKweValue test comes first, so an object that is both a value and an
                        // instance is copied rather than attached.
                        if (initval instanceof IKweValue) {
                            rval.valuate((IKweValue)initval);
                        } else if (initval instanceof IKweInstance) {
                            rval.setInstanceValue((IKweInstance)initval);
                        }
                    } catch (Exception e) {
                        rval = null;
                    }

                    return rval;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * EKL_NULL is a shared sentinel and is returned as itself. Any other value gets a fresh value
     * of the same type, filled by valuate. A null input returns null.
     */
    public static IKweValue clone(Object ctx, IKweValue val) {
        IKweValue new_val = null;
        if (val != null) {
            if (val == KweUndefinedType.EKL_NULL) {
                new_val = KweUndefinedType.EKL_NULL;
            } else {
                new_val = val.getType().createValue(ctx, (Object)null);
                new_val.valuate(val);
            }
        }

        return new_val;
    }

    /**
     * Null or EKL_NULL clears the wrapped instance and succeeds. A real instance is attached only
     * if it supports this wrapper's type; otherwise nothing changes and the method returns false.
     */
    public boolean setInstanceValue(IKweInstance v) {
        boolean ret = false;
        if (v != null && v != KweUndefinedType.EKL_NULL) {
            if (v.isSupportingType(this.getType())) {
                this._set(v);
                ret = true;
            }
        } else {
            this._set((IKweInstance)null);
            ret = true;
        }

        return ret;
    }

    /**
     * Returns the wrapped instance, or null when none is set; the helpers below treat null as an
     * unset feature.
     */
    public IKweInstance instanceValue() throws KweValueException {
        return (IKweInstance)this._value;
    }

    /**
     * Raised when an EKL read names an attribute the instance has no value for; the message
     * appends the name, for example " (attribute = 'Length')".
     */
    public static class KweNonexistentAttributeError extends KweEvaluationError {
        private static final long serialVersionUID = 1L;
        public final String attribute;

        public KweNonexistentAttributeError(String attribute) {
            super("InexistingAttribute");
            this.attribute = attribute;
        }

        public String getMessage() {
            return this.getKweMessage() + " (attribute = '" + this.attribute + "')";
        }
    }

    /**
     * Shared read path for EKL. A null feature returns null and skips the checks. Otherwise
     * KweExecutionCheck runs first, and a null result from getValue becomes
     * KweNonexistentAttributeError, so a non-null feature never yields null here.
     */
    public static IKweValue getValueForEKL(IKweInstance feature, Object ctx, String attribute_name) {
        IKweValue v = null;
        if (feature != null) {
            KweExecutionCheck.checkGetValueForEKL(feature, ctx, attribute_name);
            v = feature.getValue(ctx, attribute_name);
            if (v == null) {
                throw new KweNonexistentAttributeError(attribute_name);
            }
        }

        return v;
    }

    /**
     * Shared write path. A protected instance raises KweObjectModificationInfringementError before
     * anything is written, and any non-zero status from setValue raises KweEvaluationError.
     * Returns -1 only for a null feature; otherwise it returns 0.
     */
    public static int setValueForEKL(IKweInstance feature, Object ctx, String attribute_name, IKweValue value) {
        int r = -1;
        if (feature != null) {
            if (feature instanceof IKweInstanceProtection && ((IKweInstanceProtection)feature).shouldBeProtected()) {
                throw new KweObjectModificationInfringementError(attribute_name);
            }

            r = feature.setValue(ctx, attribute_name, value);
            if (r != 0) {
                throw new KweEvaluationError("SetAttributeFailed '" + attribute_name + "'");
            }
        }

        return r;
    }

    /**
     * Turns any failure of instanceValue into null, including the NullPointerException a null v
     * would raise, so callers test a single condition for "no instance".
     */
    protected static IKweInstance getInstance(IKweValue v) {
        try {
            return v.instanceValue();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Accepts only values whose type is a kind of this wrapper's type and that expose an instance,
     * and stores that instance directly; a value of another type or with no instance throws
     * RuntimeException.
     */
    public void setValueLocalWithNotNullObject(IKweValue newValue) {
        if (newValue.getType().isaKindOf(this.getType())) {
            try {
                this._value = newValue.instanceValue();
            } catch (Exception e) {
                throw new RuntimeException(newValue + " pas un feature Knowledge");
            }
        } else {
            throw new RuntimeException(newValue + " pas meme type que " + this);
        }
    }

    /**
     * Identity comparison: two wrappers are equal only when they hold the very same instance
     * object.
     */
    protected boolean equalsLocal(KweObjectType others) {
        return this.getValue() == others.getValue();
    }

    /**
     * Raised when an operation runs on a wrapper that holds no instance; the message names the
     * operation, for example "(operation = GetAttributeString)".
     */
    public static class KweUnsetValueInOperationError extends KweEvaluationError {
        private static final long serialVersionUID = 1L;
        public final String operation;

        public KweUnsetValueInOperationError(String operation) {
            super("UnsetValueInOperation");
            this.operation = operation;
        }

        public String getMessage() {
            return this.getKweMessage() + " (operation = " + this.operation + ")";
        }
    }

    /**
     * Read type mismatch; the message reports the actual type against the expected one, for
     * example TypeOf('Mass') = String instead of Real.
     */
    public static class KweReadAttributeBadKindError extends KweEvaluationError {
        private static final long serialVersionUID = 1L;
        public final String attribute;
        public final String expectedType;
        public final String type;

        public KweReadAttributeBadKindError(String attribute, String expectedType, String type) {
            super("ReadAttributeBadKind");
            this.attribute = attribute;
            this.expectedType = expectedType;
            this.type = type;
        }

        public String getMessage() {
            return this.getKweMessage() + " TypeOf('" + this.attribute + "') = " + this.type + " instead of " + this.expectedType;
        }
    }

    /**
     * Write type mismatch; the message takes the form TypeOf('attr') <> expected.
     */
    public static class KweWriteAttributeBadKindError extends KweEvaluationError {
        private static final long serialVersionUID = 1L;
        public final String attribute;
        public final String expectedType;

        public KweWriteAttributeBadKindError(String attribute, String expectedType) {
            super("WriteAttributeBadKind");
            this.attribute = attribute;
            this.expectedType = expectedType;
        }

        public String getMessage() {
            return this.getKweMessage() + " TypeOf('" + this.attribute + "') <> " + this.expectedType;
        }
    }

    /**
     * Common read behind the GetAttribute methods. With strict_type, the value must be null-valued
     * or a kind of the dictionary type named by expected_main_type, else
     * KweReadAttributeBadKindError. Without it the value is returned unchecked and the caller
     * converts it. A wrapper with no instance raises KweUnsetValueInOperationError, and a missing
     * attribute raises through getValueForEKL.
     */
    private static IKweValue _getattr_(Object ctx, IKweValue feature, String attribute_name, String expected_main_type, boolean strict_type) throws KweEvaluationException {
        IKweInstance feature_obj = getInstance(feature);
        if (feature_obj != null) {
            IKweValue attr_val = getValueForEKL(feature_obj, ctx, attribute_name);
            if (!strict_type || attr_val.isNull() || expected_main_type == null || attr_val.getType().isaKindOf(KweInterfacesServices.getKweDictionary().findType(ctx, expected_main_type))) {
                return attr_val;
            }

            throw new KweReadAttributeBadKindError(attribute_name, expected_main_type, attr_val.getType().getName());
        } else {
            throw new KweUnsetValueInOperationError("GetAttribute" + expected_main_type);
        }
    }

    /**
     * Raised when a write targets a protected instance; it carries the attribute name.
     */
    public static class KweObjectModificationInfringementError extends KweEvaluationError {
        private static final long serialVersionUID = 1L;
        public final String attribute;

        public KweObjectModificationInfringementError(String attribute) {
            super("ObjectModificationInfringement");
            this.attribute = attribute;
        }
    }

    /**
     * Common write behind the SetAttribute methods. The unset check and the protection check come
     * before any lookup, so a protected instance never gains a dynamic attribute. If the attribute
     * cannot be found or created, r stays -1 and the method throws, as it also does for any
     * non-zero setValue status.
     */
    private static void _setattr_(Object ctx, IKweValue feature, String attribute_name, String expected_main_type, IKweValue value) throws KweEvaluationException {
        IKweInstance feature_obj = getInstance(feature);
        if (feature_obj == null) {
            throw new KweUnsetValueInOperationError("SetAttribute" + expected_main_type);
        } else {
            if (feature_obj instanceof IKweInstanceProtection && ((IKweInstanceProtection)feature_obj).shouldBeProtected()) {
                throw new KweObjectModificationInfringementError(attribute_name);
            } else {
                IKweValue att = feature_obj.getValue(ctx, attribute_name);
                // Unknown attribute: try to create it as a dynamic attribute
                if (att == null && feature_obj instanceof IKweDynamicAttributes) {
                    // The new attribute's type is the dictionary type named by expected_main_type;
                    // for example, SetAttributeReal on an unknown name creates a Real attribute.
                    if (((IKweDynamicAttributes)feature_obj).addAttribute(attribute_name, KweInterfacesServices.getKweDictionary().findType(ctx, expected_main_type))) {
                        att = feature_obj.getValue(ctx, attribute_name);
                    }
                }

                int r = -1;
                if (att != null) {
                    r = feature_obj.setValue(ctx, attribute_name, value);
                }

                if (r != 0) {
                    throw new KweEvaluationException("Error in SetAttribute" + expected_main_type + "(" + attribute_name + ")");
                }
            }
        }
    }

    /**
     * Returns true only when the attribute exists and its value is not null-valued. Any failure,
     * such as an unknown name raising, gives false instead of an error; only a receiver with no
     * instance throws.
     */
    public static class KweSignatureMethod_HasAttribute extends KweSignatureMethodAdapter implements IKweSignatureMethod {
        public KweSignatureMethod_HasAttribute() {
        }

        protected IKweValue executeInternal(Object ctx, IKweValue[] args) throws KweEvaluationException {
            IKweInstance feature_obj = KweFeatureType.getInstance(args[0]);
            if (feature_obj == null) {
                throw new KweEvaluationException("HasAttribute not called on an instance");
            } else {
                KweBooleanType retval = KweBooleanType.EKL_FALSE;
                IKweValue att = null;

                try {
                    att = feature_obj.getValue(ctx, args[1].asString());
                    if (att != null && !att.isNull()) {
                        retval = KweBooleanType.EKL_TRUE;
                    }
                } catch (Exception e) {
                    att = null;
                }

                return retval;
            }
        }
    }

    /**
     * Loose read, then conversion: String values pass as is, and enumeration values (kinds of
     * Enumere) become a new String holding their asString text. Any other type raises
     * ReadAttributeBadKind. Null-valued results pass through unchanged.
     */
    public static class KweSignatureMethod_GetAttributeString extends KweSignatureMethodAdapter implements IKweSignatureMethod {
        public KweSignatureMethod_GetAttributeString() {
        }

        protected IKweValue executeInternal(Object ctx, IKweValue[] args) throws KweEvaluationException {
            IKweValue rval = KweFeatureType._getattr_(ctx, args[0], args[1].asString(), "String", false);
            if (rval != null && !rval.isNull() && !rval.getType().isaKindOf("String")) {
                if (!rval.getType().isaKindOf("Enumere")) {
                    throw new KweReadAttributeBadKindError(args[1].asString(), "String", rval.getType().getName());
                }

                rval = KweInterfacesServices.getKweValueFactory().createString(ctx, rval.asString());
            }

            return rval;
        }
    }

    public static class KweSignatureMethod_SetAttributeString extends KweSignatureMethodAdapter implements IKweSignatureMethod {
        public KweSignatureMethod_SetAttributeString() {
        }

        protected IKweValue executeInternal(Object ctx, IKweValue[] args) throws KweEvaluationException {
            KweFeatureType._setattr_(ctx, args[0], args[1].asString(), "String", args[2]);
            return null;
        }
    }

    /**
     * Loose read, then conversion: Integer values pass, enumeration values become their position,
     * other kinds of Real are truncated toward zero by the int cast (2.7 gives 2, -2.7 gives -2),
     * and anything else raises ReadAttributeBadKind.
     */
    public static class KweSignatureMethod_GetAttributeInteger extends KweSignatureMethodAdapter implements IKweSignatureMethod {
        public KweSignatureMethod_GetAttributeInteger() {
        }

        protected IKweValue executeInternal(Object ctx, IKweValue[] args) throws KweEvaluationException {
            IKweValue rval = KweFeatureType._getattr_(ctx, args[0], args[1].asString(), "Integer", false);
            if (rval != null && !rval.isNull() && !rval.getType().isaKindOf("Integer")) {
                if (rval.getType().isaKindOf("Enumere")) {
                    IKweType p_type_kw = rval.getType();
                    List avs;
                    // An enumeration that is not an IKweEnumType is accepted only when its type is
                    // Boolean, whose values come from KweBooleanType.possible_values.
                    if (!(p_type_kw instanceof IKweEnumType)) {
                        if (!"Boolean".equals(p_type_kw.getName())) {
                            throw new KweEvaluationException("Type enum '" + p_type_kw.getName() + "' not IKweEnumType / boolean");
                        }

                        avs = Arrays.asList(KweBooleanType.possible_values);
                    } else {
                        avs = ((IKweEnumType)p_type_kw).getValues();
                    }

                    // Enum values map to their 1-based position
                    String sval = rval.asString();
                    // Example: with values [Low, Medium, High], Medium gives 2. A string not in
                    // the list gives indexOf -1, so i becomes 0 and the conversion fails.
                    int i = avs.indexOf(sval) + 1;
                    if (i < 1) {
                        throw new KweEvaluationException("Enum '" + p_type_kw.getName() + "/" + sval + "' not convertissable en entier");
                    }

                    rval = KweInterfacesServices.getKweValueFactory().createInteger(ctx, i);
                } else {
                    if (!rval.getType().isaKindOf("Real")) {
                        throw new KweReadAttributeBadKindError(args[1].asString(), "Integer", rval.getType().getName());
                    }

                    rval = KweInterfacesServices.getKweValueFactory().createInteger(ctx, (int)rval.realValue());
                }
            }

            return rval;
        }
    }

    /**
     * Goes through _setattr_, so an unknown name on an instance with dynamic attributes becomes a
     * new Integer attribute.
     */
    public static class KweSignatureMethod_SetAttributeInteger extends KweSignatureMethodAdapter implements IKweSignatureMethod {
        public KweSignatureMethod_SetAttributeInteger() {
        }

        protected IKweValue executeInternal(Object ctx, IKweValue[] args) throws KweEvaluationException {
            KweFeatureType._setattr_(ctx, args[0], args[1].asString(), "Integer", args[2]);
            return null;
        }
    }

    /**
     * A dynamic attribute created here is typed Feature; the value reaches setValue without
     * conversion.
     */
    public static class KweSignatureMethod_SetAttributeObject extends KweSignatureMethodAdapter implements IKweSignatureMethod {
        public KweSignatureMethod_SetAttributeObject() {
        }

        protected IKweValue executeInternal(Object ctx, IKweValue[] args) throws KweEvaluationException {
            KweFeatureType._setattr_(ctx, args[0], args[1].asString(), "Feature", args[2]);
            return null;
        }
    }

    /**
     * Strict read: the value must be a kind of ObjectType unless it is null-valued.
     */
    public static class KweSignatureMethod_GetAttributeObject extends KweSignatureMethodAdapter implements IKweSignatureMethod {
        public KweSignatureMethod_GetAttributeObject() {
        }

        protected IKweValue executeInternal(Object ctx, IKweValue[] args) throws KweEvaluationException {
            return KweFeatureType._getattr_(ctx, args[0], args[1].asString(), "ObjectType", true);
        }
    }

    /**
     * An unknown name on an instance with dynamic attributes becomes a new Boolean attribute.
     */
    public static class KweSignatureMethod_SetAttributeBoolean extends KweSignatureMethodAdapter implements IKweSignatureMethod {
        public KweSignatureMethod_SetAttributeBoolean() {
        }

        protected IKweValue executeInternal(Object ctx, IKweValue[] args) throws KweEvaluationException {
            KweFeatureType._setattr_(ctx, args[0], args[1].asString(), "Boolean", args[2]);
            return null;
        }
    }

    /**
     * Strict read: non-Boolean values raise ReadAttributeBadKind, with no conversion from
     * enumerations as the Integer getter does.
     */
    public static class KweSignatureMethod_GetAttributeBoolean extends KweSignatureMethodAdapter implements IKweSignatureMethod {
        public KweSignatureMethod_GetAttributeBoolean() {
        }

        protected IKweValue executeInternal(Object ctx, IKweValue[] args) throws KweEvaluationException {
            return KweFeatureType._getattr_(ctx, args[0], args[1].asString(), "Boolean", true);
        }
    }

    /**
     * An unknown name on an instance with dynamic attributes becomes a new Real attribute.
     */
    public static class KweSignatureMethod_SetAttributeReal extends KweSignatureMethodAdapter implements IKweSignatureMethod {
        public KweSignatureMethod_SetAttributeReal() {
        }

        protected IKweValue executeInternal(Object ctx, IKweValue[] args) throws KweEvaluationException {
            KweFeatureType._setattr_(ctx, args[0], args[1].asString(), "Real", args[2]);
            return null;
        }
    }

    /**
     * Strict read: an Integer value is returned only if its type is a kind of Real; otherwise it
     * raises ReadAttributeBadKind.
     */
    public static class KweSignatureMethod_GetAttributeReal extends KweSignatureMethodAdapter implements IKweSignatureMethod {
        public KweSignatureMethod_GetAttributeReal() {
        }

        protected IKweValue executeInternal(Object ctx, IKweValue[] args) throws KweEvaluationException {
            return KweFeatureType._getattr_(ctx, args[0], args[1].asString(), "Real", true);
        }
    }

    /**
     * An unknown name on an instance with dynamic attributes becomes a new Date attribute.
     */
    public static class KweSignatureMethod_SetAttributeDate extends KweSignatureMethodAdapter implements IKweSignatureMethod {
        public KweSignatureMethod_SetAttributeDate() {
        }

        protected IKweValue executeInternal(Object ctx, IKweValue[] args) throws KweEvaluationException {
            KweFeatureType._setattr_(ctx, args[0], args[1].asString(), "Date", args[2]);
            return null;
        }
    }

    /**
     * Strict read: a value must be a kind of Date unless it is null-valued.
     */
    public static class KweSignatureMethod_GetAttributeDate extends KweSignatureMethodAdapter implements IKweSignatureMethod {
        public KweSignatureMethod_GetAttributeDate() {
        }

        protected IKweValue executeInternal(Object ctx, IKweValue[] args) throws KweEvaluationException {
            return KweFeatureType._getattr_(ctx, args[0], args[1].asString(), "Date", true);
        }
    }

    /**
     * Raised when SetAttributeDimension gets a magnitude name the dictionary does not know.
     */
    public static class KweSetAttributeDimensionError extends KweEvaluationError {
        private static final long serialVersionUID = 1L;
        public final String dimension;

        public KweSetAttributeDimensionError(String dimension) {
            super("SetAttributeDimension");
            this.dimension = dimension;
        }

        public String getMessage() {
            return this.getKweMessage() + " (unknown dimension = " + this.dimension + ")";
        }
    }

    /**
     * Resolves the magnitude named by the third argument first, so an unknown magnitude fails
     * before the feature is touched. The magnitude's name then serves as the expected type, so a
     * newly created dynamic attribute takes that magnitude as its type.
     */
    public static class KweSignatureMethod_SetAttributeDimension extends KweSignatureMethodAdapter implements IKweSignatureMethod {
        public KweSignatureMethod_SetAttributeDimension() {
        }

        protected IKweValue executeInternal(Object ctx, IKweValue[] args) throws KweEvaluationException {
            IKweMagnitude mag_q = KweInterfacesServices.getKweDictionary().findMagnitude(ctx, args[3].asString());
            if (mag_q == null) {
                throw new KweSetAttributeDimensionError(args[3].asString());
            } else {
                KweFeatureType._setattr_(ctx, args[0], args[1].asString(), mag_q.getName(), args[2]);
                return null;
            }
        }
    }

    /**
     * The type name must resolve in the dictionary, otherwise KweSubExpressionWrongTypeError1 is
     * raised; the answer comes from the instance's isSupportingType.
     */
    public static class KweSignatureMethod_IsSupporting extends KweSignatureMethodAdapter implements IKweSignatureMethod {
        public KweSignatureMethod_IsSupporting() {
        }

        protected IKweValue executeInternal(Object ctx, IKweValue[] args) throws KweEvaluationException {
            IKweInstance feature_obj = KweFeatureType.getInstance(args[0]);
            if (feature_obj == null) {
                throw new KweUnsetValueInOperationError("Feature.IsSupporting");
            } else {
                String tn = args[1].asString();
                IKweType t = KweInterfacesServices.getKweDictionary().findType(ctx, tn);
                if (t == null) {
                    throw new KweSubExpressionWrongTypeError1("Feature.IsSupporting", tn);
                } else {
                    return feature_obj.isSupportingType(t) ? KweBooleanType.EKL_TRUE : KweBooleanType.EKL_FALSE;
                }
            }
        }
    }

    /**
     * Uses getValue directly rather than getValueForEKL, so an unknown attribute gives an empty
     * string instead of an error.
     */
    public static class KweSignatureMethod_AttributeType extends KweSignatureMethodAdapter implements IKweSignatureMethod {
        public KweSignatureMethod_AttributeType() {
        }

        protected IKweValue executeInternal(Object ctx, IKweValue[] args) throws KweEvaluationException {
            IKweInstance feature_obj = KweFeatureType.getInstance(args[0]);
            if (feature_obj == null) {
                throw new KweUnsetValueInOperationError("Feature.AttributeType");
            } else {
                String tn = "";
                IKweValue attr = feature_obj.getValue(ctx, args[1].asString());
                if (attr != null) {
                    tn = attr.getType().getName();
                }

                return new KweStringType(ctx, tn);
            }
        }
    }

    /**
     * An empty TypeFilter means no filtering; a non-empty one must name a known type, but matching
     * then uses isaKindOf with the name string. Names are appended as Strings at GetSize()+1, so
     * the list is 1-based. An instance that describes no attributes yields an empty list.
     */
    public static class KweSignatureMethod_ListAttributeNames extends KweSignatureMethodAdapter implements IKweSignatureMethod {
        public KweSignatureMethod_ListAttributeNames() {
        }

        protected IKweValue executeInternal(Object ctx, IKweValue[] args) throws KweEvaluationException {
            IKweInstance feature_obj = KweFeatureType.getInstance(args[0]);
            if (feature_obj == null) {
                throw new KweUnsetValueInOperationError("Feature.ListAttributeNames");
            } else {
                String type_filter = args[1].asString();
                Object type = null;
                if (!type_filter.equals("")) {
                    type = KweInterfacesServices.getKweDictionary().findType(ctx, type_filter);
                    if (type == null) {
                        throw new KweSubExpressionWrongTypeError1("Feature.ListAttributeNames", type_filter);
                    }
                }

                boolean dynamic_only = args[2].booleanValue();
                IKweValue rval_val = KweInterfacesServices.getKweDictionary().findType(ctx, "List").createNonNullValue(ctx, (Object)null);
                IKweList rval_attributes = (IKweList)rval_val.instanceValue();
                // A mixin that does not itself describe attributes is replaced by its underlying
                // instance.
                if (!(feature_obj instanceof IKweAttributesDescription) && feature_obj instanceof IKweInstanceMixin) {
                    feature_obj = ((IKweInstanceMixin)feature_obj).getKweInstance();
                }

                if (feature_obj instanceof IKweAttributesDescription) {
                    List attributes = ((IKweAttributesDescription)feature_obj).listAttributes(true);
                    if (attributes != null) {
                        IKweValueFactory vfact = KweInterfacesServices.getKweValueFactory();
                        Iterator attr_it = attributes.iterator();

                        while(attr_it.hasNext()) {
                            IKweAttribute attr = (IKweAttribute)attr_it.next();
                            // Example: with TypeFilter Real and DynamicOnly true, only dynamic
                            // attributes whose type is a kind of Real are listed.
                            if ((type_filter.equals("") || attr.getType().isaKindOf(type_filter)) && (!dynamic_only || attr.isDynamic())) {
                                rval_attributes.InsertItem(rval_attributes.GetSize() + 1, vfact.createString(ctx, attr.getName()));
                            }
                        }
                    }
                }

                return rval_val;
            }
        }
    }

    /**
     * Carries the parse errors collected while checking a sub-expression, together with the
     * operation title.
     */
    public static class KweSubExpressionCannotBeEvaluatedError extends KweEvaluationError {
        private static final long serialVersionUID = 1L;
        public final String operation;
        public final List<KweParseError> parseErrors;

        public KweSubExpressionCannotBeEvaluatedError(String operation, List<KweParseError> parseErrors) {
            super("CannotBeEvaluated");
            this.operation = operation;
            this.parseErrors = parseErrors;
        }
    }

    /**
     * Runs canBeEvaluated while the error manager collects KweParseError instances; res.x1 holds
     * the boolean result and res.x2 the collected errors. A null expression counts as not
     * evaluable, so it raises too.
     */
    static void checkSubExpressionAndRaiseException(Object ctx, String op_error_title, KweExpression condition_expression) {
        KweUtils.Tuple.Pair res = KweErrorManager.getManager().tryAndSearchNoExc(KweParseError.class, () -> {
            return condition_expression != null ? condition_expression.canBeEvaluated(ctx) : false;
        });
        if (!(Boolean)res.x1) {
            throw new KweSubExpressionCannotBeEvaluatedError(op_error_title, (List)res.x2);
        }
    }

    /**
     * Visitor used by Query. It keeps each visited instance or value whose type is a kind of _type
     * and, when a condition is given, for which the compiled condition sets Validation to true.
     * Matches go into the caller's list, and _vBool and _lArgs are reused across visits.
     */
    static class IsSelectableVisitor extends KweVisitorAdapter implements IKweVisitor {
        private List _lRes;
        private IKweType _type;
        private boolean _condition_always_true;
        private KweExpression _opEval;
        private IKweValue _vBool;
        private IKweValue[] _lArgs;
        private Object _ctx;

        /**
         * An empty condition skips compilation. Otherwise the condition is compiled once here and
         * checked at once, so an invalid condition makes Query fail before any component is
         * visited.
         */
        private IsSelectableVisitor(Object ctx, List lRes, IKweType t, String condition) {
            this._ctx = ctx;
            this._lRes = lRes;
            this._type = t;
            if (condition.length() == 0) {
                this._condition_always_true = true;
            } else {
                this._condition_always_true = false;
                // Wrap the condition in a small EKL program that stores its result in "Validation"
                StringBuffer ebuff = new StringBuffer();
                // Example: for type Part and condition x.Name == "A", the text declares Eval(x :
                // #In "Part", Validation : #Out Boolean) and wraps the condition in if (x.Name ==
                // "A"). The condition is inserted verbatim and refers to the visited object as x.
                ebuff.append("#Prog Eval(x : #In \"");
                ebuff.append(t.getName());
                ebuff.append("\", Validation : #Out Boolean) : VoidType\n");
                ebuff.append("{\n");
                ebuff.append("  if (");
                ebuff.append(condition);
                ebuff.append(")\n");
                ebuff.append("    Validation = true\n");
                ebuff.append("  else\n");
                ebuff.append("    Validation = false\n");
                ebuff.append("}\n");
                // The volatile expression is created with a null Context, not with the visitor's
                // _ctx.
                this._opEval = KweDictionary.createVolatileExpression((Context)null, ebuff.toString());
                KweFeatureType.checkSubExpressionAndRaiseException(this._ctx, "Feature.Query", this._opEval);
                // _vBool is bound to the Validation output; slot 0 receives the visited value on
                // each visit.
                this._vBool = KweInterfacesServices.getKweValueFactory().createBoolean(ctx, false);
                this._lArgs = new IKweValue[2];
                this._lArgs[0] = null;
                this._lArgs[1] = this._vBool;
            }

        }

        /**
         * Returns false only when a condition was expected but no expression exists. Objects that
         * are neither instances nor values, and values of other types, are skipped with true.
         */
        public boolean visit(Object obj) {
            if (!this._condition_always_true && this._opEval == null) {
                return false;
            } else {
                IKweInstance inst = null;
                IKweValue val;
                if (obj instanceof IKweInstance) {
                    inst = (IKweInstance)obj;
                    // Instances are wrapped as values so their type can be tested and passed to
                    // the program.
                    val = KweInterfacesServices.getKweValueFactory().createValueFromInstance(this._ctx, inst);
                } else {
                    if (!(obj instanceof IKweValue)) {
                        return true;
                    }

                    val = (IKweValue)obj;
                }

                IKweType val_t = val.getType();
                if (val_t != null && val_t.isaKindOf(this._type)) {
                    if (this._condition_always_true) {
                        this._lRes.add(obj);
                    } else {
                        this._lArgs[0] = val;
                        // Reset before each run so a true left by the previous object cannot
                        // select this one.
                        this._vBool.setBooleanValue(false);

                        List errs;
                        try {
                            errs = (List)KweErrorManager.getManager().tryAndSearch(() -> {
                                this._opEval.evaluate(this._ctx, this._lArgs);
                                return null;
                            }).x2;
                            // An object is selected only when evaluation produced no errors and
                            // set Validation to true; an exception just drops the object.
                            if (errs.size() == 0 && this._vBool.booleanValue()) {
                                this._lRes.add(obj);
                            }
                        } catch (Exception e) {
                            errs = null;
                        }

                        // Clears the slot so the argument array does not keep the last visited
                        // object referenced.
                        this._lArgs[0] = null;
                    }

                    return true;
                } else {
                    return true;
                }
            }
        }
    }

    /**
     * Wrong-type error under the base key "Error1"; the message names the type and the operation.
     */
    public static class KweSubExpressionWrongTypeError1 extends KweEvaluationError {
        private static final long serialVersionUID = 1L;
        public final String operation;
        public final String type;

        public KweSubExpressionWrongTypeError1(String operation, String type) {
            super("Error1");
            this.operation = operation;
            this.type = type;
        }

        public String getMessage() {
            return this.getKweMessage() + " (wrong type '" + this.type + "' for operation " + this.operation + ")";
        }
    }

    /**
     * Same shape as Error1 but under the base key "Error2".
     */
    public static class KweSubExpressionWrongTypeError2 extends KweEvaluationError {
        private static final long serialVersionUID = 1L;
        public final String operation;
        public final String type;

        public KweSubExpressionWrongTypeError2(String operation, String type) {
            super("Error2");
            this.operation = operation;
            this.type = type;
        }

        public String getMessage() {
            return this.getKweMessage() + " (wrong type '" + this.type + "' for operation " + this.operation + ")";
        }
    }

    /**
     * Resolves a type name or throws: exception_type 1 and 2 select the two wrong-type errors, and
     * any other number gives a generic "Unknown type" error.
     */
    static IKweType checkSubExpressionTypeAndRaiseException(Object ctx, String op_error_title, String type_name, int exception_type) {
        IKweType kw_type = KweInterfacesServices.getKweDictionary().findType(ctx, type_name);
        if (kw_type == null) {
            if (exception_type == 1) {
                throw new KweSubExpressionWrongTypeError1(op_error_title, type_name);
            } else if (exception_type == 2) {
                throw new KweSubExpressionWrongTypeError2(op_error_title, type_name);
            } else {
                throw new KweEvaluationError("Unknown type '" + type_name + "'");
            }
        } else {
            return kw_type;
        }
    }

    /**
     * args[1] names the type to select and args[2] holds the condition, empty for none. Components
     * are visited with the flag true, whereas Children passes false. Matches are copied into a new
     * EKL List at 1-based positions, with instances wrapped as values.
     */
    public static class KweSignatureMethod_Query extends KweSignatureMethodAdapter implements IKweSignatureMethod {
        public KweSignatureMethod_Query() {
        }

        protected IKweValue executeInternal(Object ctx, IKweValue[] args) throws KweEvaluationException {
            IKweInstance feature_obj = KweFeatureType.getInstance(args[0]);
            if (feature_obj == null) {
                throw new KweUnsetValueInOperationError("Feature.Query");
            } else {
                String op_name = "Feature.Query";
                Object kw_type = KweFeatureType.checkSubExpressionTypeAndRaiseException(ctx, op_name, args[1].stringValue(), 1);
                String condition = args[2].stringValue();
                List lRes = new ArrayList();
                feature_obj.visitComponents(new IsSelectableVisitor(ctx, lRes, (IKweType)kw_type, condition), true);
                IKweType kTypeList = KweInterfacesServices.getKweDictionary().findType(ctx, "List");
                IKweValueFactory vfact = KweInterfacesServices.getKweValueFactory();
                IKweValue retVal = kTypeList.createNonNullValue(ctx, (Object)null);
                IKweList rval = (IKweList)retVal.instanceValue();
                int index = 1;

                for (Object elt : lRes) {
                    IKweValue v = null;
                    if (elt instanceof IKweInstance) {
                        v = vfact.createValueFromInstance(ctx, (IKweInstance)elt);
                    } else if (elt instanceof IKweValue) {
                        v = (IKweValue)elt;
                    }

                    if (v != null) {
                        rval.InsertItem(index, v);
                        ++index;
                    }
                }

                return retVal;
            }
        }
    }

    /**
     * Prints the wrapped instance between "<{" and "}>", or null when none is set; the default
     * instance's own toString adds a second pair of braces.
     */
    protected String toStringLocalWhenNotNull() {
        StringBuffer rval = new StringBuffer();
        rval.append("<{");
        IKweInstance self_ins = getInstance(this);
        if (self_ins != null) {
            rval.append(self_ins.toString());
        } else {
            rval.append("null");
        }

        rval.append("}>");
        return rval.toString();
    }

    /**
     * Exposes the wrapped instance, or null when none is set.
     */
    public Object getRealObject() {
        return getInstance(this);
    }

    /**
     * Collects visited components into a fresh EKL List. Instances are wrapped as values, values
     * are kept only if they wrap a non-null instance, and anything else is ignored. kweListVal is
     * the list value returned to EKL, and kweList is its IKweList view used for inserts.
     */
    public static final class KweVisitorInstances implements IKweVisitor {
        public IKweList kweList = null;
        public IKweValue kweListVal = null;
        private IKweValueFactory _valFact;
        private Object _ctx;

        public KweVisitorInstances(Object ctx) {
            this._valFact = KweInterfacesServices.getKweValueFactory();
            this._ctx = null;
            this._ctx = ctx;
            this.kweListVal = KweListType.newIKweValueList(this._ctx);

            try {
                this.kweList = (IKweList)this.kweListVal.instanceValue();
            } catch (Exception e) {
                this.kweList = null;
            }

        }

        public boolean visit(Object obj) {
            if (obj instanceof IKweInstance) {
                // Inserting at GetSize()+1 appends, since positions are 1-based.
                this.kweList.InsertItem(this.kweList.GetSize() + 1, this._valFact.createValueFromInstance(this._ctx, (IKweInstance)obj));
            } else if (obj instanceof IKweValue) {
                try {
                    IKweValue val = (IKweValue)obj;
                    if (val.instanceValue() != null) {
                        this.kweList.InsertItem(this.kweList.GetSize() + 1, val);
                    }
                } catch (Exception e) {
                }
            }

            return true;
        }
    }

    /**
     * Accessor for Owner: reads always return null, and writes are refused with status 1.
     */
    public static final class KweFeatureType_Owner extends KweAttributeAccessAdapter implements IKweAttributeAccess {
        protected IKweValue getValueInternal(Object ctx, IKweInstance feature, String name) {
            return null;
        }

        protected int setValueInternal(IKweInstance feature, String name, IKweValue newValue) {
            return 1;
        }
    }

    /**
     * Builds a new list on each read by visiting components with the flag false. It returns null
     * for other names and for features without IKweChildrenAccess. Writes are refused.
     */
    public static final class KweFeatureType_Children extends KweAttributeAccessAdapter implements IKweAttributeAccess {
        protected IKweValue getValueInternal(Object ctx, IKweInstance feature, String name) {
            IKweValue rval = null;
            if (name.equals("Children") && feature instanceof IKweChildrenAccess) {
                IKweChildrenAccess kweCA = (IKweChildrenAccess)feature;
                KweVisitorInstances visitor = new KweVisitorInstances(ctx);
                kweCA.visitComponents(visitor, false);
                rval = visitor.kweListVal;
            }

            return rval;
        }

        protected int setValueInternal(IKweInstance feature, String name, IKweValue newValue) {
            return 1;
        }
    }

    /**
     * Computes PrimaryType and ModelerType from the dictionary entity of the feature's type. With
     * no entity, both are the feature's own type; interfaces get neither. For other entities the
     * primary type is chosen first, and the modeler type is the type of the nearest OOTB entity
     * found by walking parents. The chosen type is wrapped as a Type value; the result is null
     * when nothing was found or the Type type is missing.
     */
    public static final class KweFeatureType_PrimaryOrModelerType extends KweAttributeAccessAdapter implements IKweAttributeAccess {
        protected IKweValue getValueInternal(Object ctx, IKweInstance feature, String name) {
            IKweValue rval = null;
            if ((name.equals("PrimaryType") || name.equals("ModelerType")) && feature != null) {
                IKweType primary_type = null;
                IKweType modeler_type = null;
                IKweType feat_type = feature.getType();
                IPLMDictionaryPublicEntityItf fe;
                if (feat_type != null) {
                    try {
                        // ctx must be a matrix.db.Context. Otherwise the cast fails, the exception
                        // is printed, and both types stay null.
                        Context context = (Context)ctx;
                        fe = KweDictionary.getPublicEntityFromKweTypename(context, feat_type.getName());
                        if (fe == null) {
                            primary_type = feat_type;
                            modeler_type = feat_type;
                        } else {
                            IPLMDictionaryPublicEntityItf fe_primary_feat;
                            String primary;
                            // Interfaces get neither a primary nor a modeler type
                            if (!(fe instanceof IPLMDictionaryPublicInterfaceItf)) {
                                // For a custom entity, a specialization is its own primary type;
                                // otherwise its parent type from getFatherType is used.
                                if (fe.isCusto(context)) {
                                    fe.getPackageName(context);
                                    if (fe.isSpecialization(context)) {
                                        primary_type = feat_type;
                                    } else {
                                        primary_type = feat_type.getFatherType();
                                    }
                                } else if ("TRUE".equals(fe.getPropertyValue(context, "Discipline")) || fe.isSpecialization(context)) {
                                    primary_type = feat_type;
                                } else if (fe.isOOTB(context)) {
                                    primary_type = feat_type;
                                } else if (fe.isSpecialization(context)) {
                                    primary_type = feat_type;
                                }
                            }

                            if (primary_type != null) {
                                // The modeler type is the nearest OOTB ancestor
                                for(fe_primary_feat = fe; fe_primary_feat != null && !fe_primary_feat.isOOTB(context); fe_primary_feat = fe_primary_feat.getParent(context)) {
                                }

                                // If no entity up the parent chain is OOTB, the modeler type stays
                                // null even though a primary type may be set.
                                if (fe_primary_feat != null) {
                                    // Relation classes are looked up by their EKL name, other
                                    // entities by their dictionary name.
                                    if (fe_primary_feat instanceof IPLMDictionaryPublicRelationClassItf) {
                                        primary = ((IPLMDictionaryPublicRelationClassItf)fe_primary_feat).getEKLName(context);
                                        modeler_type = KweInterfacesServices.getKweDictionary().findType(context, primary);
                                    } else {
                                        primary = fe_primary_feat.getName();
                                        modeler_type = KweInterfacesServices.getKweDictionary().findType(context, primary);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                Object onemore_type = null;
                // The same computation serves both attributes; only the selected result is
                // returned.
                if (name.equals("PrimaryType")) {
                    onemore_type = primary_type;
                } else if (name.equals("ModelerType")) {
                    onemore_type = modeler_type;
                }

                if (onemore_type != null) {
                    IKweType type_type = KweInterfacesServices.getKweDictionary().findType(ctx, "Type");
                    if (type_type != null) {
                        rval = type_type.createNonNullValue(ctx, onemore_type);
                    }
                }
            }

            return rval;
        }

        protected int setValueInternal(IKweInstance feature, String name, IKweValue newValue) {
            return 1;
        }
    }

    /**
     * Debug print to standard output of the attributes the type reports, sorted by name, one line
     * each. A null value prints <null> and a self-reference prints <this>. featureValue must be
     * non-null and have a type.
     */
    public static void dump(Object ctx, IKweInstance featureValue) {
        IKweType feat_type = featureValue.getType();
        Map attr_map = null;
        attr_map = feat_type.getAttributes(true);
        Set<String> var_set = attr_map.keySet();
        List<String> var_names = new ArrayList(var_set);
        Collections.sort(var_names);
        Iterator i = var_names.iterator();
        System.out.println("Dump instance <" + feat_type.getName() + ">");

        while(i.hasNext()) {
            String aname = (String)i.next();
            IKweValue av = featureValue.getValue(ctx, aname);
            String s = av != null ? (av == featureValue ? "<this>" : av.asString()) : "<null>";
            System.out.println(" " + aname + " = " + s);
        }

    }
}
