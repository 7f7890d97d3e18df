/*
 * Most methods match one in IPLMKweFactory, adding the factory to build through and a map of
 * functional attribute values, and every method can throw PLMKweException. Reference,
 * representation, instance, rep instance, port, connection and extension calls take the extension
 * as one string. Business objects, composed business objects and relation objects take a list of
 * them.
 */
package com.lanvebex.knowledge_itfs;

import java.util.List;
import java.util.Map;

import matrix.db.Context;

/**
 * Creates PLM objects through an IPLMKweFactory and runs the business logics on them.
 */
public interface IPLMKweFactoryWithBLs {
	/**
	 * Only references, representations, ports, connections and business objects take a policy;
	 * instances, rep instances, relation objects and extensions do not.
	 */
	IKweInstance createReference(Context ctx, IPLMKweFactory factory, Map<String, IKweValue> functionalAttributes,
			String type, String exten, List<String> extra, String policy) throws PLMKweException;

	IKweInstance createRepresentation(Context ctx, IPLMKweFactory factory, Map<String, IKweValue> functionalAttributes,
			String type, String exten, List<String> extra, String policy) throws PLMKweException;

	/**
	 * Takes the aggregating reference and the reference in the same order as
	 * IPLMKweFactory.createInstance.
	 */
	IKweInstance createInstance(Context ctx, IPLMKweFactory factory, Map<String, IKweValue> functionalAttributes,
			String type, String exten, IKweInstance aggregatingReference, IKweInstance reference, List<String> extra) throws PLMKweException;

	IKweInstance createRepInstance(Context ctx, IPLMKweFactory factory, Map<String, IKweValue> functionalAttributes,
			String type, String exten, IKweInstance aggregatingReference, IKweInstance reference, List<String> extra) throws PLMKweException;

	IKweInstance createPort(Context ctx, IPLMKweFactory factory, Map<String, IKweValue> functionalAttributes,
			String type, String exten, List<String> extra, String policy, IKweInstance reference) throws PLMKweException;

	IKweInstance createConnection(Context ctx, IPLMKweFactory factory, Map<String, IKweValue> functionalAttributes,
			String type, String exten, List<String> extra, String policy, IKweInstance reference) throws PLMKweException;

	IKweInstance createBusinessObject(Context ctx, IPLMKweFactory factory, Map<String, IKweValue> functionalAttributes,
			String type, List<String> exten, String policy) throws PLMKweException;

	IKweInstance createRelationObject(Context ctx, IPLMKweFactory factory, Map<String, IKweValue> functionalAttributes,
			String type, IKweInstance sourceReference, IKweInstance targetReference, List<String> exten) throws PLMKweException;

	IKweInstance createExtension(Context ctx, IPLMKweFactory factory, Map<String, IKweValue> functionalAttributes,
			IKweInstance reference, String exten) throws PLMKweException;

	/**
	 * Unlike the other calls, it takes no factory, type or extension, but a proxy and an existing
	 * instance.
	 */
	IKweInstance createInstanceFrom(Context ctx, IKweInstance proxy, Map<String, IKweValue> functionalAttributes,
			IKweInstance aggregatingReference, IKweInstance reference, IKweInstance instance) throws PLMKweException;

	/**
	 * Adds a relation name and an instance to the business object arguments, as
	 * IPLMKweFactory.createComposedBusinessObject does.
	 */
	IKweInstance createComposedBusinessObject(Context ctx, IPLMKweFactory factory, Map<String, IKweValue> functionalAttributes,
			String type, List<String> exten, String policy, String rel, IKweInstance r) throws PLMKweException;

	/**
	 * Takes an existing proxy and the functional attributes, and returns nothing, unlike the
	 * creation calls.
	 */
	void initializeProxyWithBusinessLogic(Context ctx, Map<String, IKweValue> functionalAttributes, IKweInstance proxy) throws PLMKweException;
}
