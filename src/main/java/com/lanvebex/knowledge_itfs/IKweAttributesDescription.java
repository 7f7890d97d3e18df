/*
 * Lists attributes; the flag also asks for inherited ones, as in KweInstanceAdapter.
 */
package com.lanvebex.knowledge_itfs;

import java.util.List;

public interface IKweAttributesDescription {
	List<IKweAttribute> listAttributes(boolean withInherited);
}
