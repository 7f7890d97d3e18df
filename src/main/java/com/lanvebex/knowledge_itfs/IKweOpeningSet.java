/*
 * Groups openings under an id.
 */
package com.lanvebex.knowledge_itfs;

import java.util.List;
import java.util.stream.Collectors;

public interface IKweOpeningSet {
	String getId();

	List<IKweOpening> getOpenings();

	/**
	 * Keeps only the IKweBROpening members, in their order, in a new list.
	 */
	default List<IKweBROpening> getBusinessRuleOpenings() {
		return getOpenings().stream()
			.filter(opening -> opening instanceof IKweBROpening)
			.map(opening -> (IKweBROpening)opening)
			.collect(Collectors.toList());
	}
}
