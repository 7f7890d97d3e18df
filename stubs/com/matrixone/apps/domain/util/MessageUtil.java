// Stand-in for the host PLM server's platform services: messages from the resource bundles on the classpath.
package com.matrixone.apps.domain.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import matrix.db.Context;

public class MessageUtil {
	/**
	 * The text of key in the bundle for the locale, formatted with args; the key itself when the
	 * bundle or the key is missing.
	 */
	public static String getMessage(Context ctx, String objectId, String key, Object[] args, String unused, Locale locale, String bundle) {
		String pattern;
		try {
			pattern = ResourceBundle.getBundle(bundle, locale == null ? Locale.getDefault() : locale).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
		return args == null || args.length == 0 ? pattern : MessageFormat.format(pattern, args);
	}
}
