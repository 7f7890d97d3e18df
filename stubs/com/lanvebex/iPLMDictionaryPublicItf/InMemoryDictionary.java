// Stand-in for the host PLM server's public PLM dictionary API: the dictionary content, held in memory.
package com.lanvebex.iPLMDictionaryPublicItf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.db.ServerState;

/**
 * Packages, classes, interfaces, relation classes with their attributes, volatiles and
 * properties, extension rules and policies. Fill it with the add methods and the fluent setters.
 * It holds BusinessType and RelationType from the start; each class is also a type of the
 * server (ServerState), each relation class a relationship, its parent as derived.
 */
public class InMemoryDictionary implements IPLMDictionaryPublicItf {
	private static final InMemoryDictionary instance = new InMemoryDictionary();

	public static InMemoryDictionary get() {
		return instance;
	}

	private InMemoryDictionary() {
		addClass("BusinessType", null, null);
		addRelationClass("RelationType", null, null);
	}

	public static final String REGULAR = "regular";
	public static final String SPECIALIZED = "specialized";
	public static final String DEPLOYMENT = "deployment";

	private final Map<String, String> packages = new LinkedHashMap<>();
	private final Map<String, Entity> entities = new LinkedHashMap<>();
	private final List<Object[]> extensionRules = new ArrayList<>();

	// ----------------------------------------------------------------------------------- filling

	/** kind: REGULAR, SPECIALIZED or DEPLOYMENT. */
	public void addPackage(String name, String kind) {
		packages.put(name, kind);
	}

	public ClassEntity addClass(String name, String parent, String pkg) {
		return put(new ClassEntity(name, parent, pkg));
	}

	public InterfaceEntity addInterface(String name, String parent, String pkg) {
		return put(new InterfaceEntity(name, parent, pkg));
	}

	public RelationClassEntity addRelationClass(String name, String parent, String pkg) {
		return put(new RelationClassEntity(name, parent, pkg));
	}

	private <E extends Entity> E put(E e) {
		entities.put(e.name, e);
		declare(ServerState.get(), e);
		return e;
	}

	/** A class is a type of the server, exposed to customers; a relation class is a relationship. */
	private static void declare(ServerState s, Entity e) {
		if (e instanceof ClassEntity)
			s.addType(e.name, e.parentName, e.pkg).setProperty("CustomerExposition", "Programmer");
		else if (e instanceof RelationClassEntity)
			s.addRelationship(e.name, e.parentName);
	}

	/** Declares the classes and relation classes on a server state that starts empty. */
	public void declareTypes(ServerState s) {
		for (Entity e : entities.values())
			declare(s, e);
	}

	/**
	 * Interfaces to apply to new objects of kind entityName (or a sub-kind) for a role,
	 * organization, project and policy; a null criterion matches anything.
	 */
	public void addExtensionRule(String role, String organization, String project, String policy, String entityName, String... interfaceNames) {
		extensionRules.add(new Object[] { role, organization, project, policy, entityName, Arrays.asList(interfaceNames) });
	}

	// ---------------------------------------------------------------------------------- queries

	private <E extends Entity> E find(String name, Class<E> kind) {
		Entity e = name == null ? null : entities.get(name);
		return kind.isInstance(e) ? kind.cast(e) : null;
	}

	@Override
	public IPLMDictionaryPublicClassItf getClass(Context ctx, String name) {
		return find(name, ClassEntity.class);
	}

	@Override
	public IPLMDictionaryPublicInterfaceItf getInterface(Context ctx, String name) {
		return find(name, InterfaceEntity.class);
	}

	@Override
	public IPLMDictionaryPublicRelationClassItf getRelationClass(Context ctx, String name) {
		return find(name, RelationClassEntity.class);
	}

	private List<String> packagesOf(String kind) {
		List<String> l = new ArrayList<>();
		packages.forEach((n, k) -> {
			if (k.equals(kind))
				l.add(n);
		});
		return l;
	}

	@Override
	public List<String> getPackageNames(Context ctx) {
		return packagesOf(REGULAR);
	}

	@Override
	public List<String> getSpecializedPackageNames(Context ctx) {
		return packagesOf(SPECIALIZED);
	}

	@Override
	public List<String> getDeploymentPackageNames(Context ctx) {
		return packagesOf(DEPLOYMENT);
	}

