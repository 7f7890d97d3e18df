/*
 * Defines one mapper interface per script id prefix; KweScriptMapper matches each prefix constant,
 * strips it and fetches the matching implementation from KweConfiguration.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweExecutionManager;

public class KweScriptMappers {
	public interface Base {
	    public IKweExecutionManager.IKweScript getScriptFromParameter(final String scriptOpening, final String script);
	}
	
	public interface Memory extends Base {
		public final static String prefix = "$Mem/";
	}
	
	public interface File extends Base {
		public final static String prefix = "$TestOnly/";
	}
	
	public interface Blob extends Base {
		public final static String prefix = "$Blob/";
	}
}
