/*
 * Decides whether code runs on premise or on a cloud development or production tenant, and loads
 * per-package cloud declarations from properties resources. getAuthoringTenantContext reads
 * environment variables and, when asked, an MQL expression, and the two is-methods turn its answer
 * into booleans. updatePackageForCloud parses "/knowledge/libraries/<pkg>.properties" into
 * function, method and computed-attribute entries built by the make factories. Each entry is
 * closed by checkAndUpdateCloudPropertiesList, which keeps only complete ones.
 * ForCloudDeclarationUpdate is a dictionary listener that gathers the types and signatures one
 * thread adds, and CloudDeclaration holds a signature's visibility and argument categories, read
 * by isSignatureCloudVisibleInUI.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.iPLMDictionaryEnvItf.IPLMDictionaryEnvUtils;
import com.lanvebex.knowledge_itfs.IKweSignature;
import com.lanvebex.knowledge_itfs.IKweSignatureArg;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.matrixone.jsystem.util.Sys;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.db.MQLCommand;

@SuppressWarnings("resource")
public class KweCloudUtils {

	public static final String xmlVisibilityAttribute = "CloudVisibility"; // xml attribute used for the definition of cloud visibility.
	public static final String sBusinessRulesExpr = "BusinessRules";
	public static final String sBusinessRules_LegacyCompatibility = "LegacyCompatibility";
	public static final String sBusinessRules_AllowPrecommit = "AllowPrecommit";

	public enum TenantAuthoring {
		ON_PREMISE,
		CLOUD_DEV,
		CLOUD_PROD,
	}

	/**
	 * Resolves the tenant in a fixed priority. EKL_FOR_CLOUD, when set, decides alone: "DEV" gives
	 * CLOUD_DEV, while "1", "PRD" and any other value give CLOUD_PROD. Next,
	 * FORBIDDEN_BYPASS_EKL_FOR_CLOUD_EXPRESSION names an expression whose value "OnPremise", "DEV"
	 * or "PRD" maps directly. Last, a multi-tenant flag of TRUE (any case) or a set bypass
	 * variable gives a cloud tenant; everything else yields ON_PREMISE.
	 */
	public static TenantAuthoring getAuthoringTenantContext(Object context) {
		final String		multiTenant = Sys.getEnvEx("MX_IS_MULTI_TENANT_SYSTEM");
		final String		forbiddenBypass = Sys.getEnvEx("FORBIDDEN_BYPASS_EKL_FOR_CLOUD_EXPRESSION");
		final String		noTrigger = Sys.getEnvEx("NO_ER_GENERIC_BL");
		final String		eklForVCloud = Sys.getEnvEx("EKL_FOR_CLOUD");
		
		if (eklForVCloud != null) {
			switch (eklForVCloud) {
				case "1", "PRD":
					return (TenantAuthoring.CLOUD_PROD);
				case "DEV":
					return (TenantAuthoring.CLOUD_DEV);
				default:
					return (TenantAuthoring.CLOUD_PROD);
			}
		}
		
		if (forbiddenBypass != null) {
			try	{
				// Lists the named expression, selecting only its value with "|" as dump separator.
				// An unknown value, a null result that makes the switch throw, or any query error
				// is absorbed, so the multi-tenant rule is tried next.
				final String		sExprValue = MQLCommand.exec((Context)context, "list expression $1 select $2 dump $3", new String[] { forbiddenBypass, "value", "|"});
				switch (sExprValue) {
					case "OnPremise":
						return (TenantAuthoring.ON_PREMISE);
					case "DEV":
						return (TenantAuthoring.CLOUD_DEV);
					case "PRD":
						return (TenantAuthoring.CLOUD_PROD);
				}
			}
			catch (final Exception e) {
			}
		}
		
		return (KweUtils.Try.m.of(() -> {
			try {
				if ((multiTenant != null && multiTenant.equalsIgnoreCase("TRUE")) || forbiddenBypass != null) {
					// Authoring availability separates a development tenant from production; an
					// exception here returns ON_PREMISE even in multi-tenant mode.
					if (IPLMDictionaryEnvUtils.isAuthoringAvailable((Context)context))
						return (TenantAuthoring.CLOUD_DEV);
					else
						return (TenantAuthoring.CLOUD_PROD);
				}
				
				return (TenantAuthoring.ON_PREMISE);
			}
			catch (final Exception e) {
			}
			
			return (TenantAuthoring.ON_PREMISE);
		}).get());
	}

	/**
	 * True for both cloud tenant kinds.
	 */
	public static boolean isCloudContext(Object context) {
		return (getAuthoringTenantContext(context) != TenantAuthoring.ON_PREMISE);
	}

	/**
	 * False only for CLOUD_PROD, so an on-premise context also counts as an authoring one.
	 */
	public static boolean isAuthoringTenantContext(Object context) {
		final TenantAuthoring		authoringTenant = getAuthoringTenantContext(context);
		return ((authoringTenant == TenantAuthoring.CLOUD_DEV) || (authoringTenant == TenantAuthoring.ON_PREMISE));
	}
	
	/**
	 * Returns true for every context, so ForCloudDeclarationUpdate records whenever it is given a
	 * Context.
	 */
	public static boolean isExecutionControlPossible(Object context) {
		return (true);
	}
	
	/**
	 * A non-null signature must be a KweSignatureBase or the cast throws ClassCastException.
	 * Returns true only when a declaration exists with visibility Visible, so Hidden, Forbidden
	 * and undeclared signatures are all excluded.
	 */
	public static boolean isSignatureCloudVisibleInUI(IKweSignature for_cloud_sig) {
		if (for_cloud_sig == null)
			return (false);
		
		final CloudDeclaration	cdecl = ((KweSignatureBase)for_cloud_sig).getCloudDeclaration();
		
		return (cdecl != null && KweCloudUtils.V.Visible == cdecl.visibility);
	}
	
	
	enum V {
		Visible,
		Hidden,
		Forbidden
	}
	
	/**
	 * Maps the exact, case-sensitive names and returns null for any other text, which callers
	 * treat as invalid; a null argument makes the switch throw NullPointerException.
	 */
	static V string2V(final String sV) {
		V		v = null;

		switch (sV) {
			case "Visible" -> v = V.Visible;
			case "Hidden" -> v = V.Hidden;
			case "Forbidden" -> v = V.Forbidden;
		}
		
		return (v);
	}
	

	enum C {
		LocalCPU,
		ConstantRead,
		NonConstantRead,
		Modify,
		Forbidden
	}
	
	/**
	 * Same contract as string2V, for argument categories: exact names only, null for anything
	 * else.
	 */
	static C string2C(final String s) {
		C		c = null;

		switch (s) {
			case "LocalCPU" -> c = C.LocalCPU;
			case "ConstantRead" -> c = C.ConstantRead;
			case "NonConstantRead" -> c = C.NonConstantRead;
			case "Modify" -> c= C.Modify;
			case "Forbidden" -> c = C.Forbidden;
		}
		
		return (c);
	}

	
	
	// class to store cloud properties
	static class CloudDeclaration {
		/**
		 * Keeps the given array reference as is; positions match the signature's argument order.
		 */
		CloudDeclaration(final V vis, final C[] args) {
			this.visibility = vis;
			this.arguments = args;
		}
		
		/**
		 * For example "V=Visible,A=[LocalCPU, Modify]".
		 */
		public String toString() {
			return ("V=" + this.visibility + ",A=" + Arrays.toString(this.arguments));
		}
		
		public final V visibility;
		public final C[] arguments;
	}
	
	
	// collects the types and signatures added to the dictionary by the creating thread
	static class ForCloudDeclarationUpdate implements KweDictionary.IKweDictionaryListener {

		/**
		 * Remembers the creating thread; the cloud flag is false unless context is a Context, in
		 * which case isExecutionControlPossible decides.
		 */
		ForCloudDeclarationUpdate(Object context) {
			_th = Thread.currentThread();
			_isCloud = ((context instanceof Context) ? KweCloudUtils.isExecutionControlPossible((Context)context) : false);
		}

		@Override
		public void typeAdded(IKweType subtype) {
			// Events from other threads are ignored, so the plain ArrayLists are only written by
			// the creating thread. Null types are skipped, while signatures are added even when
			// null.
			if (_isCloud && Thread.currentThread() == _th && subtype != null)
				types.add(subtype);
		}

		@Override
		public void methodAdded(IKweType forType, IKweSignature sig) {
			if (_isCloud && Thread.currentThread() == _th)
				signatures.add(sig);
		}
		
		@Override
		public void functionAdded(IKweSignature sig) {
			if (_isCloud && Thread.currentThread() == _th)
				signatures.add(sig);
			}

		@Override
		public void tenantUpdate(String tenant) {
			// Tenant, library and constant events carry nothing this collector keeps, so they are
			// no-ops.
			;
		}
		
		@Override
		public void loadLibraryStart(String libname) {
			;
		}
		
		@Override
		public void loadLibraryEnd(String libname) {
			;
		}
		
		@Override
		public void constantAdded(String name, IKweValue value) {
			;
		}
		
		private final Thread	_th;
		private final boolean	_isCloud;
		final List<IKweSignature>	signatures = new ArrayList<IKweSignature>();
		final List<IKweType>			types = new ArrayList<IKweType>();
	};
	

	
	
	
	// Declarations in properties files
	static class CloudProperties {
		/**
		 * The base answers are all false or null; each subclass overrides only its own kind, so
		 * callers test isX before using the matching accessor, which otherwise returns null.
		 */
		public boolean isFunction() {
			return (false);
		}
		
		public boolean isMethod() {
			return (false);
		}
		
		public boolean isFunctionOrMethod() {
			return (false);
		}
		
		public boolean isAttribute() {
			return (false);
		}

		public FunctionCloudProperties function() {
			return (null);
		}

		public MethodCloudProperties method() {
			return (null);
		}
		
		public FunctionOrMethodCloudProperties functionOrMethod() {
			return (null);
		}
		
		public AttributeCloudProperties attribute() {
			return (null);
		}
	}
	
	abstract static class FunctionOrMethodCloudProperties extends CloudProperties {
		/**
		 * Instances come only from makeFunction and makeMethod. v stays null until a Visibility
		 * line sets it, args maps each argument number as written in the file to its category, and
		 * checked_args stays null until validation fills it by position.
		 */
		private FunctionOrMethodCloudProperties(String signature) {
			this.sig = signature;
			this.v = null;
			this.args = new HashMap<Integer, C>();
			this.checked_args = null;
		}
		
		@Override
		public boolean isFunctionOrMethod() {
			return (true);
		}
		
		@Override
		public FunctionOrMethodCloudProperties functionOrMethod() {
			return (this);
		}
		
		@Override
		public String toString() {
			return (this.sig + " -> " + this.v + ":" + Arrays.toString(this.checked_args));
		}
		
		public final String sig;
		public V v;
		public final Map<Integer, C> args;
		public C[] checked_args;
	}

	static class FunctionCloudProperties extends FunctionOrMethodCloudProperties {
		private FunctionCloudProperties(String signature) {
			super(signature);
		}
		
		@Override
		public boolean isFunction() {
			return (true);
		}
		
		@Override
		public FunctionCloudProperties function() {
			return (this);
		}
	}

	static class MethodCloudProperties extends FunctionOrMethodCloudProperties {
		private MethodCloudProperties(String signature) {
			super(signature);
		}
		
		@Override
		public boolean isMethod() {
			return (true);
		}
		@Override
		public MethodCloudProperties method() {
			return (this);
		}
	}

	static class AttributeCloudProperties extends CloudProperties {
		/**
		 * c stays null until a Category line sets it; validation rejects an attribute whose
		 * category is still null.
		 */
		private AttributeCloudProperties(final String type, final String attr) {
			this.typename = type;
			this.attrname = attr;
			this.c = null;
		}
		
		@Override
		public boolean isAttribute() {
			return (true);
		}
		
		@Override
		public AttributeCloudProperties attribute() {
			return (this);
		}
		
		@Override
		public String toString() {
			return (this.typename + "." + this.attrname);
		}
		
		public final String typename;
		public final String attrname;
		public C c;
	}
	

	static CloudProperties makeFunction(String signature) {
		return (new FunctionCloudProperties(signature));
	}

	static CloudProperties makeMethod(String signature) {
		return (new MethodCloudProperties(signature));
	}

	static CloudProperties makeAttribute(final String typename, final String attrname) {
		return (new AttributeCloudProperties(typename, attrname));
	}
	
	/**
	 * Builds the name followed by "@" and each argument type name, so a function Sum taking two
	 * Real arguments gives "Sum@Real@Real", the same separator checkAndUpdateCloudPropertiesList
	 * counts.
	 */
	public static String fct2string(IKweSignature sig) {
		StringBuffer buffer = new StringBuffer(sig.getName());
		IKweSignatureArg[] margs = sig.getArgs();
		
		for (IKweSignatureArg arg : margs)
			buffer.append('@').append(arg.getType().getName());
		
		return (buffer.toString());
	}
	
	
	/**
	 * Validates one finished entry and appends it only when complete; on any problem it writes a
	 * dictionary trace or simply drops it. Attributes need a non-null category. Functions and
	 * methods need a visibility and exactly one valid category per argument, placed by position in
	 * checked_args.
	 */
	static void checkAndUpdateCloudPropertiesList(Object context, List<KweCloudUtils.CloudProperties> cloudprop_list, KweCloudUtils.CloudProperties cloudprop) {
		int argcount = 0;
		int min = 0;
		
		if (cloudprop.isFunctionOrMethod()) {
			KweCloudUtils.FunctionOrMethodCloudProperties	fmprop = cloudprop.functionOrMethod();

			if (fmprop.v == null) {
				KweDictionary.printDicoTrace(context, "Invalid visiblity for: {}", fmprop);
				return;
			}
			
			// Sized by the number of declared argument lines, not by the signature; numbers
			// outside the signature's range are caught below.
			C[] argCategories = new C[fmprop.args.size()];
			int pos = 0;
			// Counts '@' separators: "Sum@Real@Real" gives argcount 2.
			for ( ;; ++pos) {
				pos = fmprop.sig.indexOf('@', pos);
				if (pos < 0)
					break;
				++argcount;
			}
			// A trailing "@..." gets no category of its own: "Print@String@..." counts 1.
			if (fmprop.sig.endsWith("@..."))
				--argcount;

			// Fewer declared arguments than signature arguments means at least one position has no
			// category.
			if (argcount > argCategories.length) {
				KweDictionary.printDicoTrace(context, "Missing argument(s) for: {}", fmprop);
				return;
			}

			for (Map.Entry<Integer, C> kv : fmprop.args.entrySet()) {
				final int iarg = kv.getKey();

				// Functions number arguments 1 to argcount, methods 0 (the This entry) to argcount
				// - 1. For "Sum@Real@Real", keys 1 and 2 are valid for a function and 0 and 1 for
				// a method; the -1 left by an unparsable number always fails here.
				if ((fmprop.isMethod() && iarg < min) || (fmprop.isMethod() == false && iarg <= min) || iarg > argcount - (fmprop.isMethod() ? 1 : 0)) {
					KweDictionary.printDicoTrace(context, "Invalid number in {} for: Arg{}", fmprop.sig, iarg);
					argCategories = null;
					break;
				}
				
				// Shifts function numbers down by one so both kinds fill positions 0 to argcount -
				// 1. A null category, already traced while parsing, drops the whole entry.
				argCategories[iarg - (fmprop.isMethod() ? 0 : 1)] = kv.getValue();
				if (argCategories[iarg - (fmprop.isMethod() ? 0 : 1)] == null) {
					argCategories = null;
					break;
				}
			}

			// Any empty position is reported, and the entry is accepted only when every position
			// is filled.
			if (argCategories != null) {
				boolean fok = true;
				for (pos = 0; pos < argCategories.length; ++pos) {
					if (argCategories[pos] == null) {
						KweDictionary.printDicoTrace(context, "Missing arg #{} for {}", pos, fmprop.sig);
						fok = false;
					}
				}
				if (fok) {
					fmprop.checked_args = argCategories;
					cloudprop_list.add(fmprop);
				}
			}
		}
		else if (cloudprop.isAttribute()) {
			if (cloudprop.attribute().c == null) {
				KweDictionary.printDicoTrace(context, "Invalid category for: {}", cloudprop);
				return;
			}
			cloudprop_list.add(cloudprop);
		}
	}

	/**
	 * Parses the package's cloud properties resource into validated entries. A Function.Signature,
	 * Method.Signature or ComputedAttribute.Name line closes and validates the current entry and
	 * starts the next; the lines after it fill that entry. Each value may be set once, and repeats
	 * are refused with a trace. A missing resource makes the reader constructor throw, which is
	 * caught and traced, returning an empty list; an error mid-file returns the entries already
	 * accepted.
	 */
	static List<KweCloudUtils.CloudProperties> updatePackageForCloud(Object context, String pkgname) {
		final List<CloudProperties>		cloudprop_list = new ArrayList<CloudProperties>();
		
		try (
			final BufferedReader	br = new BufferedReader(new InputStreamReader(KweCloudUtils.class.getResourceAsStream("/knowledge/libraries/" + pkgname + ".properties")));
		) {
			String				line;
			KweCloudUtils.CloudProperties		cloudprop = null;
			// Counts every physical line from 1, comment lines included, for trace messages.
			int					nline = 0;
			
			while ((line = br.readLine()) != null) {
				if (line == null)
					continue;
				
				++nline;
				if (line.startsWith("#"))
					continue;

				final int eq = line.indexOf('=');
				// A line without "=", or starting with it, is no key-value pair; non-blank ones
				// are traced and discarded.
				if (eq > 0) {
					final String key = line.substring(0, eq).trim();
					
					if (key.equals("Function.Signature") || key.equals("Method.Signature")) {
						final String sig = line.substring(eq + 1).trim();
						
						// Closes the previous entry before replacing it, so the last entry needs
						// the separate check after the loop.
						if (cloudprop != null)
							KweCloudUtils.checkAndUpdateCloudPropertiesList(context, cloudprop_list, cloudprop);
						
						cloudprop = (key.equals("Function.Signature") ? makeFunction(sig) : makeMethod(sig));
					}
					else if (key.equals("Function.Visibility") || key.equals("Method.Visibility")) {
						// A Visibility line before any entry has nothing to fill and is skipped
						// without a trace.
						if (cloudprop == null)
							continue;
						
						final String svis = line.substring(eq + 1).trim();
						final V v = string2V(svis);
						
						if (v == null) {
							KweDictionary.printDicoTrace(context, "Invalid visibility '{}' at line #{} for {}", svis, nline, cloudprop);
							continue;
						}
						
						// The key prefix must match the entry kind; for example a
						// Method.Visibility under a function, or any visibility under an
						// attribute, is only traced.
						if (cloudprop.isFunction() && key.equals("Function.Visibility")) {
							if (cloudprop.function().v != null) {
								KweDictionary.printDicoTrace(context, "Denied function visibility change at line #{} for {}", nline, cloudprop);
								continue;
							}
							cloudprop.function().v = v;
						}
						else if (cloudprop.isMethod() && key.equals("Method.Visibility")) {
							if (cloudprop.method().v != null) {
								KweDictionary.printDicoTrace(context, "Denied method visibility change at line #{} for {}", nline, cloudprop);
								continue;
							}
							cloudprop.method().v = v;
						}
						else
							KweDictionary.printDicoTrace(context, "Not a function or method at line #{}", nline);
					}
					else if (key.startsWith("Function.Arg") || key.startsWith("Method.Arg")) {
						if (cloudprop == null)
							continue;
						
						final String scat = line.substring(eq + 1).trim();
						int iarg = -1;
						C c = null;
						
						try {
							// The number follows the prefix directly: "Function.Arg2" gives 2. A
							// non-number leaves iarg at -1 and c null.
							iarg = Integer.parseInt(key.substring(key.startsWith("Function.Arg") ? "Function.Arg".length() : "Method.Arg".length()));
							
							if (iarg <= 0) {
								KweDictionary.printDicoTrace(context, "Invalid argument number (<= 0) at line #{} for {}", nline, cloudprop);
							}
							else {
								c = string2C(scat);
								if (c == null)
									KweDictionary.printDicoTrace(context, "Invalid category '{}' at line #{} for {}", scat, nline, cloudprop);
							}
						}
						catch (Exception e) {
							KweDictionary.printDicoTrace(context, "Not a number in declaration at line #{} for {}", nline, cloudprop);
						}
						
						// Invalid numbers and categories are still stored with a null category, so
						// validation rejects the entry and a second line for the same number is
						// refused.
						if (key.startsWith("Function.Arg") && cloudprop.isFunction()) {
							if (cloudprop.function().args.containsKey(iarg)) {
								KweDictionary.printDicoTrace(context, "Denied function argument change at line #{} for {}", nline, cloudprop);
								continue;
							}
							cloudprop.function().args.put(iarg, c);
						}
						else if (key.startsWith("Method.Arg") && cloudprop.isMethod()) {
							if (cloudprop.method().args.containsKey(iarg)) {
								KweDictionary.printDicoTrace(context, "Denied method argument change at line #{} for {}", nline, cloudprop);
								continue;
							}
							cloudprop.method().args.put(iarg, c);
						}
						else
							KweDictionary.printDicoTrace(context, "No current function or method ({}) at line #{}", cloudprop, nline);
					}
					else if (key.equals("Method.This")) {
						if (cloudprop == null)
							continue;
						
						if (cloudprop.isMethod() == false) {
							KweDictionary.printDicoTrace(context, "Not a method ({}) at line #{}", cloudprop, nline);
							continue;
						}

						final String scat = line.substring(eq + 1).trim();
						C c = string2C(scat);
						if (c == null)
							KweDictionary.printDicoTrace(context, "Invalid category '{}' at line #{} for {}", scat, nline, cloudprop);
						
						// This is stored under argument number 0, the slot validation reserves for
						// methods.
						if (cloudprop.method().args.containsKey(0)) {
							KweDictionary.printDicoTrace(context, "Denied method this argument change at line #{} for {}", nline, cloudprop);
							continue;
						}
						
						cloudprop.method().args.put(0, c);
					}
					else if (key.equals("ComputedAttribute.Name")) {
						if (cloudprop != null)
							KweCloudUtils.checkAndUpdateCloudPropertiesList(context, cloudprop_list, cloudprop);
						
						// Cleared first so that a name without a dot leaves no current entry and
						// its Category line is skipped.
						cloudprop = null;
						
						final String sname = line.substring(eq + 1).trim();
						final int idot = sname.indexOf('.');
						
						if (idot == -1) {
							KweDictionary.printDicoTrace(context, "Invalid computed attribute '{}' at line #{}", sname, nline);
							continue;
						}
						
						// Splits at the first dot: "Part.Mass" gives type "Part" and attribute
						// "Mass".
						cloudprop = makeAttribute(sname.substring(0, idot).trim(), sname.substring(idot + 1).trim());
					}
					else if (key.equals("ComputedAttribute.Category")) {
						if (cloudprop == null)
							continue;
						
						if (cloudprop.isAttribute() == false) {
							KweDictionary.printDicoTrace(context, "Not a computed attribute ({}) at line #{}", cloudprop, nline);
							continue;
						}

						final String scat = line.substring(eq + 1).trim();
						C c = string2C(scat);
						if (c == null)
							KweDictionary.printDicoTrace(context, "Invalid category at line #{} for {}", nline, cloudprop);
						
						// Only a non-null category blocks a change, so after an invalid category a
						// later valid line is accepted.
						if (cloudprop.attribute().c!= null) {
							KweDictionary.printDicoTrace(context, "Denied attribute category change at line #{} for {}", nline, cloudprop);
							continue;
						}
						
						cloudprop.attribute().c = c;
					}
					else
						KweDictionary.printDicoTrace(context, "Unknown key {} at line #{}", key, nline);
				}
				else {
					if (line.trim().equals("") == false)
						KweDictionary.printDicoTrace(context, "Discarded line {} at line #{}", line, nline);
				}
			}
			
			// Validates the final entry, which no later signature or name line closed.
			if (cloudprop != null)
				KweCloudUtils.checkAndUpdateCloudPropertiesList(context, cloudprop_list, cloudprop);

			// The accepted entries are listed only while dictionary tracing is on.
			if (KweDictionary.isDicoTraceActive()) {
				cloudprop_list.stream().forEach(cp -> {
					KweDictionary.printDicoTrace(context, "Cloud declaration: {}", cp);
				});
			}
		}
		catch (final Exception e) {
			KweDictionary.printDicoTrace(context, "No resource: /knowledge/libraries/{}.properties", pkgname);
		}
		
		return (cloudprop_list);
	}
}
