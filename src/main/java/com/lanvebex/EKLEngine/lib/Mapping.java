package com.lanvebex.EKLEngine.lib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import com.lanvebex.EKLEngine.javagenerator.ClassDefinition;
import com.lanvebex.EKLEngine.javagenerator.IdentifierDefinition;
import com.lanvebex.EKLEngine.javagenerator.MethodDefinition;
import com.lanvebex.EKLEngine.loader.EKLLoader;
import com.lanvebex.knowledge_itfs.IKweUnit;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;

/**
 * The EKL types, attributes, functions, methods and constants a program may use. Subclasses fill
 * it, possibly lazily by overriding findMappingType and findMappingSignature; every internal
 * lookup goes through those virtual methods.
 */
public class Mapping {
	public static final String UNDEFINED_TYPE = "UndefinedType";
	public static final String VARARGS_TYPE = "...";

	protected Map<String, MappingType> _types = new HashMap<String, MappingType>();
	protected Map<String, Set<MappingSignature>> _functions = new LinkedHashMap<String, Set<MappingSignature>>();
	protected Map<String, MappingConstant> _global_constants = new HashMap<String, MappingConstant>();
	protected Map<String, MappingConstant> _local_constants = new LinkedHashMap<String, MappingConstant>();
	protected EKLLoader _eklLoader;
	protected MappingType _returnedType;

	protected Mapping() {
	}

	public MappingType findMappingType(String eklName, boolean throwIfUnknown) {
		MappingType mt = _types.get(eklName);
		if (mt == null && throwIfUnknown)
			throw new RuntimeException("Unknown type '" + eklName + "'");
		return mt;
	}

	/**
	 * The exact name is tried first, then the names that differ only in letter case. The first
	 * signature accepting the argument types wins.
	 */
	public Optional<MappingSignature> findMappingSignature(String fct, String[] argTypeNames) {
		List<Set<MappingSignature>> candidates = new ArrayList<Set<MappingSignature>>();
		if (_functions.containsKey(fct))
			candidates.add(_functions.get(fct));
		for (Map.Entry<String, Set<MappingSignature>> e : _functions.entrySet()) {
			if (!e.getKey().equals(fct) && e.getKey().equalsIgnoreCase(fct))
				candidates.add(e.getValue());
		}
		for (Set<MappingSignature> set : candidates) {
			for (MappingSignature ms : set) {
				if (ms.accepts(argTypeNames))
					return Optional.of(untypedIfUndecided(ms, set, argTypeNames));
			}
		}
		return Optional.empty();
	}

	/**
	 * With an UndefinedType argument, the call's type is known only when every signature that
	 * accepts the arguments returns the same type; else the call is UndefinedType too, and its
	 * values choose the function at run time.
	 */
	private MappingSignature untypedIfUndecided(MappingSignature ms, Set<MappingSignature> set, String[] argTypeNames) {
		if (argTypeNames == null || !Arrays.asList(argTypeNames).contains(UNDEFINED_TYPE))
			return ms;
		for (MappingSignature other : set) {
			if (!other.returnedType.equals(ms.returnedType) && other.accepts(argTypeNames))
				return new MappingSignature(this, ms.fctName, ms.argTypes, ms.argModes, ms.rankOptArgs, UNDEFINED_TYPE, ms.javaName, ms.isStatic);
		}
		return ms;
	}

	/**
	 * The context of the dictionary lookups; the dictionary's mappings give theirs.
	 */
	protected Object getContext() {
		return null;
	}

	/**
	 * The type of a literal written with this unit: the unit's magnitude, null when it has none.
	 */
	public MappingType findUnitMappingType(String unitSymbol) {
		IKweUnit u = KweInterfacesServices.getKweDictionary().findUnitBySymbol(getContext(), unitSymbol);
		return u == null || u.getMagnitude() == null ? null : findMappingType(u.getMagnitude().getName(), false);
	}

	public ClassDefinition getClassDefinition() {
		return null;
	}

