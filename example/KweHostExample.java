/*
 * Command-line driver with two modes, chosen by the first argument, that share one Context and the
 * pairs parser. The run mode reads an EKL file, builds one typed value per parameter in its header
 * from name=value arguments, evaluates the text and prints the values and the collected errors.
 * The rule mode registers a class with one String attribute per given pair, fills an instance of
 * it, runs the named opening as a validation or a rule, and prints the return code, the attributes
 * and any errors.
 */
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.lanvebex.iPLMDictionaryPublicItf.InMemoryDictionary;
import com.lanvebex.knowledge_impls.KweDictionary;
import com.lanvebex.knowledge_impls.KweError;
import com.lanvebex.knowledge_impls.KweErrorManager;
import com.lanvebex.knowledge_impls.KweExpression;
import com.lanvebex.knowledge_impls.KweParseError;
import com.lanvebex.knowledge_impls.KweValueFactory;
import com.lanvebex.knowledge_itfs.IKweAttribute;
import com.lanvebex.knowledge_itfs.IKweBRServices;
import com.lanvebex.knowledge_itfs.IKweDictionary;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweSetupDataXMLParser;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.IKweValueFactory;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;

import matrix.db.Context;

/**
 * Plays the host PLM server's part, and no more: it makes the server's Context, fills the stand-in
 * dictionary with what a run needs, and calls the library as the host does.
 *   run <file.ekl> [name=value ...]
 *   rule <knowledge dir> <opening id> <type> [attribute=value ...]
 */
