package com.lanvebex.knowledge_itfs;

import java.io.Serializable;
import java.util.List;

/**
 * Errors of the last business rule run.
 */
public abstract class KweBRError implements Serializable {
	private static final long serialVersionUID = 1L;

	public abstract List<Throwable> getErrors();
}