	public MethodDefinition getMethodDefinition() {
		return null;
	}

	public void setReturnedType(String eklTypeName) {
		_returnedType = findMappingType(eklTypeName, true);
	}

	public void reset() {
	}

	public EKLLoader getLoader() {
		return _eklLoader;
	}

	public void setLocalPhysicalName(String name) {
		if (_eklLoader != null)
			_eklLoader.setLocalPhysicalName(name);
	}

	public boolean isStatementAuthorized(int stat) {
		return true;
	}

	public MappingConstant getGlobalConstant(String name) {
		return _global_constants.get(name);
	}

	public boolean registerLocalConstant(String cname, MappingConstant mc) {
		if (_local_constants.containsKey(cname))
			return false;
		_local_constants.put(cname, mc);
		return true;
	}

	public void setType(String eklTypeName, IdentifierDefinition id) {
		id.setType(findMappingType(eklTypeName, true));
	}

	protected void registerType(String eklName, Map<String, MappingAttribute> attrs, String fatherName, String[] casts,
			Class javaClass, Map<String, Set<MappingSignature>> methods, Class constructorInvocationClass) {
		_types.put(eklName, new MappingType(this, eklName, attrs, fatherName, casts, javaClass, methods, constructorInvocationClass));
	}

	protected void registerType(String eklName, Map<String, MappingAttribute> attrs, String fatherName,
			Class javaClass, Map<String, Set<MappingSignature>> methods, Class constructorInvocationClass) {
		registerType(eklName, attrs, fatherName, null, javaClass, methods, constructorInvocationClass);
	}

	protected void registerGlobalConstant(String eklName, String eklTypeName, String javaExpr) {
		_global_constants.put(eklName, new MappingConstant(eklName, findMappingType(eklTypeName, false), javaExpr));
	}

	protected void registerFunction(String name, String[] argTypes, String[] argModes, int rankOptArgs,
			String returnedType, String javaName) {
		MappingSignature ms = new MappingSignature(this, name, argTypes, argModes, rankOptArgs, returnedType, javaName, false);
		if (!_functions.containsKey(name))
			_functions.put(name, new LinkedHashSet<MappingSignature>());
		_functions.get(name).add(ms);
	}

	public static class MappingType {
		public String eklName;
		protected final Mapping _mapping;
		protected final String _fatherName;
		protected final String[] _casts;
		protected final Class _javaClass;
		protected final Map<String, MappingAttribute> _attributes;
		protected final Map<String, Set<MappingSignature>> _methods;
		protected final Class _constructorInvocationClass;

		protected MappingType(Mapping mapping, String eklName, Map<String, MappingAttribute> attrs, String fatherName,
				String[] casts, Class javaClass, Map<String, Set<MappingSignature>> methods, Class constructorInvocationClass) {
			this.eklName = eklName;
			_mapping = mapping;
			_fatherName = fatherName;
			_casts = casts;
			_javaClass = javaClass;
			_attributes = attrs != null ? attrs : new HashMap<String, MappingAttribute>();
			_methods = methods != null ? methods : new HashMap<String, Set<MappingSignature>>();
			_constructorInvocationClass = constructorInvocationClass;
		}

		private MappingType getFather() {
			return _fatherName == null ? null : _mapping.findMappingType(_fatherName, false);
		}

		public MappingAttribute getAttribute(String attrName) {
			for (MappingType t = this; t != null; t = t.getFather()) {
				MappingAttribute ma = t._attributes.get(attrName);
				if (ma != null)
					return ma;
			}
			return null;
		}

		private boolean isaKindOf(String typeName) {
			for (MappingType t = this; t != null; t = t.getFather()) {
				if (t.eklName.equals(typeName))
					return true;
			}
			return false;
		}

		/**
		 * UndefinedType, the type of NULL and of untyped results such as GetItem, matches any
		 * type on either side.
		 */
		public boolean isaKindOf(MappingType other) {
			if (other == null)
				return false;
			if (UNDEFINED_TYPE.equals(eklName) || UNDEFINED_TYPE.equals(other.eklName))
				return true;
			return isaKindOf(other.eklName);
		}