	@Override
	public IPLMDictionaryPublicPackageItf getPackage(Context ctx, String name) {
		if (!packages.containsKey(name))
			return null;
		return new IPLMDictionaryPublicPackageItf() {
			private List<String> names(Class<? extends Entity> kind) {
				List<String> l = new ArrayList<>();
				for (Entity e : entities.values())
					if (kind.isInstance(e) && name.equals(e.pkg))
						l.add(e.name);
				return l;
			}

			@Override
			public List<String> getClassNames(Context c) {
				return names(ClassEntity.class);
			}

			@Override
			public List<String> getInterfaceNames(Context c) {
				return names(InterfaceEntity.class);
			}

			@Override
			public List<String> getRelationClassNames(Context c) {
				return names(RelationClassEntity.class);
			}
		};
	}

	@Override
	public List<String> retrieveTypeInstanceNames(Context ctx, String className) {
		ClassEntity c = find(className, ClassEntity.class);
		return c == null ? new ArrayList<>() : new ArrayList<>(c.instanceTypes);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<IPLMDictionaryPublicInterfaceItf> computeExtensionsToApply(Context ctx, String role, String project, String organization,
			String policy, IPLMDictionaryPublicEntityItf entity) {
		List<IPLMDictionaryPublicInterfaceItf> l = new ArrayList<>();
		for (Object[] r : extensionRules) {
			if (matches(r[0], role) && matches(r[1], organization) && matches(r[2], project) && matches(r[3], policy)
					&& entity != null && ((Entity) entity).isKindOf(null, (String) r[4]))
				for (String itf : (List<String>) r[5]) {
					InterfaceEntity i = find(itf, InterfaceEntity.class);
					if (i != null)
						l.add(i);
				}
		}
		return l;
	}

	private static boolean matches(Object criterion, String value) {
		return criterion == null || criterion.equals(value);
	}

	/** The policy of the entity or its nearest ancestor; stripSuffix drops the text from the last '_'. */
	@Override
	public String computeNewPolicyToUse2(Context ctx, IPLMDictionaryPublicEntityItf entity, Object unused, boolean stripSuffix) {
		for (Entity e = (Entity) entity; e != null; e = e.parent()) {
			if (e.policy != null) {
				int u = e.policy.lastIndexOf('_');
				return stripSuffix && u > 0 ? e.policy.substring(0, u) : e.policy;
			}
		}
		return null;
	}

	// --------------------------------------------------------------------------------- entities

	public abstract class Entity implements IPLMDictionaryPublicEntityItf {
		final String name;
		final String parentName;
		final String pkg;
		String policy;
		boolean ootb, custo, specialization, isAbstract;
		final Map<String, String> properties = new LinkedHashMap<>();
		final List<Attribute> attributes = new ArrayList<>();
		final List<Volatile> volatiles = new ArrayList<>();

		Entity(String name, String parentName, String pkg) {
			this.name = name;
			this.parentName = parentName;
			this.pkg = pkg;
		}

		@SuppressWarnings("unchecked")
		private <T extends Entity> T self() {
			return (T) this;
		}

		public <T extends Entity> T setPolicy(String policy) {
			this.policy = policy;
			return self();
		}

		public <T extends Entity> T setFlags(boolean ootb, boolean custo, boolean specialization, boolean isAbstract) {
			this.ootb = ootb;
			this.custo = custo;
			this.specialization = specialization;
			this.isAbstract = isAbstract;
			return self();
		}

		public <T extends Entity> T setProperty(String property, String value) {
			properties.put(property, value);
			return self();
		}

		public <T extends Entity> T addAttribute(Attribute a) {
			if (a.owner == null)
				a.owner = name;
			attributes.add(a);
			return self();
		}

		public <T extends Entity> T addVolatile(Volatile v) {
			volatiles.add(v);
			return self();
		}

		Entity parent() {
			return parentName == null ? null : entities.get(parentName);
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getEKLName(Context ctx) {
			return name;
		}

		@Override
		public String getNLSValue(Context ctx) {
			return "";
		}

		@Override
		public String getPackageName(Context ctx) {
			return pkg;
		}

		@Override
		public IPLMDictionaryPublicEntityItf getParent(Context ctx) {
			return parent();
		}

		@Override
		public boolean isOOTB(Context ctx) {
			return ootb;
		}

		@Override
		public boolean isCusto(Context ctx) {
			return custo;
		}

		@Override
		public boolean isSpecialization(Context ctx) {
			return specialization;
		}

		@Override
		public boolean isAbstract(Context ctx) {
			return isAbstract;
		}

		@Override
		public boolean isIPLMDictionaryClass() {
			return this instanceof ClassEntity;
		}

		@Override
		public boolean isIPLMDictionaryInterface() {
			return this instanceof InterfaceEntity;
		}

		@Override
		public boolean isIPLMDictionaryRelationClass() {
			return this instanceof RelationClassEntity;
		}

		@Override
		public boolean isKindOf(Context ctx, String ancestorName) {
			for (Entity e = this; e != null; e = e.parent())
				if (e.name.equals(ancestorName))
					return true;
			return false;
		}

		@Override
		public List<IPLMDictionaryPublicPropertyItf> getProperties(Context ctx) {
			List<IPLMDictionaryPublicPropertyItf> l = new ArrayList<>();
			properties.forEach((k, v) -> l.add(new IPLMDictionaryPublicPropertyItf() {
				@Override
				public String getPropertyName() {
					return k;
				}

				@Override
				public String getPropertyValue() {
					return v;
				}
			}));
			return l;
		}

		@Override
		public String getPropertyValue(Context ctx, String property) {
			return properties.get(property);
		}

		@Override
		public List<IPLMDictionaryPublicAttributeItf> getAttributes(Context ctx, boolean inherited) {
			List<IPLMDictionaryPublicAttributeItf> l = new ArrayList<>();
			for (Entity e = this; e != null; e = inherited ? e.parent() : null)
				l.addAll(0, e.attributes);
			return l;
		}

		@Override
		public List<IPLMDictionaryPublicVolatileItf> getVolatiles(Context ctx, boolean inherited) {
			List<IPLMDictionaryPublicVolatileItf> l = new ArrayList<>();
			for (Entity e = this; e != null; e = inherited ? e.parent() : null)
				l.addAll(0, e.volatiles);
			return l;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	public class ClassEntity extends Entity implements IPLMDictionaryPublicClassItf {
		final List<String> instanceTypes = new ArrayList<>();

		ClassEntity(String name, String parent, String pkg) {
			super(name, parent, pkg);
		}

		/** The instance (relation class) names allowed under this class. */
		public ClassEntity setInstanceTypes(String... names) {
			instanceTypes.clear();
			instanceTypes.addAll(Arrays.asList(names));
			return this;
		}

		@Override
		public List<IPLMDictionaryPublicClassItf> getChildren(Context ctx) {
			List<IPLMDictionaryPublicClassItf> l = new ArrayList<>();
			for (Entity e : entities.values())
				if (e instanceof ClassEntity && e != this && e.isKindOf(ctx, name))
					l.add((ClassEntity) e);
			return l;
		}
	}

	public class InterfaceEntity extends Entity implements IPLMDictionaryPublicInterfaceItf {
		boolean ootbItf, specializationItf, customerItf, deploymentItf, automaticDeploymentItf;
		final List<String> types = new ArrayList<>();
		final List<String> instances = new ArrayList<>();

		InterfaceEntity(String name, String parent, String pkg) {
			super(name, parent, pkg);
		}

		public InterfaceEntity setInterfaceFlags(boolean ootb, boolean specialization, boolean customer, boolean deployment, boolean automaticDeployment) {
			ootbItf = ootb;
			specializationItf = specialization;
			customerItf = customer;
			deploymentItf = deployment;
			automaticDeploymentItf = automaticDeployment;
			return this;
		}

		/** Scope: the classes and relation classes this interface applies to. */
		public InterfaceEntity setScope(List<String> classNames, List<String> relationClassNames) {
			types.clear();
			types.addAll(classNames);
			instances.clear();
			instances.addAll(relationClassNames);
			return this;
		}

		@Override
		public List<IPLMDictionaryPublicEntityItf> getTypes(Context ctx) {
			List<IPLMDictionaryPublicEntityItf> l = new ArrayList<>();
			for (String t : types)
				if (entities.get(t) != null)
					l.add(entities.get(t));
			return l;
		}

		@Override
		public List<IPLMDictionaryPublicRelationClassItf> getInstances(Context ctx) {
			List<IPLMDictionaryPublicRelationClassItf> l = new ArrayList<>();
			for (String t : instances) {
				RelationClassEntity r = find(t, RelationClassEntity.class);
				if (r != null)
					l.add(r);
			}
			return l;
		}

		@Override
		public boolean isOOTBInterface(Context ctx) {
			return ootbItf;
		}

		@Override
		public boolean isSpecializationInterface(Context ctx) {
			return specializationItf;
		}

		@Override
		public boolean isCustomerInterface(Context ctx) {
			return customerItf;
		}

		@Override
		public boolean isDeploymentInterface(Context ctx) {
			return deploymentItf;
		}

		@Override
		public boolean isAutomaticDeploymentInterface(Context ctx) {
			return automaticDeploymentItf;
		}
	}

	public class RelationClassEntity extends Entity implements IPLMDictionaryPublicRelationClassItf {
		RelationClassEntity(String name, String parent, String pkg) {
			super(name, parent, pkg);
		}

		/** The interfaces whose instance scope holds this relation class or one of its ancestors. */
		@Override
		public List<IPLMDictionaryPublicInterfaceItf> getExtendingInterfaces(Context ctx, boolean b1, boolean b2, boolean b3, int depth) {
			List<IPLMDictionaryPublicInterfaceItf> l = new ArrayList<>();
			for (Entity e : entities.values())
				if (e instanceof InterfaceEntity)
					for (String r : ((InterfaceEntity) e).instances)
						if (isKindOf(ctx, r)) {
							l.add((InterfaceEntity) e);
							break;
						}
			return l;
		}
	}

	// ------------------------------------------------------------------------ attributes, volatiles

	public static class Attribute implements IPLMDictionaryPublicAttributeItf {
		final String name;
		final String primitive;
		String defaultValue;
		String dimension;
		String enumName;
		String owner;
		int protection = 1;
		boolean multiValuated;
		final List<String> authorizedValues = new ArrayList<>();
		final Map<String, String> properties = new LinkedHashMap<>();

		/** primitive: String, Boolean, Integer, Double, Date, Binary, Enumeration, or a type name. */
		public Attribute(String name, String primitive) {
			this.name = name;
			this.primitive = primitive;
		}

		public Attribute setDefault(String defaultValue) {
			this.defaultValue = defaultValue;
			return this;
		}

		public Attribute setDimension(String dimension) {
			this.dimension = dimension;
			return this;
		}

		public Attribute setEnum(String enumName, String... authorizedValues) {
			this.enumName = enumName;
			this.authorizedValues.clear();
			this.authorizedValues.addAll(Arrays.asList(authorizedValues));
			return this;
		}

		public Attribute setMultiValuated(boolean multiValuated) {
			this.multiValuated = multiValuated;
			return this;
		}

		public Attribute setProtection(int protection) {
			this.protection = protection;
			return this;
		}

		public Attribute setProperty(String property, String value) {
			properties.put(property, value);
			return this;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getPrimitive(Context ctx) {
			return primitive;
		}

		@Override
		public boolean hasDefault(Context ctx) {
			return defaultValue != null;
		}

		@Override
		public String getPropertyValue(Context ctx, String property) {
			return properties.get(property);
		}

		@Override
		public String getDefaultValue(Context ctx) {
			return defaultValue == null ? "" : defaultValue;
		}

		@Override
		public String getDimension(Context ctx) {
			return dimension;
		}

		@Override
		public int getProtection2(Context ctx, IPLMDictionaryPublicEntityItf ownerEntity) {
			return protection;
		}

		@Override
		public boolean isMultiValuated(Context ctx) {
			return multiValuated;
		}

		@Override
		public List<String> getAuthorizedValues(Context ctx) {
			return new ArrayList<>(authorizedValues);
		}

		@Override
		public String getEnumName(Context ctx) {
			return enumName;
		}

		@Override
		public String getOwner(Context ctx) {
			return owner;
		}
	}

	public static class Volatile implements IPLMDictionaryPublicVolatileItf {
		final String name;
		final String typeName;
		String dimension;
		final Map<String, String> properties = new LinkedHashMap<>();

		public Volatile(String name, String typeName) {
			this.name = name;
			this.typeName = typeName;
		}

		public Volatile setDimension(String dimension) {
			this.dimension = dimension;
			return this;
		}

		/** e.g. ServerAccessor: class name of the value accessor. */
		public Volatile setProperty(String property, String value) {
			properties.put(property, value);
			return this;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getTypeName(Context ctx) {
			return typeName;
		}

		@Override
		public String getDimension(Context ctx) {
			return dimension;
		}

		@Override
		public String getPropertyValue(Context ctx, String property) {
			return properties.get(property);
		}
	}
}
