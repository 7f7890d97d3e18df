// Stand-in for the host PLM server's client API: glob pattern ('*' any text, '?' one character).
package matrix.util;

public class Pattern {
	private final String pattern;

	public Pattern(String pattern) {
		this.pattern = pattern == null ? "" : pattern;
	}

	public boolean match(String text) {
		return text != null && match(text, 0, 0);
	}

	private boolean match(String t, int ti, int pi) {
		while (pi < pattern.length()) {
			char c = pattern.charAt(pi);
			if (c == '*') {
				for (int k = ti; k <= t.length(); k++)
					if (match(t, k, pi + 1))
						return true;
				return false;
			}
			if (ti >= t.length() || (c != '?' && c != t.charAt(ti)))
				return false;
			ti++;
			pi++;
		}
		return ti == t.length();
	}
}
