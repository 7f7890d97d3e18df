// Stand-in for the host PLM server's platform services: texts from the resource bundles on the classpath.
package com.matrixone.apps.domain.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import matrix.db.Context;

public class EnoviaResourceBundle {
	/**
	 * The text of key in the bundle for the locale; the very key object when the bundle or the key
	 * is missing, as the callers compare by identity.
	 */
	public static String getProperty(Context ctx, String bundle, Locale locale, String key) {
		try {
			return ResourceBundle.getBundle(bundle, locale == null ? Locale.getDefault() : locale).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	/**
	 * The text of an attribute in the framework's bundle for the language; the framework key when
	 * it has none.
	 */
	public static String getAttributeI18NString(Context ctx, String key, String language) {
		Locale locale = language == null ? null : Locale.forLanguageTag(language);
		return getProperty(ctx, "emxFrameworkStringResource", locale, "emxFramework.Attribute." + key);
	}
}
