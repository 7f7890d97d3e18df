/*
 * Validates requests to create PLM objects and builds them through a supplied IPLMKweFactory. It
 * covers references, representations, instances, ports, connections, business, composed and
 * relation objects, and extensions, and wraps each raw creation in dictionary checks and
 * business-rule calls. The public create methods first check the factory, the primary type's
 * category and abstractness, the optional extension and any required owning objects, then hand
 * over to shared private helpers. The reference-style path works out a policy, creates the entity,
 * sets policy, discipline and deployment extensions, adds the requested extensions and then runs
 * the initialization rule unless the lowest flag bit is set. The instance path also checks owner
 * types and runs an aggregation validation rule and an instance-type selection rule before it
 * creates anything. Every failure is a PLMKweException whose text generateMsg builds from a
 * message key.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicEntityItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicInterfaceItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicRelationClassItf;
import com.lanvebex.knowledge_itfs.IKweBRServices;
import com.lanvebex.knowledge_itfs.IKweDictionary;
import com.lanvebex.knowledge_itfs.IKweDynamicAttributes;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweList;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweTypeExtension;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.IKweValueFactory;
import com.lanvebex.knowledge_itfs.IPLMKweFactory;
import com.lanvebex.knowledge_itfs.IPLMKweFactoryWithBLs;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.knowledge_itfs.KweValueException;
import com.lanvebex.knowledge_itfs.PLMKweException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PLMKweFactoryWithBLs implements IPLMKweFactoryWithBLs
{
	/**
	 * The Logger.
	 */
	private static Logger log = LoggerFactory.getLogger("CKE_NEWTYPING_TRACES");

	/*************************************************************
	 * Messages IDs
	 ************************************************************/
	public static final String	MSG_NOT_IMPLEMENTED					= "MSG_NOT_IMPLEMENTED"; // NOSONAR
	/**
	 * Message keys passed to generateExc. generateMsg resolves each one reflectively together with
	 * the name ENOKweFactoryMessages, and falls back to the key followed by its arguments.
	 */
	public static final String	MSG_NULL_FACTORY					= "MSG_NULL_FACTORY"; // NOSONAR
	public static final String	MSG_NULL_TYPE						= "MSG_NULL_TYPE"; // NOSONAR
	public static final String	MSG_NULL_REF						= "MSG_NULL_REF"; // NOSONAR
	public static final String	MSG_NULL_CLONE_INST					= "MSG_NULL_CLONE_INST"; // NOSONAR
	public static final String	MSG_NULL_SOURCE_INST				= "MSG_NULL_SOURCE_INST"; // NOSONAR
	public static final String	MSG_NULL_POLICY_1					= "MSG_NULL_POLICY_1"; // NOSONAR
	public static final String	MSG_NULL_POLICY_2					= "MSG_NULL_POLICY_2"; // NOSONAR
	public static final String	MSG_UNKNOWN_TYPE					= "MSG_UNKNOWN_TYPE"; // NOSONAR
	public static final String	MSG_INVALID_TYPE_CATEGORY			= "MSG_INVALID_TYPE_CATEGORY"; // NOSONAR
	public static final String	MSG_INVALID_EXTENSION_CATEGORY		= "MSG_INVALID_EXTENSION_CATEGORY"; // NOSONAR
	public static final String	MSG_INVALID_CLONE_INST_TYPE			= "MSG_INVALID_CLONE_INST_TYPE"; // NOSONAR
	public static final String	MSG_INVALID_SOURCE_INST_TYPE		= "MSG_INVALID_SOURCE_INST_TYPE"; // NOSONAR
	public static final String	MSG_NO_INSTANCE_TYPE				= "MSG_NO_INSTANCE_TYPE"; // NOSONAR
	public static final String	MSG_INIT_1_InternalError			= "MSG_INIT_1_InternalError"; // NOSONAR
	public static final String	MSG_INIT_2_ExecutionError			= "MSG_INIT_2_ExecutionError"; // NOSONAR
	public static final String	MSG_AGGREG_1_InternalError			= "MSG_AGGREG_1_InternalError"; // NOSONAR
	public static final String	MSG_AGGREG_2_ValidationRefused		= "MSG_AGGREG_2_ValidationRefused"; // NOSONAR
	public static final String	MSG_AGGREG_3_RuntimeError			= "MSG_AGGREG_3_RuntimeError"; // NOSONAR
	public static final String	MSG_AGGREG_4_IntegrityError			= "MSG_AGGREG_4_IntegrityError"; // NOSONAR
	public static final String	MSG_INSTANCETYPE_INVALID			= "MSG_INSTANCETYPE_INVALID"; // NOSONAR
	public static final String	MSG_INSTANCECLONING_INVALID			= "MSG_INSTANCECLONING_INVALID"; // NOSONAR
	public static final String	MSG_BL_MESSAGE						= "MSG_BL_MESSAGE"; // NOSONAR
	public static final String	MSG_BL_ERROR						= "MSG_BL_ERROR"; // NOSONAR

	/*************************************************************
	 * Enums
	 ************************************************************/
	public enum TypeType
	{
		/**
		 * Categories a primary type is checked against. checkPrimaryType passes the constant
		 * itself as a message argument, so its string form, such as "representation reference" for
		 * RepReference, is what appears in MSG_INVALID_TYPE_CATEGORY. Unknown skips the category
		 * test entirely.
		 */
		Reference("reference"), RepReference("representation reference"), Composed("composed object"), Instance(
				"instance"), RepInstance("representation instance"), Connection("connection"), Port(
						"port"), Class("class"), RelationClass("relation"), Interface("extension"), Unknown("unknown");

		/**
		 * Constructs a {@code TypeType} from a string description used in messages.
		 * 
		 * @param tpe
		 *            the string identifier.
		 */
		private TypeType(String tpe)
		{
			this._name = tpe;
		}

		/** String identifier */
		private final String _name;

		public String toString()
		{
			return this._name;
		}
	};

	/**
	 * Selects the dictionary property that _TypeCanBeAggregatedOrInstantiated reads: OwnerTypes
	 * for Aggregation and InstantiationOwnerTypes for Instanciation.
	 */
	public enum InstanciationOrAggregation
	{
		Instanciation, Aggregation
	}

	public enum ExtensionType
	{
		/**
		 * Selects the interface predicate that checkSecondaryType requires. Specialization also
		 * accepts OOTB interfaces.
		 */
		Specialization("specialization"), Customer("customer"), Deployment("deployment");

		/**
		 * Constructs a {@code ExtensionType} from a string description used in messages.
		 * 
		 * @param tpe
		 *            the string identifier.
		 */
		private ExtensionType(String tpe)
		{
			this._name = tpe;
		}

		/** String identifier */
		private final String _name;

		public String toString()
		{
			return this._name;
		}
	};

	/*************************************************************
	 * Business variables
	 ************************************************************/
	public static final String	BR_ARG_Reference			= "Reference";	// IKweInstance
	/**
	 * Keys under which values are copied from the functional attribute map into the initialization
	 * rule context. The trailing comments give each value's expected kind, and CopyFrom is
	 * rejected unless its type is a kind of Feature.
	 */
	public static final String	BR_ARG_AggregatingReference	= "AggregatingReference";	// IKweInstance
	public static final String	BR_ARG_CopyFrom				= "CopyFrom";	// IKweValueFeature
	public static final String	BR_ARG_IdCloningString		= "IdCloningString";	// String
	public static final String	BR_ARG_CoupledRef			= "CoupledRef";	// IKweInstance

	/**
	 * Accepted OperationId strings, matched exactly and case-sensitively. When the caller gives
	 * none, index 1, Implicit, is used.
	 */
	private static final String[]	validOperationIds		= new String[]
																{ "New", "Implicit", "Cloning", "ImportAsNew",
																		"Default", "NewFrom", "ImportAsRef" };
	/**
	 * Accepted OperationDetail strings. When the caller gives none, index 0, None, is used.
	 */
	private static final String[]	validOperationDetails	= new String[]
																{ "None", "Create", "CopyPaste", "ConfiguredSplit",
																		"ReplaceReference", "CloneDistantData",
																		"WorkspaceSynchronization", "WorkspaceDelivery",
																		"NewEvolution", "AssemblySymmetry",
																		"ProductFiltering",
																		"ProductFilteringAndMerging",
																		"ProductSimplificationAndMerging" };

	/*************************************************************
	 * Class attributes
	 ************************************************************/

	/** Flags */
	private final int				_flags;

	/** Token */
	private final KweInterfacesServices.Token	_tok;

	/*************************************************************
	 * Construction
	 ************************************************************/
	private PLMKweFactoryWithBLs(KweInterfacesServices.Token tok, Integer flags)
	{
		this._tok = tok;
		// A null flags value means 0, so initialization rules run. Only the lowest bit is tested,
		// and setting it skips the _initializeProxyWithBusinessLogic calls made from the create
		// paths, but not the public initializeProxyWithBusinessLogic.
		this._flags = (null != flags) ? flags.intValue() : 0;
	}

	/**
	 * A null token is refused with a RuntimeException. The token is kept for factory.setPolicy and
	 * factory.setDiscipline, which both take it as their first argument.
	 */
	public static IPLMKweFactoryWithBLs getFactory(KweInterfacesServices.Token tok, Integer flags)
	{
		if (null == tok)
		{
			throw new RuntimeException("Unauthorized use");
		}
		return new PLMKweFactoryWithBLs(tok, flags);
	}

	/*************************************************************
	 * IPLMKweFactoryWithBLs implementation
	 ************************************************************/
	@Override
	public IKweInstance createReference(Context ctx, IPLMKweFactory factory, Map<String, IKweValue> functionalAttributes,
			String type, String exten, List<String> extra, String policy) throws PLMKweException
	{
		// Checks run in this order: the factory, then the type as a non-abstract kind of
		// PLMCoreReference, then the optional extension as a non-abstract OOTB or specialization
		// interface. A missing factory fails before any dictionary lookup is made.
		checkNonNullFactory(ctx, factory);
		checkPrimaryType(ctx, type, TypeType.Reference);
		checkSecondaryType(ctx, exten, ExtensionType.Specialization);

		// No owning object and no relation are passed. A null policy is then computed from the
		// extension first and from the type second.
		return _genericCreateReferenceOrBusinessObjectFromType(ctx, factory, functionalAttributes, type, exten, extra,
				null, policy, null, TypeType.Reference);
	}

	@Override
	public IKweInstance createRepresentation(Context ctx, IPLMKweFactory factory,
			Map<String, IKweValue> functionalAttributes, String type, String exten, List<String> extra, String policy)
			throws PLMKweException
	{
		// Same checks as createReference, except that the type must be a kind of
		// PLMCoreRepReference.
		checkNonNullFactory(ctx, factory);
		checkPrimaryType(ctx, type, TypeType.RepReference);
		checkSecondaryType(ctx, exten, ExtensionType.Specialization);

		return _genericCreateReferenceOrBusinessObjectFromType(ctx, factory, functionalAttributes, type, exten, extra,
				null, policy, null, TypeType.RepReference);
	}

	@Override
	public IKweInstance createInstance(Context ctx, IPLMKweFactory factory,
			Map<String, IKweValue> functionalAttributes, String type, String exten, IKweInstance aggregatingReference,
			IKweInstance reference, List<String> extra) throws PLMKweException
	{
		// The instance type may be null here. The concrete type then comes from the
		// INFRAInstanceTypeSelection rule or from the dictionary's instance-type list for the
		// reference's primary type.
		checkNonNullFactory(ctx, factory);
		checkNonNullReference(ctx, aggregatingReference);
		checkNonNullReference(ctx, reference);
		if (null != type)
		{
			checkPrimaryType(ctx, type, TypeType.Instance);
		}
		checkSecondaryType(ctx, exten, ExtensionType.Specialization);

		IKweInstance ret = _genericCreateInstanceFromType(ctx, factory, functionalAttributes, aggregatingReference,
				reference, type, exten, TypeType.Instance);
		// Extra extensions are added only after the helper has already run the initialization
		// rule, so that rule does not see them. On the reference path, extras are added before
		// initialization.
		_addExtraExtensions(ctx, factory, ret, extra);
		return ret;
	}

	@Override
	public IKweInstance createRepInstance(Context ctx, IPLMKweFactory factory,
			Map<String, IKweValue> functionalAttributes, String type, String exten, IKweInstance aggregatingReference,
			IKweInstance reference, List<String> extra) throws PLMKweException
	{
		// Same as createInstance, but the type must be a kind of PLMCoreRepInstance, and the
		// helper skips the instance-type selection rule because that rule runs only for
		// TypeType.Instance.
		checkNonNullFactory(ctx, factory);
		checkNonNullReference(ctx, aggregatingReference);
		checkNonNullReference(ctx, reference);
		if (null != type)
		{
			checkPrimaryType(ctx, type, TypeType.RepInstance);
		}
		checkSecondaryType(ctx, exten, ExtensionType.Specialization);

		IKweInstance ret = _genericCreateInstanceFromType(ctx, factory, functionalAttributes, aggregatingReference,
				reference, type, exten, TypeType.RepInstance);
		_addExtraExtensions(ctx, factory, ret, extra);
		return ret;
	}

	@Override
	public IKweInstance createPort(Context ctx, IPLMKweFactory factory, Map<String, IKweValue> functionalAttributes,
			String type, String exten, List<String> extra, String policy, IKweInstance reference)
			throws PLMKweException
	{
		// Here the reference is the owning object. _genericCreateEntityFromType later checks it
		// against the port type's OwnerTypes.
		checkNonNullFactory(ctx, factory);
		checkPrimaryType(ctx, type, TypeType.Port);
		checkSecondaryType(ctx, exten, ExtensionType.Specialization);
		checkNonNullReference(ctx, reference);

		return _genericCreateReferenceOrBusinessObjectFromType(ctx, factory, functionalAttributes, type, exten, extra,
				reference, policy, null, TypeType.Port);
	}

	@Override
	public IKweInstance createConnection(Context ctx, IPLMKweFactory factory,
			Map<String, IKweValue> functionalAttributes, String type, String exten, List<String> extra, String policy,
			IKweInstance reference) throws PLMKweException
	{
		// As for ports, the reference is the owner and must support one of the connection type's
		// OwnerTypes, if any are declared.
		checkNonNullFactory(ctx, factory);
		checkPrimaryType(ctx, type, TypeType.Connection);
		checkSecondaryType(ctx, exten, ExtensionType.Specialization);
		checkNonNullReference(ctx, reference);

		return _genericCreateReferenceOrBusinessObjectFromType(ctx, factory, functionalAttributes, type, exten, extra,
				reference, policy, null, TypeType.Connection);
	}

	@Override
	public IKweInstance createBusinessObject(Context ctx, IPLMKweFactory factory,
			Map<String, IKweValue> functionalAttributes, String type, List<String> exten, String policy)
			throws PLMKweException
	{
		// No single extension is validated here. All listed names go through the extras path,
		// which creates them without a category check.
		checkNonNullFactory(ctx, factory);
		checkPrimaryType(ctx, type, TypeType.Class);

		// exten is passed in the extras slot and the single-extension slot gets null.
		return _genericCreateReferenceOrBusinessObjectFromType(ctx, factory, functionalAttributes, type, null, exten,
				null, policy, null, TypeType.Class);
	}

	@Override
	public IKweInstance createRelationObject(Context ctx, IPLMKweFactory factory,
			Map<String, IKweValue> functionalAttributes, String type, IKweInstance sourceReference,
			IKweInstance targetReference, List<String> exten) throws PLMKweException
	{
		// Relation objects skip policy, discipline, deployment extensions and initialization
		// rules. Only the factory call and the extra extensions run.
		checkNonNullFactory(ctx, factory);
		checkPrimaryType(ctx, type, TypeType.RelationClass);
		checkNonNullReference(ctx, sourceReference);
		checkNonNullReference(ctx, targetReference);

		// TODO: check target type integrity wrt relation

		IKweInstance ret = factory.createRelationObject(ctx, type, sourceReference, targetReference);
		// Extensions are created in list order, and each may set the discipline on the new
		// relation object.
		_addExtraExtensions(ctx, factory, ret, exten);
		return ret;
	}

	@Override
	public IKweInstance createExtension(Context ctx, IPLMKweFactory factory,
			Map<String, IKweValue> functionalAttributes, IKweInstance reference, String exten) throws PLMKweException
	{
		// exten is checked as a TypeType.Interface primary type, which means only that it is known
		// and non-abstract. Any interface category is therefore accepted here, unlike
		// checkSecondaryType.
		checkNonNullFactory(ctx, factory);
		checkPrimaryType(ctx, exten, TypeType.Interface);
		checkNonNullReference(ctx, reference);

		// TODO: check target type integrity wrt extension

		return _genericCreateExtensionFromType(ctx, factory, reference, exten);
	}

	@Override
	public IKweInstance createInstanceFrom(Context ctx, IKweInstance proxy,
			Map<String, IKweValue> functionalAttributes, IKweInstance aggregatingReference, IKweInstance reference,
			IKweInstance instance) throws PLMKweException
	{
		// The proxy already exists. This method validates the proxy and the source instance as
		// kinds of PLMCoreInstance or PLMCoreRepInstance, repeats the owner and aggregation
		// checks, matches the source type against the allowed instance types, and then only runs
		// initialization with CopyFrom set.
		if (null == proxy)
		{
			throw generateExc(ctx, MSG_NULL_CLONE_INST);
		}
		IKweType t = proxy.getType();
		if (null == t)
		{
			throw generateExc(ctx, MSG_NULL_TYPE);
		}
		if (!t.isaKindOf("PLMCoreInstance") && !t.isaKindOf("PLMCoreRepInstance"))
		{
			throw generateExc(ctx, MSG_INVALID_CLONE_INST_TYPE, t.getName());
		}
		if (null == instance)
		{
			throw generateExc(ctx, MSG_NULL_SOURCE_INST);
		}
		IKweType s = instance.getType();
		if (null == s)
		{
			throw generateExc(ctx, MSG_NULL_TYPE);
		}
		if (!s.isaKindOf("PLMCoreInstance") && !s.isaKindOf("PLMCoreRepInstance"))
		{
			throw generateExc(ctx, MSG_INVALID_SOURCE_INST_TYPE, s.getName());
		}
		
		checkNonNullReference(ctx, aggregatingReference);
		checkNonNullReference(ctx, reference);

		// u, p, c and o receive the security-context components x1 to x4 in that order. The
		// business-rule contexts built from them take them in u, p, o, c order.
		KweUtils.Tuple.Quadruple<String, String, String, String> sctx = KweDictionary.getSecurityContext(ctx).get();
		String u = sctx.x1;
		String r = ctx.getRole().substring("ctx::".length());
		String p = sctx.x2;
		String c = sctx.x3;
		String o = sctx.x4;

		IKweDictionary dict = KweInterfacesServices.getKweDictionary();
		IPLMDictionaryPublicFactory dictFact = new IPLMDictionaryPublicFactory();
		IPLMDictionaryPublicItf ipdict = dictFact.getDictionary();
		IKweBRServices services = _getBRServices(ctx);
		IKweValueFactory kwef = KweInterfacesServices.getKweValueFactory();

		// Check instantiation of that type under that reference
		IPLMDictionaryPublicClassItf cl = _CanBeInstantiatedUnder(ctx, aggregatingReference, reference);

		// Call the "aggregation" validation business operation
		_CallAggregationInstanceBL(ctx, services, aggregatingReference, reference, u, p, c, o);

		IKweType origin = instance.getType();
		// check the possible instance types
		Optional<IKweType> ck = null;
		// Each candidate instance type name for the reference's class is mapped to a KWE type, and
		// names unknown to the KWE dictionary are dropped. The first candidate of which the source
		// instance's type is a kind is kept.
		try {
			List<String> kt = ipdict.retrieveTypeInstanceNames(ctx, cl.getName());
			if (kt != null && !kt.isEmpty())
			{
				log.debug("RetrieveTypeInstances = possible modeler type(s) {}",kt);
				
				ck = kt.stream().map(a -> {
					IKweType _t = dict.findType(ctx, a);
					if(_t == null) {
						log.debug("RetrieveTypeInstances = non public modeler type {}", a);
					}
					return _t;
				}).filter(_o -> {
					if (_o == null)
						return false;
					if (origin.isaKindOf(_o)) {
						return true;
					}
					log.debug("RetrieveTypeInstances = rejected modeler type {}", _o.getName());
					return false;
				}).findFirst();
			}
		} catch (Exception e) {
			e.printStackTrace();
			ck = Optional.empty();
		}
		
		// ck stays null when the dictionary gave no candidate list. The type check is then
		// skipped. It fails when the lookup threw, or when candidates existed and none is an
		// ancestor of the source instance type.
		if (ck != null && !ck.isPresent())
		{
			throw generateExc(ctx, MSG_INSTANCECLONING_INVALID, origin.getName(), cl != null ? cl.getName() : null);
		}

		// The caller's attributes are copied so that the added entries overwrite same-named caller
		// entries without touching the caller's map.
		Map<String, IKweValue> m = new HashMap<>();
		if (functionalAttributes != null)
		{
			m.putAll(functionalAttributes);
		}

		m.put(BR_ARG_Reference, kwef.createValueFromInstance(ctx, reference));
		m.put(BR_ARG_AggregatingReference, kwef.createValueFromInstance(ctx, aggregatingReference));
		// _initializeProxyWithBusinessLogic rejects this value with MSG_INIT_1_InternalError
		// unless its type is a kind of Feature.
		m.put(BR_ARG_CopyFrom, kwef.createValueFromInstance(ctx, instance));

		// Launch initialization business operations wrt discipline
		if (0 == (_flags & 1))
		{
			// The services already used for the aggregation check are reused for initialization.
			_initializeProxyWithBusinessLogic(ctx, services, m, proxy);
		}

		return proxy;
	}

	@Override
	public IKweInstance createComposedBusinessObject(Context ctx, IPLMKweFactory factory,
			Map<String, IKweValue> functionalAttributes, String type, List<String> exten, String policy, String rel, IKweInstance r)
			throws PLMKweException
	{
		checkNonNullFactory(ctx, factory);
		// rel is only checked to name a known type while private types are visible. r is the
		// owning object given to the factory. Because rel is non-null, _computePolicy is asked to
		// strip the suffix.
		checkPrimaryType(ctx, type, TypeType.Composed);
		checkCompositionType(ctx, rel);
		checkNonNullReference(ctx, r);

		return _genericCreateReferenceOrBusinessObjectFromType(ctx, factory, functionalAttributes, type, null, exten, r,
				policy, rel, TypeType.Composed);
	}

	/*************************************************************
	 * Intern check functions
	 ************************************************************/
	private void checkPrimaryType(Context ctx, String type, TypeType t) throws PLMKweException
	{
		// A null type, or one unknown to the KWE dictionary, fails first. For any category but
		// Unknown, the public dictionary entity for that category must also exist, the KWE type
		// must be a kind of the category's base type where one applies, and the entity must not be
		// abstract.
		if (null == type)
		{
			throw generateExc(ctx, MSG_NULL_TYPE);
		}

		IKweDictionary dict = KweInterfacesServices.getKweDictionary();
		IKweType tk = dict.findType(ctx, type);
		if (null == tk)
		{
			throw generateExc(ctx, MSG_UNKNOWN_TYPE, type);
		}

		if (TypeType.Unknown != t)
		{
			boolean r = false;
			try
			{
				IPLMDictionaryPublicEntityItf a = null;
				switch (t)
				{
					case Reference:
						a = _getClassType(ctx, type);
						// Reference, RepReference, Connection and Port resolve through getClass,
						// while Instance, RepInstance and RelationClass resolve through
						// getRelationClass.
						r = (null != a) && tk.isaKindOf("PLMCoreReference");
						break;
					case RepReference:
						a = _getClassType(ctx, type);
						r = (null != a) && tk.isaKindOf("PLMCoreRepReference");
						break;
					case Instance:
						IPLMDictionaryPublicRelationClassItf ai = _getInstanceType(ctx, type);
						a = ai;
						r = (null != a) && tk.isaKindOf("PLMCoreInstance");
						break;
					case RepInstance:
						IPLMDictionaryPublicRelationClassItf bi = _getInstanceType(ctx, type);
						a = bi;
						r = (null != a) && tk.isaKindOf("PLMCoreRepInstance");
						break;
					case Connection:
						a = _getClassType(ctx, type);
						r = (null != a) && tk.isaKindOf("PLMConnection");
						break;
					case Port:
						a = _getClassType(ctx, type);
						r = (null != a) && tk.isaKindOf("PLMPort");
						break;
					case Class:
					case Composed:
						a = this._getClassType(ctx, type);
						// Class and Composed only need an existing class entity; there is no
						// base-kind test.
						r = (null != a);
						break;
					case RelationClass:
						IPLMDictionaryPublicRelationClassItf ri = _getInstanceType(ctx, type);
						a = ri;
						r = (null != a) && tk.isaKindOf("RelationType");
						break;
					case Interface:
						a = this._getExtensionType(ctx, type);
						r = null != a;
						break;
					default:
						r = false;
				}

				if (r)
				{
					// a is non-null whenever r is true, so isAbstract is only called on a resolved
					// entity.
					r = !a.isAbstract(ctx);
				}
			}
			catch (MatrixException e)
			{
				// A dictionary error counts as a wrong category and is reported as
				// MSG_INVALID_TYPE_CATEGORY.
				e.printStackTrace();
				r = false;
			}

			if (!r)
			{
				throw generateExc(ctx, MSG_INVALID_TYPE_CATEGORY, type, t);
			}
		}
	}

	private void checkSecondaryType(Context ctx, String type, ExtensionType tpe) throws PLMKweException
	{
		// A null extension means none and is accepted. Otherwise the name must be a known KWE type
		// and a non-abstract public interface whose category matches tpe.
		if (null == type)
		{
			return;
		}

		IKweDictionary dict = KweInterfacesServices.getKweDictionary();
		IKweType t = dict.findType(ctx, type);
		if (null == t)
		{
			throw generateExc(ctx, MSG_UNKNOWN_TYPE, type);
		}

		boolean b = false;
		try
		{
			IPLMDictionaryPublicInterfaceItf ip;
			b = (null != (ip = this._getExtensionType(ctx, type)));
			if (b)
			{
				b = !ip.isAbstract(ctx);
			}
			if (b)
			{
				switch (tpe)
				{
					case Specialization:
						b = ip.isOOTBInterface(ctx) || ip.isSpecializationInterface(ctx);
						break;
					case Customer:
						b = ip.isCustomerInterface(ctx);
						break;
					case Deployment:
						b = ip.isDeploymentInterface(ctx);
						break;
					default:
						b = false;
				}
			}
		}
		catch (MatrixException e)
		{
			e.printStackTrace();
			// A dictionary error is reported as MSG_INVALID_EXTENSION_CATEGORY, the same as a
			// category mismatch.
			b = false;
		}

		if (!b)
		{
			throw generateExc(ctx, MSG_INVALID_EXTENSION_CATEGORY, type);
		}
	}

	private void checkCompositionType(Context ctx, String type) throws PLMKweException
	{
		// Only existence is checked, and the lookup is made while private types are visible.
		if (null == type)
		{
			throw generateExc(ctx, MSG_NULL_TYPE);
		}

		// The exception is built inside the lambda but held in the reference and thrown only after
		// runWithPrivateTypes returns, so the lambda itself never throws.
		AtomicReference<PLMKweException> r = new AtomicReference<>();

		// Composition types are looked up with private types visible
		KweDictionary.runWithPrivateTypes(ctx, () -> {
			IKweDictionary dict = KweInterfacesServices.getKweDictionary();
			IKweType t = dict.findType(ctx, type);
			if (null == t)
			{
				r.set(generateExc(ctx, MSG_UNKNOWN_TYPE, type));
			}
		});
		if (null != r.get())
		{
			throw r.get();
		}
	}

	private void checkNonNullReference(Context ctx, IKweInstance ref) throws PLMKweException
	{
		if (null == ref)
		{
			throw generateExc(ctx, MSG_NULL_REF);
		}
	}

	private void checkNonNullFactory(Context ctx, IPLMKweFactory factory) throws PLMKweException
	{
		if (null == factory)
		{
			throw generateExc(ctx, MSG_NULL_FACTORY);
		}
	}

	private void checkNonNullPolicy(Context ctx, String policy, String type, String exten) throws PLMKweException
	{
		// Which message is used depends on whether an extension was involved: MSG_NULL_POLICY_1
		// names only the type, and MSG_NULL_POLICY_2 names the type and the extension.
		if (null == policy)
		{
			if (null == exten)
			{
				throw generateExc(ctx, MSG_NULL_POLICY_1, type);
			}
			throw generateExc(ctx, MSG_NULL_POLICY_2, type, exten);
		}
	}

	/*************************************************************
	 * Messages generation
	 ************************************************************/
	public String generateMsg(Context ctx, String key, Object... args)
	{
		// MessageUtil.getMessage is called by reflection with the key, the arguments, the context
		// locale and ENOKweFactoryMessages. Any failure, including an absent class, yields the key
		// plus the argument array, for example "MSG_UNKNOWN_TYPE [Foo]".
		String sb = "ENOKweFactoryMessages";
		String code = key;
		String msg = "";
		try
		{
			// MessageUtil is loaded by reflection, it may be missing from the classpath
			msg = (String) KweDictionary.class.getClassLoader()
					.loadClass("com.matrixone.apps.domain.util.MessageUtil")
					.getMethod("getMessage", Context.class, String.class, String.class, Object[].class, String.class, Locale.class, String.class)
					.invoke(null, ctx, null, code, args, null, ctx.getLocale(), sb);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// class not found print error message
			msg = key + " " + Arrays.toString(args);
		}
		return msg;
	}

	private PLMKweException generateExc(Context ctx, String key, Object... args)
	{
		// The exception is logged at error level and returned, not thrown, so callers write "throw
		// generateExc(...)".
		String msg = generateMsg(ctx, key, args);
		log.error("Exception : {}", msg);
		return new PLMKweException(msg);
	}

	/*************************************************************
	 * Intern functions
	 ************************************************************/
	private IPLMDictionaryPublicClassItf _getClassType(Context ctx, String type)
	{
		// A new public dictionary handle is obtained on each call. A MatrixException is printed
		// and gives null, so callers see the same null as for a missing class.
		IPLMDictionaryPublicItf ipdict = new IPLMDictionaryPublicFactory().getDictionary();
		IPLMDictionaryPublicClassItf a = null;
		try
		{
			a = ipdict.getClass(ctx, type);
		}
		catch (MatrixException e)
		{
			e.printStackTrace();
		}
		return a;
	}

	private IPLMDictionaryPublicRelationClassItf _getInstanceType(Context ctx, String type)
	{
		// Same pattern as _getClassType, but for relation classes, which is how instance and
		// relation types are resolved.
		IPLMDictionaryPublicItf ipdict = new IPLMDictionaryPublicFactory().getDictionary();
		IPLMDictionaryPublicRelationClassItf b = null;
		try
		{
			b = ipdict.getRelationClass(ctx, type);
		}
		catch (MatrixException e)
		{
			e.printStackTrace();
		}
		return b;
	}

	private IPLMDictionaryPublicInterfaceItf _getExtensionType(Context ctx, String type)
	{
		// Same pattern again, for interfaces; extension names resolve through here.
		IPLMDictionaryPublicItf ipdict = new IPLMDictionaryPublicFactory().getDictionary();
		IPLMDictionaryPublicInterfaceItf ai = null;
		try
		{
			ai = ipdict.getInterface(ctx, type);
		}
		catch (MatrixException e)
		{
			e.printStackTrace();
		}
		return ai;
	}

	private void _propagateFactAttributeToBRContext(Context ctx, IKweInstance reference, IKweInstance brCtx)
	{
		// Copies the reference's V_discipline into a dynamic Discipline string attribute when it
		// is non-empty, clears CustoType, and declares a Policy string attribute that is set to
		// the reference's policy value when one exists. brCtx is cast to IKweDynamicAttributes
		// without a check.
		IKweDictionary dict = KweInterfacesServices.getKweDictionary();
		IKweValueFactory kwef = KweInterfacesServices.getKweValueFactory();
		// Pass discipline to the BR context
		IKweValue attv;
		String disc = "";
		attv = reference.getValue(ctx, "V_discipline");
		if (null != attv && !attv.isNull())
		{
			try
			{
				disc = attv.stringValue();
			}
			catch (KweValueException e)
			{
				e.printStackTrace();
			}
		}
		// disc stays empty when the value is missing, null or unreadable, and no Discipline
		// attribute is added then.
		if (null != disc && !disc.equals(""))
		{
			IKweDynamicAttributes dyn = (IKweDynamicAttributes) brCtx;
			dyn.addAttribute("Discipline", dict.findType(ctx, "String"));
			brCtx.setValue(ctx, "Discipline", kwef.createString(ctx, disc));
			log.debug("Report discipline on context : {}", disc);
		}
		// Pass Policy to the BR context
		brCtx.setValue(ctx, "CustoType", null);
		// Create a new value for the attribute policy
		IKweDynamicAttributes dyn2 = (IKweDynamicAttributes) brCtx;
		// Policy is declared before the value is read, so the attribute exists for rules whether
		// or not it is set below.
		dyn2.addAttribute("Policy", KweInterfacesServices.getKweDictionary().findType(ctx, "String"));
		attv = reference.getValue(ctx, "policy");
		if (null != attv)
		{
			// Set value of policy attribute in Policy attribute : available in BR
			brCtx.setValue(ctx, "Policy", attv);
			log.debug("policy -> Policy : {}", attv);
		}
		else
		{
			log.debug("policy -> Policy : policy object not found (?)");
		}
	}
	
	/*************************************************************
	 * Public visibility methods
	 ************************************************************/
	@Override
	public void initializeProxyWithBusinessLogic(Context ctx, Map<String, IKweValue> functionalAttributes, IKweInstance proxy) throws PLMKweException
	{
	    // Runs the initialization rule regardless of the flags, with the BR services cached for
	    // this context.
	    _initializeProxyWithBusinessLogic(ctx, null, functionalAttributes, proxy);
	}

	private void _propagateCopyFrom(Context ctx, IKweInstance brCtx, IKweValue source)
	{
		brCtx.setValue(ctx, BR_ARG_CopyFrom, source);
	}

	private void _propagateIdCloningString(Context ctx, IKweInstance brCtx, IKweValue idcString)
	{
		brCtx.setValue(ctx, BR_ARG_IdCloningString, idcString);
	}
	
    private void _initializeProxyWithBusinessLogic(Context ctx, IKweBRServices services, Map<String, IKweValue> functionalAttributes, IKweInstance proxy) throws PLMKweException
	{
		// Builds an "init" PLMIdentificationInitialization context and copies selected functional
		// attributes into it. It then validates and sets OperationId and OperationDetail and
		// propagates discipline and policy from the proxy. Finally it runs the rule on the proxy's
		// main type and on every other supported type that has an opening.
		KweLogger.startBloc(ctx, "Initialization");
		try
		{
			KweUtils.Tuple.Quadruple<String, String, String, String> sctx = KweDictionary.getSecurityContext(ctx).get();
			String u = sctx.x1;
			String r = ctx.getRole().substring("ctx::".length());
			String p = sctx.x2;
			String c = sctx.x3;
			String o = sctx.x4;
			// When the caller supplies services, as the instance paths do, the same services run
			// the aggregation check and initialization.
			IKweBRServices brserv = (null != services) ? services : _getBRServices(ctx);
			IKweValueFactory kwef = KweInterfacesServices.getKweValueFactory();

			// Create the BR context
			IKweInstance bctx = brserv.generateContext(ctx, "init", "PLMIdentificationInitialization", u, p, o, c);
			// Pass all functional attributes to the BR context
			if (null != functionalAttributes)
			{
				// Only Reference, AggregatingReference, CopyFrom, IdCloningString and CoupledRef
				// are copied here. OperationId and OperationDetail are handled below, and other
				// keys do not reach the context.
				if (functionalAttributes.containsKey(BR_ARG_Reference))
				{
					bctx.setValue(ctx, BR_ARG_Reference, functionalAttributes.get(BR_ARG_Reference));
				}
				if (functionalAttributes.containsKey(BR_ARG_AggregatingReference))
				{
					bctx.setValue(ctx, BR_ARG_AggregatingReference, functionalAttributes.get(BR_ARG_AggregatingReference));
				}
				IKweValue copyFromAttr = functionalAttributes.get(BR_ARG_CopyFrom);
				if (null != copyFromAttr)
				{
					// CopyFrom is the only entry whose type is checked. A value whose type is
					// missing, or is not a kind of Feature, aborts with MSG_INIT_1_InternalError.
					if ((null == copyFromAttr.getType()) || !copyFromAttr.getType().isaKindOf("Feature"))
					{
						log.error("Invalid {}", BR_ARG_CopyFrom);
						throw generateExc(ctx, MSG_INIT_1_InternalError);
					}
					_propagateCopyFrom(ctx, bctx, copyFromAttr);
				}
				if (functionalAttributes.containsKey(BR_ARG_IdCloningString))
				{
					_propagateIdCloningString(ctx, bctx, functionalAttributes.get(BR_ARG_IdCloningString));
				}
				if (functionalAttributes.containsKey(BR_ARG_CoupledRef))
				{
					bctx.setValue(ctx, BR_ARG_CoupledRef, functionalAttributes.get(BR_ARG_CoupledRef));
				}
			}
			// Pass OperationId to the BR context
			String opId;
			IKweValue opIdValue;
			if ((null != functionalAttributes) && functionalAttributes.containsKey("OperationId"))
			{
				opIdValue = functionalAttributes.get("OperationId");
				// A key that is present with a null value yields "<no value>". That string is not
				// in validOperationIds, so it fails as an unknown operation id.
				opId = (null == opIdValue) ? "<no value>" : opIdValue.asString();
				boolean f = false;
				for (String ep : validOperationIds)
				{
					if (ep.equals(opId))
					{
						f = true;
						break;
					}
				}
				if (!f)
				{
					throw generateExc(ctx, MSG_BL_ERROR, "Unknown operation id : " + opId);
				}
			}
			else
			{
				// With no OperationId key the value is Implicit, created as a new KWE string.
				opIdValue = kwef.createString(ctx, validOperationIds[1]);
			}
			// Pass OperationDetail to the BR context
			IKweValue opDetailValue;
			if ((null != functionalAttributes) && functionalAttributes.containsKey("OperationDetail"))
			{
				opDetailValue = functionalAttributes.get("OperationDetail");
				String opDetail = (null == opDetailValue) ? "<no value>" : opDetailValue.asString();
				boolean f = false;
				for (String ep : validOperationDetails)
				{
					if (ep.equals(opDetail))
					{
						f = true;
						break;
					}
				}
				if (!f)
				{
					throw generateExc(ctx, MSG_BL_ERROR, "Unknown operation detail : " + opDetail);
				}
			}
			else
			{
				// With no OperationDetail key the value is None.
				opDetailValue = kwef.createString(ctx, validOperationDetails[0]);
			}
			// After validation, the caller's own value objects are set on the context as they are.
			bctx.setValue(ctx, "OperationId", opIdValue);
			bctx.setValue(ctx, "OperationDetail", opDetailValue);
			_propagateFactAttributeToBRContext(ctx, proxy, bctx);
			// Execute business logic ("PLMIdentificationInitialization") wrt main proxy type
			if (brserv.hasOpening(ctx, "PLMIdentificationInitialization", proxy.getType(), bctx) >= 0)
			{
				if (brserv.executeRuleService(ctx, "PLMIdentificationInitialization", proxy, bctx) < 0)
				{
					// Produce errors
					String msgerr = _getBRErrors(brserv);
					throw generateExc(ctx, MSG_INIT_2_ExecutionError, msgerr);
				}
			}
			// Execute business logic ("PLMIdentificationInitialization") wrt supported other axis
			IKweType at = proxy.getType();
			for (IKweType ak : proxy.listSupportedTypes())
			{
				// The main type was handled above, so it is skipped here by comparing names.
				if (!ak.getName().equals(at.getName()))
				{
					int sts = 0;
					if (0 == brserv.hasOpening(ctx, "PLMIdentificationInitialization", ak, bctx))
					{
						sts = brserv.executeRuleServiceOnPrivilegedAxis(ctx, "PLMIdentificationInitialization", ak, proxy, bctx);
						if (sts < 0)
						{
							// Produce errors
							String msgerr = _getBRErrors(brserv);
							throw generateExc(ctx, MSG_INIT_2_ExecutionError, msgerr);
						}
					}
				}
			}
		}
		finally
		{
			KweLogger.endBloc(ctx);
		}
	}

	/**
	 * When filtered is null, asks the public dictionary for the extensions to apply to the proxy's
	 * class, or its relation class if it has no class, given the role parts and the proxy's
	 * policy, and drops duplicates. A given list is used unchanged. Each name is then created as
	 * an extension.
	 */
	private void _addDeploymentExtensions(Context ctx, IPLMKweFactory factory, IKweInstance proxy, List<String> filtered) throws PLMKweException
	{
		KweLogger.startBloc(ctx, "Extensions_computation");
		try
		{
			String u = ctx.getUser();
			String role = ctx.getRole().substring("ctx::".length());
			// The role after "ctx::" is split on dots. For example, "ctx::A.B.C" gives r=A, p=B
			// and c=C, while fewer than three parts throws ArrayIndexOutOfBoundsException.
			String r = role.split("\\.")[0];
			String p = role.split("\\.")[1];
			String c = role.split("\\.")[2];

			// Compute the deployment extensions when none are given
			if (null == filtered)
			{
				// Generate the list of deployment extensions
				filtered = new ArrayList<>();
				IPLMDictionaryPublicItf ipdict = new IPLMDictionaryPublicFactory().getDictionary();
				try
				{
					String tp = proxy.getType().getName();
					IPLMDictionaryPublicEntityItf anc = ipdict.getClass(ctx, tp);
					if (null == anc) {
						anc = ipdict.getRelationClass(ctx, tp);
					}
					
					// retrieve the lifecycle policy
					IKweValue v_policy = proxy.getValue(ctx, "policy");
					// A missing policy value becomes the empty string. computeExtensionsToApply
					// receives the role parts in r, c, p order.
					String policy = null != v_policy ? v_policy.stringValue(): "";
					
					// recuperer la liste d'extension
					List<IPLMDictionaryPublicInterfaceItf> lrel = ipdict.computeExtensionsToApply(ctx, r, c, p, policy, anc);
					
					for (IPLMDictionaryPublicInterfaceItf re : lrel)
					{
						String rl = re.getName();
						if (!filtered.contains(rl))
						{
							filtered.add(rl);
						}
					}
				}
				catch (Exception e)
				{
					// Any error keeps whatever was collected so far, possibly nothing, and
					// creation carries on.
					e.printStackTrace();
				}
			}
		}
		finally
		{
			KweLogger.endBloc(ctx, filtered);
		}
		log.debug("addDeploymentExtensions on {} = {}", proxy, filtered);
		// The extensions are created after the logging block has closed, and each one may set the
		// discipline.
		for (String td : filtered)
		{
			_genericCreateExtensionFromType(ctx, factory, proxy, td);
		}
	}

	/**
	 * Walks up from t to the first OOTB entity and reads its Discipline property with an MQL
	 * print. If the value is TRUE, the result is the first KweDisciplineAttributeValue found,
	 * possibly after redirecting through TypeForDisciplineValuation, or else an entity name. It
	 * returns null when t is null, when there is no OOTB ancestor, when the property is not TRUE,
	 * or on a MatrixException.
	 */
	private String _getDisciplineFromType(Context ctx, IPLMDictionaryPublicEntityItf t)
	{
		if (null == t) {
			return null;
		}
		log.debug("getDisciplineFromExt : {}", t.getName());
		String r = null;
		try
		{
			// Find first OOTB ancestor
			IPLMDictionaryPublicEntityItf o = t;
			while (null != o)
			{
				if (o.isOOTB(ctx))
				{
					break;
				}
				o = o.getParent(ctx);
			}
			// Check the "Discipline" property of the first OOTB ancestor
			if (null != o)
			{
				log.debug("getDisciplineFromExt : First OOTB = {}", o.getName());
				String md = "print type $1 select $2 dump";
				// Instance-kind classes and relation classes are printed as relationships,
				// interfaces as interfaces, and anything else as types. tt also chooses which
				// lookup resolves the redirect below.
				TypeType tt = TypeType.Class;
				String isDiscipline = "FALSE";

				// check if it's discipline extension
				if ((o.isIPLMDictionaryClass() && o.isKindOf(ctx, "PLMInstance"))
						|| o.isIPLMDictionaryRelationClass())
				{
					md = "print relationship $1 select $2 dump";
					tt = TypeType.RelationClass;
				}
				else if (o.isIPLMDictionaryInterface())
				{
					md = "print interface $1 select $2 dump";
					tt = TypeType.Interface;
				}

				// The select returns the Discipline property value, and only the exact string TRUE
				// counts.
				isDiscipline = MQLCommand.exec(ctx, md,
						new String[]
								{ o.getName(), "property[Discipline].value" });

				if (isDiscipline.equals("TRUE"))
				{ // discipline
					// retrieve TypeForDisciplineValuation
					IPLMDictionaryPublicEntityItf o2 = o, o3;
					String b = null;
					// Stops at the first entity, from the OOTB one upward, whose
					// TypeForDisciplineValuation is non-null. An empty value stops the walk too.
					while ((null != o2) && ((b = o2.getPropertyValue(ctx, "TypeForDisciplineValuation")) == null))
					{
						o2 = o2.getParent(ctx);	
					}
					if (null != b)
					{
						log.debug("getDisciplineFromExt : First TypeForDisciplineValuation = {} -> {}",o2.getName(), b);
					}
					// An empty or absent redirect keeps the OOTB entity as the place where the
					// search starts.
					if (null != b && !"".equals(b))
					{
						switch (tt)
						{
							case Interface:
								o3 = _getExtensionType(ctx, b);
								break;
							case RelationClass:
								o3 = _getInstanceType(ctx, b);
								break;
							case Class:
								o3 = _getClassType(ctx, b);
								break;
							case Connection:
							case Port:
							default:
								o3 = null;
						}
						// An unresolvable redirect falls back to the OOTB entity. Otherwise o also
						// moves to the redirected entity, so the name fallback below uses the
						// redirected name.
						if (o3 == null)
						{
							// find the discipline information on the type
							log.debug("getDisciplineFromExt : inexisting TypeForDisciplineValuation-redirected type");
							o3 = o;
						}
						else
						{
							o = o3;
						}
					}
					else
					{
						o3 = o;
					}
					// retrieve KweDisciplineAttributeValue
					String disciplineAttValue = null;
					// Searches o3 and then its parents for the first KweDisciplineAttributeValue.
					while ((null == disciplineAttValue) && (null != o3))
					{
						disciplineAttValue = (o3.getPropertyValue(ctx, "KweDisciplineAttributeValue"));
						if (null != disciplineAttValue)
						{
							 log.debug("getDisciplineFromExt : First KweDisciplineAttributeValue = {}",o3.getName());
							 break;
						}
						o3 = o3.getParent(ctx);
					}
					// Without that property the discipline is an entity name. For example, a
					// redirect to a resolvable type X with no attribute value on X or its parents
					// yields X.
					if (disciplineAttValue == null)
					{
						// find the discipline information on the type
						r = o.getName();
					}
					else
					{
						// we have KweDisciplineAttributeValue
						r = disciplineAttValue;
					}
				}
			}
		}
		catch (MatrixException e)
		{
			e.printStackTrace();
		}
		return r;
	}

	/**
	 * Uses the discipline derived from anc. If the proxy's V_discipline is a non-null empty value,
	 * the discipline is set through the factory. A different existing discipline fails unless the
	 * derived one is Worker. The extensions named in the inherited RelatedExtensionType property
	 * are then created.
	 */
	private void _setDisciplineIfAny(Context ctx, IPLMKweFactory factory, IKweInstance proxy, IPLMDictionaryPublicEntityItf anc) throws PLMKweException
	{
		String discipline = _getDisciplineFromType(ctx, anc);
		// if discipline is not null, then we set the discipline on the proxy
		if (null != discipline && !discipline.equals(""))
		{
			IKweValue attv;
			// Set discipline
			attv = proxy.getValue(ctx, "V_discipline");
			// If V_discipline is absent or null, nothing is set or compared, but the related
			// extensions are still created.
			if (null != attv && !attv.isNull())
			{
				String disc = "";
				try
				{
					disc = attv.stringValue();
				}
				catch (KweValueException e)
				{
					e.printStackTrace();
				}
				// A value that cannot be read as a string counts as empty and is overwritten.
				if (disc.equals(""))
				{
					factory.setDiscipline(_tok, ctx, proxy, discipline);
					log.debug("Setting discipline on object : {}", discipline);
				}
				else if (!disc.equals(discipline) && !discipline.equals("Worker"))
				{
					// The discipline shall not be already valuated, except for the "Worker" discipline
					throw new PLMKweException("V_discipline already valuated");
				}
			}
			// Compute related extension types and instanciate them
			String drel = _readDynamicPropertyWithInheritance(ctx, anc, "RelatedExtensionType");
			if (null != drel && !drel.equals(""))
			{
				log.debug("Related extensions = {}",drel);
				// A value such as "A;B" creates extension A and then B, and each of them may set
				// the discipline in turn.
				String[] relatedExtensions = drel.split(";");
				if (relatedExtensions != null)
				{
					for (String relat : relatedExtensions)
					{
						_genericCreateExtensionFromType(ctx, factory, proxy, relat);
					}
				}
			}
		}
	}

	/**
	 * The extension's policy takes precedence. The class policy is computed only when the
	 * extension gives none or there is no extension. Errors are printed and leave null, which
	 * later fails checkNonNullPolicy.
	 */
	private String _computePolicy(Context ctx, String type, String exten, boolean stripSuffix)
	{
		KweLogger.startBloc(ctx, "computePolicy");
		String policySupplier = null;
		try
		{
			IPLMDictionaryPublicItf ipdict = new IPLMDictionaryPublicFactory().getDictionary();
			if (null != exten)
			{
				try
				{
					// The second argument is always null in both calls.
					policySupplier = ipdict.computeNewPolicyToUse2(ctx, _getExtensionType(ctx, exten), null, stripSuffix);
				}
				catch (MatrixException e)
				{
					e.printStackTrace();
				}
			}
			if (null == policySupplier && null != type)
			{
				try
				{
					policySupplier = ipdict.computeNewPolicyToUse2(ctx, _getClassType(ctx, type), null, stripSuffix);
				}
				catch (MatrixException e)
				{
					e.printStackTrace();
				}
			}
			log.debug("Computed policy on {}{}{} = {}",type,(null !=exten) ? "/" + exten : "",stripSuffix ? " (aggregated)":"",policySupplier);
		}
		finally
		{
			KweLogger.endBloc(ctx);
		}
		return policySupplier;
	}

	/**
	 * Shared path for every non-instance kind except relation objects. It resolves the policy,
	 * creates the entity with policy, discipline and deployment extensions, adds the single
	 * extension and then the extras, and finally runs initialization, so all extensions exist by
	 * the time the init rule runs.
	 */
	private IKweInstance _genericCreateReferenceOrBusinessObjectFromType(Context ctx, IPLMKweFactory factory,
			Map<String, IKweValue> functionalAttributes, String type, String exten, List<String> extra, IKweInstance r,
			String policy, String rel, TypeType ttp) throws PLMKweException
	{
		IKweInstance o;
		String policySupplier = null;
		KweLogger.startBloc(ctx, "Creation_Ref_Proxy");
		try
		{
			// A caller policy is used unchanged and is not validated here. A non-null rel asks for
			// suffix stripping.
			policySupplier = (null != policy) ? policy : _computePolicy(ctx, type, exten, (null != rel));
			checkNonNullPolicy(ctx, policySupplier, type, exten);

			o = _genericCreateEntityFromType(ctx, factory, type, policySupplier, rel, r, ttp);

			// Create extensions
			if (null != exten)
			{
				// createExtension repeats the interface check on exten, which has already passed
				// checkSecondaryType in the public method.
				createExtension(ctx, factory, functionalAttributes, o, exten);
			}
			
			_addExtraExtensions(ctx, factory, o, extra);

			// Launch initialization business operations wrt discipline
			if (0 == (_flags & 1))
			{
				_initializeProxyWithBusinessLogic(ctx, _getBRServices(ctx), functionalAttributes, o);
			}
		}
		finally
		{
			KweLogger.endBloc(ctx);
		}
		return o;
	}

	/**
	 * Connections and ports are refused with MSG_AGGREG_4_IntegrityError unless r supports one of
	 * the type's OwnerTypes, or none are declared. After creation, the policy is set, the
	 * discipline is derived from the class for every kind except Class, and deployment extensions
	 * come from the dictionary.
	 */
	private IKweInstance _genericCreateEntityFromType(Context ctx, IPLMKweFactory factory, String type,
			String policySupplier, String rel, IKweInstance r, TypeType ttp) throws PLMKweException
	{
		IKweInstance o = null;

		switch (ttp)
		{
			case Reference:
				o = factory.createReference(ctx, type);
				break;
			case RepReference:
				o = factory.createRepresentation(ctx, type);
				break;
			case Connection:
				if (!_TypeCanBeAggregatedOrInstantiated(ctx, r, _getClassType(ctx, type), InstanciationOrAggregation.Aggregation)) {
					log.debug("Aggregation of {} under {} forbidden",type, Arrays.toString(r.listSupportedTypes()));
					throw generateExc(ctx, MSG_AGGREG_4_IntegrityError);
				}
				o = factory.createConnection(ctx, type, r);
				break;
			case Port:
				if (!_TypeCanBeAggregatedOrInstantiated(ctx, r, _getClassType(ctx, type), InstanciationOrAggregation.Aggregation)) {
					log.debug("Aggregation of {} under {} forbidden",type, Arrays.toString(r.listSupportedTypes()));
					throw generateExc(ctx, MSG_AGGREG_4_IntegrityError);
				}
				o = factory.createPort(ctx, type, r);
				break;
			case Class:
				o = factory.createBusinessObject(ctx, type);
				break;
			case Composed:
				o = factory.createComposedBusinessObject(ctx, type, rel, r);
				break;
			// The public methods pass only the six kinds handled above; any other kind leaves o
			// null.
			default:
				break;
		}
		
		factory.setPolicy(_tok, ctx, o, policySupplier);
		// Plain business objects, TypeType.Class, take no discipline from their type.
		if (ttp == TypeType.Reference || ttp == TypeType.RepReference || ttp == TypeType.Connection || ttp == TypeType.Port || ttp == TypeType.Composed)
		{
			_setDisciplineIfAny(ctx, factory, o, _getClassType(ctx, type));
		}
		_addDeploymentExtensions(ctx, factory, o, null);
		return o;
	}
	
	/**
	 * Creates the extension on target. Only when target's V_discipline is a non-null empty string
	 * does it set the discipline derived from the extension interface; an existing discipline is
	 * kept without comparison. It returns the target itself.
	 */
	private IKweInstance _genericCreateExtensionFromType(Context ctx, IPLMKweFactory factory, IKweInstance target, String de) throws PLMKweException {
		factory.createExtension(ctx, target, de);
		
		log.debug("Extension of type {} created",de);
		// Set discipline
		try {
			IKweValue attv = target.getValue(ctx, "V_discipline");
			if (null != attv && !attv.isNull())
			{
				String disc = attv.stringValue();
				if (disc.equals("")) {
					// Find discipline kwe attribute for this extension type
					String discipline = _getDisciplineFromType(ctx,_getExtensionType(ctx, de));
					if (null != discipline && !discipline.equals("")) {
						factory.setDiscipline(_tok, ctx, target, discipline);
						log.debug("Discipline set to : {}", discipline);
					}
				}
				else {
					log.debug("Discipline already set : {}", disc);
				}
			}
		}
		catch (KweValueException e) {
			e.printStackTrace();
		}
		return target;
	}

	/**
	 * A null list means no extras. Names are created in list order with no category check, and
	 * duplicates are created again.
	 */
	private void _addExtraExtensions(Context ctx, IPLMKweFactory factory, IKweInstance proxy, List<String> extra) throws PLMKweException
	{
		if (null == extra)
		{
			return;
		}
		for (String de : extra)
		{
			_genericCreateExtensionFromType(ctx, factory, proxy, de);
		}
	}

	/**
	 * Resolves anc to its KWE type, using the EKL name for relation classes, and walks up father
	 * types. It returns the first string value of prop found on an IKweTypeExtension, or null.
	 */
	private String _readDynamicPropertyWithInheritance(Context ctx, IPLMDictionaryPublicEntityItf anc, String prop)
	{
		if (null == anc)
		{
			return null;
		}
		IKweDictionary dict = KweInterfacesServices.getKweDictionary();
		String n = anc.getName();
		if (anc instanceof IPLMDictionaryPublicRelationClassItf)
		{
			// For relations, the type to consider is the EKL one
			n = ((IPLMDictionaryPublicRelationClassItf) anc).getEKLName(ctx);
		}
		IKweType icj = dict.findType(ctx, n);
		String b = null;
		if (null != icj)
		{
			// The walk stops once an ancestor's extension status differs from the starting type's,
			// so an extension never inherits the property from a non-extension ancestor, or the
			// reverse.
			boolean ext = ((KweTypeBase) icj).isExtension();
			while ((null == b) && (null != icj))
			{
				if (icj instanceof IKweTypeExtension)
				{
					IKweValue val = ((IKweTypeExtension) icj).findPropertyByName(ctx, prop);
					if (null != val)
					{
						b = val.asString();
					}
				}
				icj = icj.getFatherType();
				if ((null != icj) && (((KweTypeBase) icj).isExtension() != ext))
				{
					icj = null;
				}
			}
		}
		return b;
	}

	/**
	 * Reads OwnerTypes or InstantiationOwnerTypes from cl with inheritance. The value None forbids
	 * every owner. A ";" list allows ref only if ref supports one of the listed known types. An
	 * absent or empty property, or a list naming only unknown types, allows it. For example, "A;B"
	 * with ref supporting B returns true.
	 */
	private boolean _TypeCanBeAggregatedOrInstantiated(Context ctx, IKweInstance ref, IPLMDictionaryPublicClassItf cl, InstanciationOrAggregation ia)
	{
		IKweDictionary kd = KweInterfacesServices.getKweDictionary();
		List<IKweType> ll = new ArrayList<>();
		boolean b = false;
		try
		{
			String rl = _readDynamicPropertyWithInheritance(ctx, cl, 
					(InstanciationOrAggregation.Aggregation == ia) ? "OwnerTypes" : "InstantiationOwnerTypes");
			if (null != rl && !rl.equals(""))
			{
				// OwnerTypes is either "None" or a ';'-separated type list
				if ("None".equals(rl))
				{
					b = true;
				}
				else
				{
					String[] la = rl.split(";");
					for (String iu : la)
					{
						IKweType ik = kd.findType(ctx, iu);
						if (null != ik)
						{
							ll.add(ik);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			b = false;
		}

		// b is true only for None, which means no owner type is allowed.
		if (b)
		{
			// No owner types
			return false;
		}
		if (!ll.isEmpty())
		{
			for (IKweType ik : ll)
			{
				if (ref.isSupportingType(ik))
				{
					return true;
				}
			}
		}
		else
		{
			return true;
		}

		return false;
	}

	/**
	 * Reads the Name of the reference's PrimaryType, and any failure along that chain leaves ptc
	 * empty. Throws MSG_AGGREG_4_IntegrityError when the aggregating object supports none of the
	 * allowed instantiation owners. Returns the class so that callers can list its instance types.
	 */
	private IPLMDictionaryPublicClassItf _CanBeInstantiatedUnder(Context ctx, IKweInstance aggregatingReference, IKweInstance reference) throws PLMKweException {
		// Check that the target type is authorized to have instances of that type
		String ptc = "";
		try
		{
			ptc = reference.getValue(ctx, "PrimaryType").instanceValue().getValue(ctx, "Name").stringValue();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		IPLMDictionaryPublicClassItf cl = _getClassType(ctx, ptc);
		if (!_TypeCanBeAggregatedOrInstantiated(ctx, aggregatingReference, cl, InstanciationOrAggregation.Instanciation)) {
			log.debug("Instantiation of {} under {} forbidden",ptc, Arrays.toString(aggregatingReference.listSupportedTypes()));
			throw generateExc(ctx, MSG_AGGREG_4_IntegrityError);
		}
		return cl;
	}
	
	private void _CallAggregationInstanceBL(Context ctx, IKweBRServices services, IKweInstance aggregatingReference, IKweInstance reference, String u, String p, String c, String o) throws PLMKweException {
		// Runs the PLMInstanceAggregationCheck validation on the aggregating object when it has an
		// opening. The context is "agg", holding ReferenceToInstantiate, OperationId
		// InstanceAggregation, and the aggregating object's discipline and policy.
		IKweValueFactory kwef = KweInterfacesServices.getKweValueFactory();
		// Call the "aggregation" validation business operation wrt discipline
		if (services.hasOpening(ctx, "PLMInstanceAggregationCheck", aggregatingReference.getType(), null) >= 0)
		{
			
			IKweInstance brCtx = services.generateContext(ctx, "agg", "PLMInstanceAggregationCheck", u, p, o, c);
			
			// Pass ref as ReferenceToInstantiate attribute to the BR context
			brCtx.setValue(ctx, "ReferenceToInstantiate", kwef.createValueFromInstance(ctx, reference));
			// Set OperationId
			brCtx.setValue(ctx, "OperationId", kwef.createString(ctx, "InstanceAggregation"));
			// Pass discipline as Factory attribute to the BR context
			_propagateFactAttributeToBRContext(ctx, aggregatingReference, brCtx);
			
			// The opening is checked again with the filled context, because the first probe passed
			// null.
			if (services.hasOpening(ctx, "PLMInstanceAggregationCheck", aggregatingReference.getType(), brCtx) >= 0)
			{
				// Execute business logic ("PLMInstanceAggregationCheck") wrt main proxy type with aggregating
				int v = services.executeValidationService(ctx, "PLMInstanceAggregationCheck", aggregatingReference, brCtx);
				// A result of 2 is a refusal carrying the context's Message, any negative result
				// is a runtime error, and other values let creation continue.
				if (2 == v)
				{
					String rm = "";
					try
					{
						rm = brCtx.getValue(ctx, "Message").stringValue();
					}
					catch (KweValueException e)
					{
						e.printStackTrace();
					}
					log.debug("{} not validated : {}", "PLMInstanceAggregationCheck", rm);
					throw generateExc(ctx, MSG_AGGREG_2_ValidationRefused, rm);
				}
				else if (v < 0)
				{
					throw generateExc(ctx, MSG_AGGREG_3_RuntimeError);
				}
			}
		}
	}
	
	/**
	 * Runs these steps in order: owner check, aggregation validation, the instance-type selection
	 * rule for Instance only, choice of the concrete type, automatic deployment extensions,
	 * creation, discipline, deployment extensions, the requested extension, and initialization
	 * with Reference and AggregatingReference added.
	 */
	private IKweInstance _genericCreateInstanceFromType(Context tx, 
												  			IPLMKweFactory factory,
												  			Map<String, IKweValue> functionalAttributes, 
												  			IKweInstance aggregatingReference, 
												  			IKweInstance reference, 
												  			String type, 
												  			String exten,
												  			TypeType ttp) throws PLMKweException
	{
		IKweInstance o = null;
		KweLogger.startBloc(tx, "Create_Instance_Proxy");
		try
		{
			KweUtils.Tuple.Quadruple<String, String, String, String> sctx = KweDictionary.getSecurityContext(tx).get();
			String u = sctx.x1;
			String r = tx.getRole().substring("ctx::".length());
			String p = sctx.x2;
			String c = sctx.x3;
			String o2 = sctx.x4;		
			
			IKweDictionary dict = KweInterfacesServices.getKweDictionary();
			IPLMDictionaryPublicItf ipdict = new IPLMDictionaryPublicFactory().getDictionary();
			IKweBRServices services = _getBRServices(tx);
			IKweValueFactory kwef = KweInterfacesServices.getKweValueFactory();
	
			IPLMDictionaryPublicClassItf cl;
			// Check that the target type is authorized to have instances of that type
			cl = _CanBeInstantiatedUnder(tx, aggregatingReference, reference);
			
			// Call the "aggregation" validation business operation wrt discipline
			_CallAggregationInstanceBL(tx, services, aggregatingReference, reference, u, p, c, o2);
				
			// Call the "InstanceTypeSelection" computation business operation wrt discipline
			IKweInstance brCtx2;
			IKweType iType = null;
			List<String> lext = null;
			if (TypeType.Instance == ttp) {
				brCtx2 = services.generateContext(tx, "instType","INFRAInstanceTypeSelection", u, p, o2, c);
				// Pass aggregatingRef as AggregatingReference attribute to the BR context
				brCtx2.setValue(tx, "AggregatingReference", kwef.createValueFromInstance(tx, aggregatingReference));
				// Pass discipline as Factory attribute to the BR context
				_propagateFactAttributeToBRContext(tx, reference, brCtx2);
				// Compute the "most privileged" (having the discipline defined) type
				IKweType privT = null;				
				// The privileged axis is the first supported type that is an interface with a
				// derivable discipline. If there is none it stays null, and null is passed to the
				// rule service.
				IKweType[] la = reference.listSupportedTypes();
				for (int i = 0; i < la.length; i++)
				{
					IPLMDictionaryPublicInterfaceItf ip = _getExtensionType(tx, la[i].getName());
					if ((null != ip) && (null != _getDisciplineFromType(tx, ip))){
						privT = la[i];
						log.debug("Privileged axis for instance type selection business logics : {}",privT.getName());
						break;
					}
				}
				int sts = services.executeComputationServiceOnPrivilegedAxis(tx, "INFRAInstanceTypeSelection", privT, reference, brCtx2);
				// A result of 0 means the rule computed values. -2 is accepted and leaves the type
				// and the extension list unset. Any other value fails with the collected BR
				// errors.
				if (0 == sts)
				{
					String x;
					try
					{
						// An empty InstanceTypeName means no override. A non-empty name unknown to
						// the dictionary fails with MSG_INSTANCETYPE_INVALID.
						x = brCtx2.getValue(tx, "InstanceTypeName").stringValue();
						if (null != x && !x.equals("")) {
							iType = dict.findType(tx, x);
							if (null == iType) {
								throw generateExc(tx, MSG_INSTANCETYPE_INVALID, x);
							}
						}
						lext = new ArrayList<>();
						x = brCtx2.getValue(tx, "DeploymentExtensionName").stringValue();
						if (null != x && !x.equals(""))
						{
							if (!lext.contains(x))
							{
								lext.add(x);
							}
						}
						IKweList lx = (IKweList) brCtx2.getValue(tx,"CustomerExtensionsToAdd").instanceValue();
						// The KWE list is 1-based, so i runs from 1 up to and including GetSize.
						for (int i = 1; i <= lx.GetSize(); i++)
						{
							x = lx.GetItem(i).stringValue();
							if (null != x && !lext.contains(x))
							{
								lext.add(x);
							}
						}
						for (int j = 0; j < lext.size(); j++)
						{
							if (null == dict.findType(tx, lext.get(j)))
							{
								log.debug("Inexisting extension type discarded : {}", lext.get(j));
								// Decrementing j after a removal stops the element that shifted
								// into place from being skipped.
								lext.remove(j--);
							}
						}
					}
					catch (KweValueException e)
					{
						e.printStackTrace();
					}
				}
				else if (-2 != sts)
				{
					throw generateExc(tx, MSG_BL_ERROR, _getBRErrors(services));
				}
			}
	
			// Get the constructor class name
			IKweType itp = iType;
			// The type chosen by the rule wins over the caller's type. With neither, itp stays
			// null.
			if ((null == itp) && (null != type))
			{
				itp = dict.findType(tx, type);
			}
	
			String typ = null;
	
			try
			{
				List<String> kt = ipdict.retrieveTypeInstanceNames(tx, cl.getName());
				if (kt != null && !kt.isEmpty()) {
					
					log.debug("RetrieveTypeInstances = possible modeler type(s) {}",kt);
					
					final IKweType proposed = itp;
					// Resolves the proposed type once and caches the result, null or not, for the
					// filter below.
					Supplier<IKweType> ck = new Supplier<IKweType>() {
						Optional<IKweType> tp = null;
						public IKweType get() {
							
							if(tp==null) {
								if(proposed == null) {
									tp = Optional.empty();
								} else {
									IKweType _tp = dict.findType(tx, proposed.getName());
									if(_tp == null) {
										tp = Optional.empty();
									} else {
										tp = Optional.of(_tp);
									}
								}
							}
							return tp.orElse(null);
						}
					};
					
					// With a proposed type, the first candidate it is a kind of is accepted and
					// the proposed name is used; without one, the first known candidate's name is
					// used. For example, candidates [X, Y] and a proposed Z that is a kind of Y
					// give Z.
					typ = kt.stream()
							.map(a -> {
								IKweType t = dict.findType(tx, a);
								if(t == null) {
									log.debug("RetrieveTypeInstances = non public modeler type {}", a);
								}
								return t;
							})						
							.filter(_o -> {
								if (_o == null) {
									return false;
								}

								if (ck.get() != null && !ck.get().isaKindOf(_o)) {
									// Give kwe type the advantage (which can be refined by business logics)
									log.debug("RetrieveTypeInstances = rejected modeler type {}", _o.getName());
									return false;
								}

								return true;
							})
							.map(t ->{ return ck.get() == null ? t.getName() : ck.get().getName(); })
							.findFirst()
							.orElse(null);
				} else {
					// With no candidate list, the proposed type, if any, is used directly.
					typ = (itp != null) ? itp.getName() : null;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	
			// Any failure above also leaves typ null, which ends here as MSG_NO_INSTANCE_TYPE.
			if (null == typ)
			{
				log.debug("No type for instance creation");
				throw generateExc(tx, MSG_NO_INSTANCE_TYPE);
			}
	
			log.debug("Type for instance : {}", typ);
			// Automatic deployment interfaces of the chosen type are appended only when the rule
			// produced a list. With lext null, _addDeploymentExtensions computes the list from the
			// dictionary instead.
			if (null != lext) {
				IPLMDictionaryPublicRelationClassItf anc = _getInstanceType(tx, typ);
				try {
					List<IPLMDictionaryPublicInterfaceItf> lItf = anc.getExtendingInterfaces(tx, true, false, true, 1);
					log.debug("Manual computation for automatic extensions: #={}",lItf.size());
					for (IPLMDictionaryPublicInterfaceItf rext : lItf) {
						if (rext.isAutomaticDeploymentInterface(tx))
						{
							// deployment
							String rexn = rext.getName();
							int k;
							if ((k = lext.indexOf(rexn)) == -1)
							{
								lext.add(rexn);
							}
						}
					}
				}
				catch (MatrixException e)
				{
					e.printStackTrace();
				}
			}

			// create instance
			o = TypeType.Instance == ttp ? factory.createInstance(tx, typ, aggregatingReference, reference) 
											 : factory.createRepInstance(tx, typ, aggregatingReference, reference);
			
			// set discipline
			try
			{
				IPLMDictionaryPublicClassItf ait;
				// For instances, the discipline is derived from the class entity of the chosen
				// type name.
				ait = ipdict.getClass(tx, typ);
				_setDisciplineIfAny(tx, factory, o, ait);
			}
			catch (MatrixException e) 
			{
				e.printStackTrace();
			}
			
			_addDeploymentExtensions(tx, factory, o, lext);
	
			// Create extensions
			if (null != exten)
			{
				createExtension(tx, factory, functionalAttributes, o, exten);
			}
	
			Map<String, IKweValue> m = new HashMap<>();
			if (null != functionalAttributes)
			{
				m.putAll(functionalAttributes);
			}
			// Reference and AggregatingReference overwrite any caller entries, in a copy of the
			// map.
			m.put(BR_ARG_Reference, kwef.createValueFromInstance(tx, reference));
			m.put(BR_ARG_AggregatingReference, kwef.createValueFromInstance(tx, aggregatingReference));
			
			// Launch initialization business operations wrt discipline
			if (0 == (_flags & 1))
			{
				_initializeProxyWithBusinessLogic(tx, services, m, o);            
			}
		}
		finally
		{
			KweLogger.endBloc(tx);
		}
		return o;
	}

	/**
	 * Joins the last error messages in brackets. For example, errors "a" and "b" give "[a; b]",
	 * and no errors give "[]".
	 */
	private String _getBRErrors(IKweBRServices brs)
	{
		List<Throwable> lerr = brs.getLastErrorMessage().getErrors();
		StringBuffer sb = new StringBuffer("[");
		for (int i = 0; i < lerr.size(); i++)
		{
			if (i > 0)
			{
				sb.append("; ");
			}
			sb.append(lerr.get(i).getMessage());
		}
		sb.append(']');
		return sb.toString();
	}

	// Return the applicable BR services
	private IKweBRServices _getBRServices(Context ctx)
	{
		// All BR service lookups in this class go through here, so services are cached per
		// context.
		return KweInterfacesServices.getBRServicesWithCacheForCtx(ctx);
	}
}
