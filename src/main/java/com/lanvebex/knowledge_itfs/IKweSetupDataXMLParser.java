/*
 * Gives the opening sets of the setup data, and finds a business rule opening by id across all of
 * them.
 */
package com.lanvebex.knowledge_itfs;

import java.util.List;
import java.util.Optional;

public interface IKweSetupDataXMLParser {
	/**
	 * Value of the SetupData Type attribute.
	 */
	enum Type {
		BusinessRule;

		/**
		 * Returns null for an unknown name.
		 */
		public static Type valueOfOrNull(String name) {
			// Matches the exact constant name, so a differently cased name gives null instead of
			// the exception that valueOf throws.
			for (Type t : values()) {
				if (t.name().equals(name)) {
					return t;
				}
			}
			return null;
		}
	}

	List<IKweOpeningSet> getOpeningSets(Object ctx);

	default Optional<IKweOpening> getBusinessRuleOpening(Object ctx, String openingId) {
		// Scans the sets in turn and returns the first match, or an empty Optional.
		return getOpeningSets(ctx).stream()
			.flatMap(set -> set.getBusinessRuleOpenings().stream())
			.filter(opening -> opening.getId().equals(openingId))
			.map(opening -> (IKweOpening)opening)
			.findFirst();
	}
}
