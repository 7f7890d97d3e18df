// Stand-in for the host PLM server's client API: the in-memory server state that MQL commands are answered from.
package matrix.db;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.lanvebex.iPLMDictionaryPublicItf.InMemoryDictionary;

import matrix.util.MatrixException;
import matrix.util.Pattern;

/**
 * Admin objects (types, relationships, interfaces, programs, dimensions, expressions, projects),
 * plus the interpreter of the MQL commands the library sends. Fill it with the add methods below;
 * the stand-in dictionary (InMemoryDictionary) declares its classes and relation classes here.
 */
public class ServerState {
	private static ServerState instance = new ServerState();

	public static ServerState get() {
		return instance;
	}

	/** Replaces the state by an empty one: only the two system programs and the dictionary's types exist. */
	public static ServerState reset() {
		instance = new ServerState();
		InMemoryDictionary.get().declareTypes(instance);
		return instance;
	}

	/** One trigger of an admin object: event (create, delete...), kind (precommit, check...). */
	public static class Trigger {
		final String event;
		final String kind;
		final String program;
		final String input;

		Trigger(String event, String kind, String program, String input) {
			this.event = event.toLowerCase(Locale.ROOT);
			this.kind = kind.toLowerCase(Locale.ROOT);
			this.program = program;
			this.input = input == null ? "" : input;
		}

		String opening() {
			return capitalize(event) + capitalize(kind);
		}

		@Override
		public String toString() {
			return opening() + ":" + program + "(" + input + ")";
		}
	}

	/** An admin object. Fields that a kind does not use stay empty. */
	public static class AdminObject {
		final String kind;
		final String name;
		String derived = "";
		String pkg = "";
		final Map<String, String> properties = new LinkedHashMap<>();
		final List<Trigger> triggers = new ArrayList<>();
		/** Other selectable values: value (expression), type and relationship (interface), solution (project). */
		final Map<String, List<String>> values = new LinkedHashMap<>();
		/** Units of a dimension: name, label, offset, multiplier. */
		final List<String[]> units = new ArrayList<>();

		AdminObject(String kind, String name) {
			this.kind = kind;
			this.name = name;
		}

		public AdminObject setProperty(String property, String value) {
			properties.put(property, value);
			return this;
		}

		public AdminObject addTrigger(String event, String kind, String program, String input) {
			Trigger t = new Trigger(event, kind, program, input);
			triggers.removeIf(o -> o.event.equals(t.event) && o.kind.equals(t.kind));
			triggers.add(t);
			return this;
		}

		public AdminObject addUnit(String unit, String label, double offset, double multiplier) {
			units.add(new String[] { unit, label, Double.toString(offset), Double.toString(multiplier) });
			return this;
		}
	}

	private final Map<String, Map<String, AdminObject>> admin = new HashMap<>();
	private Path traceFile;

	public ServerState() {
		addProgram("emxDataSetupProgram");
		addProgram("emxPLMDictionaryProgram");
	}

	// ----------------------------------------------------------------------------------- filling

	private AdminObject add(String kind, String name) {
		AdminObject o = new AdminObject(kind, name);
		admin.computeIfAbsent(kind, k -> new LinkedHashMap<>()).put(name, o);
		return o;
	}

	public AdminObject addType(String name, String derived, String pkg) {
		AdminObject o = add("type", name);
		o.derived = derived == null ? "" : derived;
		o.pkg = pkg == null ? "" : pkg;
		return o;
	}

	public AdminObject addRelationship(String name, String derived) {
		AdminObject o = add("relationship", name);
		o.derived = derived == null ? "" : derived;
		return o;
	}

	/** typeScope / relationshipScope: names, or "all". */
	public AdminObject addInterface(String name, List<String> typeScope, List<String> relationshipScope) {
		AdminObject o = add("interface", name);
		o.values.put("type", new ArrayList<>(typeScope));
		o.values.put("relationship", new ArrayList<>(relationshipScope));
		return o;
	}

	public AdminObject addProgram(String name) {
		return add("program", name);
	}

	public AdminObject addDimension(String name) {
		return add("dimension", name);
	}

	public AdminObject addExpression(String name, String value) {
		AdminObject o = add("expression", name);
		o.values.put("value", new ArrayList<>(List.of(value)));
		return o;
	}

	/** A project (the last part of a context's role) and the solution it belongs to. */
	public AdminObject addProject(String name, String solution) {
		AdminObject o = add("project", name);
		o.values.put("solution", new ArrayList<>(List.of(solution)));
		return o;
	}

