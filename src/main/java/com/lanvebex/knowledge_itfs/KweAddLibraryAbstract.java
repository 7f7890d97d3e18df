package com.lanvebex.knowledge_itfs;

/**
 * A library is built from its class name and then added with add.
 */
public abstract class KweAddLibraryAbstract {
	public void add(Object ctx) {
		addInternal(ctx);
	}

	protected abstract void addInternal(Object ctx);
}