		/**
		 * True when a cast accepted by this type or one of its fathers is a father of the other
		 * type: Integer accepts Real, a Length accepts what its Magnitude father accepts.
		 */
		public boolean canBeValuatedWith(MappingType other) {
			if (other == null)
				return false;
			if (UNDEFINED_TYPE.equals(other.eklName))
				return true;
			for (MappingType t = this; t != null; t = t.getFather()) {
				if (t._casts != null) {
					for (String c : t._casts) {
						if (other.isaKindOf(c))
							return true;
					}
				}
			}
			return false;
		}

		/**
		 * The signature has the receiver type first; this type's methods are searched before the
		 * fathers'.
		 */
		public Optional<MappingSignature> findMappingMethod(String name, String[] sigWithReceiverFirst) {
			for (MappingType t = this; t != null; t = t.getFather()) {
				Set<MappingSignature> set = t._methods.get(name);
				if (set != null) {
					for (MappingSignature ms : set) {
						if (ms.accepts(sigWithReceiverFirst))
							return Optional.of(ms);
					}
				}
			}
			return Optional.empty();
		}
	}

	public static class MappingAttribute {
		public String name;
		public String eklName;
		protected final Mapping _mapping;

		public MappingAttribute(Mapping m, String attrName, String eklTypeName) {
			_mapping = m;
			name = attrName;
			eklName = eklTypeName;
		}
	}

	public static class MappingSignature {
		public String fctName;
		public String[] argTypes;
		public String[] argModes;
		public int rankOptArgs;
		public String returnedType;
		public String javaName;
		public boolean isStatic;
		protected final Mapping _mapping;

		public MappingSignature(Mapping m, String fctName, String[] argTypes, String[] argModes, int rankOptArgs,
				String returnedType, String javaName, boolean isStatic) {
			_mapping = m;
			this.fctName = fctName;
			this.argTypes = argTypes;
			this.argModes = argModes;
			this.rankOptArgs = rankOptArgs;
			this.returnedType = returnedType;
			this.javaName = javaName;
			this.isStatic = isStatic;
		}

		public Mapping getMapping() {
			return _mapping;
		}

		/**
		 * Counts follow the dictionary: equal without options, from rank-1 to the declared count
		 * with an optional rank, at least the declared count minus two with a trailing "...".
		 * Arguments past the last declared type are checked against it.
		 */
		boolean accepts(String[] names) {
			int nbArgs = names == null ? 0 : names.length;
			int nbSign = argTypes == null ? 0 : argTypes.length;
			boolean varArgs = nbSign > 0 && VARARGS_TYPE.equals(argTypes[nbSign - 1]);
			boolean countOk;
			if (varArgs)
				countOk = nbArgs >= nbSign - 2 || (rankOptArgs > 0 && nbArgs >= rankOptArgs - 1);
			else if (rankOptArgs > 0)
				countOk = nbArgs >= rankOptArgs - 1 && nbArgs <= nbSign;
			else
				countOk = nbArgs == nbSign;
			if (!countOk)
				return false;
			int lastIdx = varArgs ? nbSign - 2 : nbSign - 1;
			for (int i = 0; i < nbArgs; i++) {
				if (lastIdx < 0)
					return false;
				String declared = argTypes[i > lastIdx ? lastIdx : i];
				if (declared.equals(names[i]))
					continue;
				MappingType at = _mapping.findMappingType(names[i], false);
				MappingType dt = _mapping.findMappingType(declared, false);
				if (at == null || !at.isaKindOf(dt))
					return false;
			}
			return true;
		}
	}

	public static class MappingConstant {
		public MappingType mt;
		public String eklKteName;
		public String javaExpr;

		public MappingConstant(String eklKteName, MappingType mt, String javaExpr) {
			this.eklKteName = eklKteName;
			this.mt = mt;
			this.javaExpr = javaExpr;
		}
	}
}