	public AdminObject getAdmin(String kind, String name) {
		return admin.getOrDefault(kind, Map.of()).get(name);
	}

	/** The privileged identity taken when a context is pushed. */
	public String getAgentUser() {
		return "User Agent";
	}

	// ------------------------------------------------------------------------------ interpreter

	/** Splits the template on blanks, then puts each $n argument in as one token. */
	static List<String> tokenize(String template, String... args) throws MatrixException {
		String t = template.trim();
		if (t.endsWith(";"))
			t = t.substring(0, t.length() - 1);
		List<String> tokens = new ArrayList<>();
		// A quoted name that holds blanks breaks into several tokens here, where MQL keeps it as
		// one word; only a $n argument reaches the command whole.
		for (String tok : t.trim().split("\\s+")) {
			if (tok.isEmpty())
				continue;
			if (tok.matches("\\$\\d+")) {
				int n = Integer.parseInt(tok.substring(1));
				if (args == null || n < 1 || n > args.length)
					throw new MatrixException("Missing value for " + tok);
				tokens.add(args[n - 1] == null ? "" : args[n - 1]);
			} else
				tokens.add(tok);
		}
		return tokens;
	}

	/** Runs one command; returns its output without a trailing newline. */
	public synchronized String execute(Context ctx, String template, String... args) throws MatrixException {
		List<String> tokens = tokenize(template, args);
		logTrace(tokens);
		if (tokens.isEmpty())
			throw new MatrixException("Empty command");
		String verb = tokens.get(0).toLowerCase(Locale.ROOT);
		switch (verb) {
		case "list":
		case "print":
			Result r = query(tokens);
			return render(r, r.dump);
		case "mod":
		case "modify":
			modify(tokens);
			return "";
		case "trace":
			return trace(tokens);
		case "compile":
			// This stub refuses compile, which MQL offers for programs.
			throw new MatrixException("Program compilation is not available on this server");
		default:
			// This stub knows only list, print, mod/modify, trace and compile, so other MQL verbs
			// such as add or delete fail with this error.
			throw new MatrixException("Unknown command: " + tokens.get(0));
		}
	}

	private static String kindOf(String token) throws MatrixException {
		String k = token.toLowerCase(Locale.ROOT);
		switch (k) {
		case "prog":
			return "program";
		case "type":
		case "relationship":
		case "interface":
		case "program":
		case "dimension":
		case "person":
		case "expression":
		case "project":
		case "property":
			return k;
		default:
			// This stub accepts far fewer admin kinds than MQL, so kinds such as attribute or
			// policy are refused here.
			throw new MatrixException("Unknown admin kind: " + token);
		}
	}

