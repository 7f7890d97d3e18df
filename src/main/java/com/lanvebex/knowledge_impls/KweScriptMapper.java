/*
 * Resolves a script id to a script by its prefix. For a known prefix it hands the id, with the
 * prefix removed, to the mapper configured for that prefix. A null id, an unknown prefix or a
 * prefix with no configured mapper yields a KweScriptImpl that carries only an error message.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweExecutionManager;

class KweScriptMapper {
	public IKweExecutionManager.IKweScript getScriptFromParameter(final String scriptOpening,final String id) {
		IKweExecutionManager.IKweScript script = null;
		
		if (id != null) {
			KweScriptMappers.Base mapper = null;
			String prefix = null;
			// The prefixes are tested in order and at most one matches, since they all differ.
			if (id.startsWith("$Mem/")) {
				mapper = KweConfiguration.get(KweScriptMappers.Memory.class);
				prefix = KweScriptMappers.Memory.prefix;
			} else if (id.startsWith("$TestOnly/")) {
				mapper = KweConfiguration.get(KweScriptMappers.File.class);
				prefix = KweScriptMappers.File.prefix;
			} else {
				if (id.startsWith("$Blob/")) {
					mapper = KweConfiguration.get(KweScriptMappers.Blob.class);
					prefix = KweScriptMappers.Blob.prefix;
				}
			}
			
			// An id without a recognised prefix never reaches a mapper.
			if (prefix == null) {
				script = new KweScriptImpl(scriptOpening,id,KweUtils.Either.m.left("Unsupported prefix for " + id));
			} else {
				// The prefix matched, but KweConfiguration supplied no implementation for it.
				if (mapper == null) {
					// TODO : rajouter un message pour dire que l'id commence bien par le préfixe
					script = new KweScriptImpl(scriptOpening,id,KweUtils.Either.m.left("No mapper for " + id));
				} else {
					// Strips the matched prefix, e.g. "$Mem/abc" is passed on as "abc".
					script = mapper.getScriptFromParameter(scriptOpening,id.substring(prefix.length()));
				}
			}
			
		} else {
			script = new KweScriptImpl(scriptOpening,id,KweUtils.Either.m.left("No script id"));
		}
		
		return script;
	}
}
