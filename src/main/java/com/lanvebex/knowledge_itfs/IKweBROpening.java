package com.lanvebex.knowledge_itfs;

public interface IKweBROpening extends IKweOpening {
	/**
	 * 1 for a validation opening.
	 */
	int getExecutionType();
}
