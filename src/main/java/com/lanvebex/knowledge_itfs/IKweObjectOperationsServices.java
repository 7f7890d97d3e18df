/*
 * Creates a new PLM object, or inserts an existing one, of a given type under a parent, with a
 * proxy instance.
 */
package com.lanvebex.knowledge_itfs;

import java.util.Map;

public interface IKweObjectOperationsServices {
	IKweInstance newPLMObject(Object ctx, IKweType t, IKweInstance parent, IKweInstance proxy, Map<String, IKweValue> args);

	IKweInstance insertExistingPLMObject(Object ctx, IKweType t, IKweInstance parent, IKweInstance plmObject, IKweInstance proxy);
}
