// Stand-in for the host PLM server's client API: date text parsing and the user's date format.
package matrix.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import matrix.db.Context;

public class DateFormatUtil {
	private static final String[] GENERIC = { "yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy/MM/dd HH:mm:ss",
			"MM/dd/yyyy hh:mm:ss a", "MM/dd/yyyy HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd", "MM/dd/yyyy" };

	public static Date parseGeneric(String text) throws MatrixException {
		for (String f : GENERIC) {
			SimpleDateFormat df = new SimpleDateFormat(f, Locale.US);
			df.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = df.parse(text.trim(), pos);
			if (d != null && pos.getIndex() == text.trim().length())
				return d;
		}
		throw new MatrixException(new ParseException("Unparseable date: " + text, 0));
	}

	public static SimpleDateFormat initDateFormat(Context ctx) throws MatrixException {
		Locale l = ctx == null || ctx.getLocale() == null ? Locale.getDefault() : ctx.getLocale();
		return new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", l);
	}
}
