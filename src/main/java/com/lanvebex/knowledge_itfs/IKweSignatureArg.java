package com.lanvebex.knowledge_itfs;

public interface IKweSignatureArg {
	String getName();

	/**
	 * "In", "Out" or "InOut".
	 */
	String getMode();

	IKweType getType();
}
