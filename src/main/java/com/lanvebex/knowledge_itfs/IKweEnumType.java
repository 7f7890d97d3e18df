/*
 * An IKweType that also lists its values as strings.
 */
package com.lanvebex.knowledge_itfs;

import java.util.List;

public interface IKweEnumType extends IKweType {
	List<String> getValues();
}
