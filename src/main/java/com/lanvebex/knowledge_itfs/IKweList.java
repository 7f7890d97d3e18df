/*
 * A list of values that can be searched from a start position, and where items are inserted,
 * replaced, moved or removed by position.
 */
package com.lanvebex.knowledge_itfs;

/**
 * Positions are 1-based.
 */
public interface IKweList {
	int GetSize();

	IKweValue GetItem(int index);

	int FindItem(IKweValue value);

	int FindItem(IKweValue value, int start);

	boolean ReorderItem(int from, int to);

	boolean InsertItem(int index, IKweValue value);

	boolean ReplaceItem(int index, IKweValue value);

	boolean RemoveItem(int index);

	boolean RemoveAll();
}