public class KweHostExample
	{
	/**
	 * Matches one parameter of a program header, such as x : #In Real or y : #Out "Length". Group
	 * 1 is the name and group 2 the type word without quotes; only word characters count, so a
	 * type name with spaces is not matched.
	 */
	private static final Pattern ARG = Pattern.compile("(\\w+)\\s*:\\s*#(?:In|Out|InOut)\\s*\"?(\\w+)\"?");

	public static void main (String[] args) throws Exception
		{
		// The length checks come before each mode runs, so the args[1..3] each mode reads exist;
		// any other input prints the usage.
		if (args.length >= 2 && args[0].equals("run")) run(args);
		else if (args.length >= 4 && args[0].equals("rule")) rule(args);
		else System.out.println("usage: run <file.ekl> [name=value ...] | rule <knowledge dir> <opening id> <type> [attribute=value ...]");
		}

	private static Context context ()
		{
		return new Context("Alice", "ctx::Designer.Company.Standard", "vplm", null);
		}

	private static void run (String[] args) throws Exception
		{
		Context ctx = context();
		String text = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
		Map<String, String> given = pairs(args, 2);
		IKweDictionary dico = KweInterfacesServices.getKweDictionary();
		IKweValueFactory factory = KweInterfacesServices.getKweValueFactory();
		// The header ends at the first ')' in the text. If there is none, indexOf gives -1, the
		// header is empty and no parameters are found.
		String header = text.substring(0, text.indexOf(')') + 1);
		List<String> names = new ArrayList<>();
		List<IKweValue> values = new ArrayList<>();
		Matcher m = ARG.matcher(header);
		while (m.find())
			{
			// A parameter with no given value gets an empty string, which the switch turns into 0,
			// 0, false, "" or a null magnitude. A given value that does not parse as a number
			// throws NumberFormatException.
			String v = given.getOrDefault(m.group(1), "");
			names.add(m.group(1));
			values.add(switch (m.group(2))
				{
				case "Real" -> factory.createReal(ctx, v.isEmpty() ? 0 : Double.parseDouble(v));
				case "Integer" -> factory.createInteger(ctx, v.isEmpty() ? 0 : Integer.parseInt(v));
				case "Boolean" -> factory.createBoolean(ctx, Boolean.parseBoolean(v));
				case "String" -> factory.createString(ctx, v);
				// Any other type name is looked up in the dictionary and handed a Double, so a
				// non-empty value for such a type must parse as a number.
				default -> dico.findType(ctx, m.group(2)).createValue(ctx, v.isEmpty() ? null : Double.valueOf(v));
				});
			}
		KweErrorManager errors = KweErrorManager.getManager();
		// Errors from parsing and evaluation are read back from the manager with search while the
		// scope opened here is still open. The finally block closes that scope even when
		// evaluation throws.
		errors.kweTry();
		try
			{
			KweExpression expression = KweDictionary.createVolatileExpression(ctx, text);
			expression.evaluate(ctx, values.toArray(new IKweValue[0]));
			// Values are printed from the same objects passed to evaluate, in header order, so
			// they show whatever state evaluation left in them.
			for (int i = 0; i < names.size(); i++)
				System.out.println(names.get(i) + " = " + values.get(i));
			for (KweError e : errors.search(KweError.class))
				System.out.println(e instanceof KweParseError p
					? "parse error at line " + p.getLine() + ", column " + p.getColumn() + ": " + p.getMessage()
					: "evaluation error: " + e.getMessage());
			}
		finally
			{
			errors.kweEndTry();
			}
		}

	private static void rule (String[] args) throws Exception
		{
		// The knowledge directory is set, as an absolute path, before the dictionary and rule
		// services are obtained below.
		System.setProperty("CATKnowledgePath", Paths.get(args[1]).toAbsolutePath().toString());
		Context ctx = context();
		String opening = args[2];
		Map<String, String> attributes = pairs(args, 4);
		IKweDictionary dico = KweInterfacesServices.getKweDictionary();
		// The package and class are registered before findType, so the dictionary can resolve the
		// type by name. Every attribute is typed String, to match the createString values set
		// below.
		InMemoryDictionary.get().addPackage("Example", InMemoryDictionary.REGULAR);
		InMemoryDictionary.ClassEntity c = InMemoryDictionary.get().addClass(args[3], null, "Example");
		for (String a : attributes.keySet()) c.addAttribute(new InMemoryDictionary.Attribute(a, "String"));
		IKweType type = dico.findType(ctx, args[3]);
		IKweValueFactory factory = KweInterfacesServices.getKweValueFactory();
		IKweInstance fact = ((KweValueFactory) factory).createInstanceFromType(ctx, type, null);
		for (Map.Entry<String, String> a : attributes.entrySet())
			fact.setValue(ctx, a.getKey(), factory.createString(ctx, a.getValue()));
		IKweBRServices services = KweInterfacesServices.getBRServices();
		// The opening runs as a validation when any opening set has a business-rule opening with
		// this id and execution type 1. Otherwise, including when no opening matches, it runs as a
		// rule.
		boolean validation = ((IKweSetupDataXMLParser) services).getOpeningSets(ctx).stream()
			.flatMap(s -> s.getBusinessRuleOpenings().stream())
			.anyMatch(o -> o.getId().equals(opening) && o.getExecutionType() == 1);
		IKweInstance parameters = services.generateContext(ctx, ctx.getUser(), opening, ctx.getUser(), "Designer", "Standard", "Company");
		int rc = validation ? services.executeValidationService(ctx, opening, fact, parameters)
			: services.executeRuleService(ctx, opening, fact, parameters);
		System.out.println("return code = " + rc);
		// Attributes are read back from the instance after execution, so values written by the
		// rule show here.
		for (IKweAttribute a : type.getAttributes(false).values())
			System.out.println(a.getName() + " = " + fact.getValue(ctx, a.getName()));
		if (validation) System.out.println("Message = " + parameters.getValue(ctx, "Message"));
		for (Throwable t : services.getLastErrorMessage().getErrors())
			System.out.println("error: " + t.getMessage());
		}

	/**
	 * Collects name=value arguments from index from onward, in order. An argument with no '=', or
	 * starting with '=', is skipped, and a later duplicate name overwrites the earlier value. Only
	 * the first '=' splits, so a=1=2 gives a -> 1=2.
	 */
	private static Map<String, String> pairs (String[] args, int from)
		{
		Map<String, String> r = new java.util.LinkedHashMap<>();
		for (int i = from; i < args.length; i++)
			{
			int eq = args[i].indexOf('=');
			if (eq > 0) r.put(args[i].substring(0, eq), args[i].substring(eq + 1));
			}
		return r;
		}
	}
