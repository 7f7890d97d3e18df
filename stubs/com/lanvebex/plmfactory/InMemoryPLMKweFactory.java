// Stand-in for the host PLM server's low-level PLM object factory: objects of the stand-in dictionary's types, held in memory.
package com.lanvebex.plmfactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lanvebex.knowledge_itfs.IKweDynamicAttributes;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IPLMKweFactory;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;

import matrix.db.Context;

/**
 * Creates in-memory instances of the knowledge types built from the stand-in dictionary, records
 * each created object, and the policy and discipline set on it (also written to its "policy" and
 * "V_discipline" attributes when the type has them). Extensions become supported types of the
 * object, with their own attributes.
 */
public class InMemoryPLMKweFactory implements IPLMKweFactory {
	public final List<IKweInstance> created = new ArrayList<>();
	public final Map<IKweInstance, String> policies = new LinkedHashMap<>();
	public final Map<IKweInstance, String> disciplines = new LinkedHashMap<>();

	private IKweInstance create(Context ctx, String type) {
		IKweType t = KweInterfacesServices.getKweDictionary().findType(ctx, type);
		if (t == null)
			return null;
		IKweInstance o = new InMemoryPLMObject(ctx, t, "obj-" + (created.size() + 1));
		created.add(o);
		return o;
	}

	@Override
	public IKweInstance createReference(Context ctx, String type) {
		return create(ctx, type);
	}

	@Override
	public IKweInstance createRepresentation(Context ctx, String type) {
		return create(ctx, type);
	}

	@Override
	public IKweInstance createConnection(Context ctx, String type, IKweInstance reference) {
		return create(ctx, type);
	}

	@Override
	public IKweInstance createPort(Context ctx, String type, IKweInstance reference) {
		return create(ctx, type);
	}

	@Override
	public IKweInstance createBusinessObject(Context ctx, String type) {
		return create(ctx, type);
	}

	@Override
	public IKweInstance createComposedBusinessObject(Context ctx, String type, String rel, IKweInstance r) {
		return create(ctx, type);
	}

	@Override
	public IKweInstance createExtension(Context ctx, IKweInstance target, String extensionType) {
		IKweType t = KweInterfacesServices.getKweDictionary().findType(ctx, extensionType);
		if (t != null && target instanceof IKweDynamicAttributes && ((IKweDynamicAttributes) target).addTypeSupport(t))
			t.getAttributes(false).forEach((n, a) -> ((IKweDynamicAttributes) target).addAttribute(n, a.getType()));
		return target;
	}

	@Override
	public IKweInstance createInstance(Context ctx, String type, IKweInstance aggregatingReference, IKweInstance reference) {
		return create(ctx, type);
	}

	@Override
	public IKweInstance createRepInstance(Context ctx, String type, IKweInstance aggregatingReference, IKweInstance reference) {
		return create(ctx, type);
	}

	@Override
	public IKweInstance createRelationObject(Context ctx, String type, IKweInstance source, IKweInstance target) {
		return create(ctx, type);
	}

	@Override
	public void setPolicy(KweInterfacesServices.Token tok, Context ctx, IKweInstance object, String policy) {
		policies.put(object, policy);
		if (object.getValue(ctx, "policy") != null)
			object.setValue(ctx, "policy", KweInterfacesServices.getKweValueFactory().createString(ctx, policy));
	}

	@Override
	public void setDiscipline(KweInterfacesServices.Token tok, Context ctx, IKweInstance object, String discipline) {
		disciplines.put(object, discipline);
		if (object.getValue(ctx, "V_discipline") != null)
			object.setValue(ctx, "V_discipline", KweInterfacesServices.getKweValueFactory().createString(ctx, discipline));
	}
}