	private static String unquote(String name) {
		if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\""))
			return name.substring(1, name.length() - 1);
		return name;
	}

	/** A query: the matching objects and, per object, per select, its (label, value) pairs. */
	static class Result {
		final List<AdminObject> objects = new ArrayList<>();
		final List<List<List<String[]>>> rows = new ArrayList<>();
		final List<String> selects = new ArrayList<>();
		/** null: no dump; otherwise the separator or "tcl". */
		String dump;
		String text;
	}

	/** list|print kind [pattern] [select s...] [dump [sep]] */
	Result query(List<String> tokens) throws MatrixException {
		boolean print = tokens.get(0).equalsIgnoreCase("print");
		if (tokens.size() < 2)
			throw new MatrixException("Missing admin kind");
		String kind = kindOf(tokens.get(1));
		int i = 2;
		if (kind.equals("property"))
			return listProperty(tokens);
		String pattern = "*";
		if (i < tokens.size() && !tokens.get(i).equals("select") && !tokens.get(i).equals("dump"))
			pattern = unquote(tokens.get(i++));
		else if (print)
			throw new MatrixException("Missing name for print " + kind);
		Result r = new Result();
		if (i < tokens.size() && tokens.get(i).equals("select")) {
			for (i++; i < tokens.size() && !tokens.get(i).equals("dump"); i++)
				r.selects.add(tokens.get(i));
		}
		if (i < tokens.size() && tokens.get(i).equals("dump")) {
			r.dump = i + 1 < tokens.size() ? tokens.get(i + 1) : ",";
			i += 2;
		}
		if (i < tokens.size())
			throw new MatrixException("Unexpected token: " + tokens.get(i));
		Map<String, AdminObject> all = admin.getOrDefault(kind, Map.of());
		if (print) {
			AdminObject o = all.get(pattern);
			if (o == null)
				throw new MatrixException(capitalize(kind) + " '" + pattern + "' does not exist");
			r.objects.add(o);
		} else {
			Pattern p = new Pattern(pattern);
			for (AdminObject o : all.values())
				if (p.match(o.name))
					r.objects.add(o);
		}
		for (AdminObject o : r.objects) {
			List<List<String[]>> row = new ArrayList<>();
			for (String s : r.selects)
				row.add(select(o, s));
			r.rows.add(row);
		}
		return r;
	}

	/** list property name P: each admin object holding property P. */
	private Result listProperty(List<String> tokens) throws MatrixException {
		if (tokens.size() != 4 || !tokens.get(2).equals("name"))
			throw new MatrixException("Usage: list property name <name>");
		String prop = tokens.get(3);
		StringBuilder sb = new StringBuilder();
		for (String kind : new String[] { "type", "relationship", "interface", "program", "dimension" })
			for (AdminObject o : admin.getOrDefault(kind, Map.of()).values())
				if (o.properties.containsKey(prop))
					sb.append(prop).append(" on ").append(kind).append(' ').append(o.name)
							.append(" value ").append(o.properties.get(prop)).append('\n');
		Result r = new Result();
		r.text = sb.toString();
		return r;
	}

	private static String[] pair(String label, String value) {
		return new String[] { label, value };
	}

	private List<String[]> select(AdminObject o, String s) throws MatrixException {
		List<String[]> v = new ArrayList<>();
		if (s.equals("name"))
			v.add(pair(s, o.name));
		else if (s.equals("derived") && (o.kind.equals("type") || o.kind.equals("relationship")))
			v.add(pair(s, o.derived));
		else if (s.equals("package") && o.kind.equals("type"))
			v.add(pair(s, o.pkg));
		else if (s.startsWith("property[") && s.endsWith("].value"))
			v.add(pair(s, o.properties.getOrDefault(s.substring(9, s.length() - 7), "")));
		else if (s.equals("property"))
			o.properties.forEach((k, val) -> v.add(pair(s, k + " value " + val)));
		else if (s.startsWith("immediatetrigger") && (o.kind.equals("type") || o.kind.equals("relationship")))
			for (Trigger t : o.triggers) {
				switch (s) {
				case "immediatetrigger":
					v.add(pair(s, t.toString()));
					break;
				case "immediatetrigger.name":
					v.add(pair(s, t.program));
					break;
				case "immediatetrigger.opening":
					v.add(pair(s, t.opening()));
					break;
				case "immediatetrigger.input":
					v.add(pair(s, t.input));
					break;
				default:
					throw new MatrixException("Invalid select: " + s);
				}
			}
		else if (s.startsWith("unit") && o.kind.equals("dimension"))
			for (String[] u : o.units) {
				switch (s) {
				case "unit":
					v.add(pair(s, u[0]));
					break;
				case "unit.label":
					v.add(pair("unit[" + u[0] + "].label", u[1]));
					break;
				case "unit.offset":
					v.add(pair("unit[" + u[0] + "].offset", u[2]));
					break;
				case "unit.multiplier":
					v.add(pair("unit[" + u[0] + "].multiplier", u[3]));
					break;
				default:
					throw new MatrixException("Invalid select: " + s);
				}
			}
		else if (o.values.containsKey(s))
			for (String val : o.values.get(s))
				v.add(pair(s, val));
		else
			throw new MatrixException("Invalid select for " + o.kind + ": " + s);
		return v;
	}

	private static String render(Result r, String dump) {
		if (r.text != null)
			return stripEnd(r.text);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < r.objects.size(); i++) {
			AdminObject o = r.objects.get(i);
			List<List<String[]>> row = r.rows.get(i);
			if (r.selects.isEmpty() && dump == null) {
				sb.append(o.name).append('\n');
			} else if (dump == null) {
				sb.append(o.kind).append(' ').append(o.name).append('\n');
				for (List<String[]> values : row)
					for (String[] lv : values)
						sb.append("    ").append(lv[0]).append(" = ").append(lv[1]).append('\n');
			} else if (dump.equals("tcl")) {
				sb.append('{');
				for (int k = 0; k < row.size(); k++) {
					sb.append(k == 0 ? "{" : " {").append(r.selects.get(k));
					if (row.get(k).isEmpty())
						sb.append(" {}");
					for (String[] lv : row.get(k))
						sb.append(" {").append(tclEscape(lv[1])).append('}');
					sb.append('}');
				}
				sb.append("}\n");
			} else {
				List<String> flat = new ArrayList<>();
				if (row.isEmpty())
					flat.add(o.name);
				for (List<String[]> values : row)
					for (String[] lv : values)
						flat.add(lv[1]);
				sb.append(String.join(dump, flat)).append('\n');
			}
		}
		return stripEnd(sb.toString());
	}

	private static String tclEscape(String s) {
		return s.replace("\\", "\\\\").replace("{", "\\{").replace("}", "\\}");
	}

	private static String stripEnd(String s) {
		int n = s.length();
		while (n > 0 && Character.isWhitespace(s.charAt(n - 1)))
			n--;
		return s.substring(0, n);
	}

	static String capitalize(String s) {
		return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1).toLowerCase(Locale.ROOT);
	}

	/** Values of selects on one object (for MQLExecWithBindParams): multiple values joined by ','. */
	public synchronized Map<String, String> selectMap(List<String> tokens) throws MatrixException {
		Result r = query(tokens);
		if (r.objects.size() != 1)
			throw new MatrixException("Expected one object, found " + r.objects.size());
		Map<String, String> m = new LinkedHashMap<>();
		for (int k = 0; k < r.selects.size(); k++) {
			List<String> vals = new ArrayList<>();
			for (String[] lv : r.rows.get(0).get(k))
				vals.add(lv[1]);
			m.put(r.selects.get(k), String.join(",", vals));
		}
		return m;
	}

	/** mod kind name {property P value V | remove property P | add trigger E K prog [input I] | remove trigger E K}... */
	private void modify(List<String> tokens) throws MatrixException {
		if (tokens.size() < 3)
			throw new MatrixException("Missing object for modify");
		String kind = kindOf(tokens.get(1));
		String name = unquote(tokens.get(2));
		AdminObject o = getAdmin(kind, name);
		if (o == null)
			throw new MatrixException(capitalize(kind) + " '" + name + "' does not exist");
		int i = 3;
		while (i < tokens.size()) {
			String t = tokens.get(i);
			if (t.equals("property") && i + 3 < tokens.size() && tokens.get(i + 2).equals("value")) {
				o.properties.put(tokens.get(i + 1), tokens.get(i + 3));
				i += 4;
			} else if (t.equals("remove") && i + 2 < tokens.size() && tokens.get(i + 1).equals("property")) {
				o.properties.remove(tokens.get(i + 2));
				i += 3;
			} else if (t.equals("add") && i + 4 < tokens.size() && tokens.get(i + 1).equals("trigger") && hasTriggers(o)) {
				String input = null;
				int next = i + 5;
				if (next + 1 < tokens.size() && tokens.get(next).equals("input")) {
					input = tokens.get(next + 1);
					next += 2;
				}
				o.addTrigger(tokens.get(i + 2), tokens.get(i + 3), tokens.get(i + 4), input);
				i = next;
			} else if (t.equals("remove") && i + 3 < tokens.size() && tokens.get(i + 1).equals("trigger") && hasTriggers(o)) {
				Trigger gone = new Trigger(tokens.get(i + 2), tokens.get(i + 3), "", "");
				o.triggers.removeIf(x -> x.event.equals(gone.event) && x.kind.equals(gone.kind));
				i += 4;
			} else
				throw new MatrixException("Invalid modify clause at: " + t);
		}
	}

	private static boolean hasTriggers(AdminObject o) {
		return o.kind.equals("type") || o.kind.equals("relationship");
	}

	/** trace type T filename F | trace type T off */
	private String trace(List<String> tokens) throws MatrixException {
		if (tokens.size() == 4 && tokens.get(1).equals("type") && tokens.get(3).equals("off")) {
			traceFile = null;
			return "";
		}
		if (tokens.size() == 5 && tokens.get(1).equals("type") && tokens.get(3).equals("filename")) {
			String dir = System.getenv("MX_TRACE_FILE_PATH");
			traceFile = dir == null ? Paths.get(tokens.get(4)) : Paths.get(dir, tokens.get(4));
			return "";
		}
		throw new MatrixException("Invalid trace command");
	}

	private void logTrace(List<String> tokens) {
		if (traceFile == null)
			return;
		try {
			Files.write(traceFile, ("Start MQLCommand: " + String.join(" ", tokens) + "\n").getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			traceFile = null;
		}
	}
}
