// Stand-in for the host PLM server's dictionary utilities: the language of a context.
package com.lanvebex.iPLMDictionaryUnification.util;

import matrix.db.Context;

public class IPLMDicoUtils {
	public static String getLanguageFromContext(Context ctx) {
		return ctx.getLocale().getLanguage();
	}
}
