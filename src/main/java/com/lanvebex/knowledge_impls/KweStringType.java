package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweSignatureMethod;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweEvaluationException;
import com.lanvebex.knowledge_itfs.KweSignatureMethodAdapter;
import com.lanvebex.knowledge_itfs.KweValueException;

import java.io.UnsupportedEncodingException;

/*
 * Implementation of String scalar type
 */
final public class KweStringType extends KweLiteralType {

	// Usefull declarations for Type String
	static public String EKL_TYPENAME = "String";

	/**
	 * Read by reflection through getDeclaredField in KweTypeClass, so the EKL_* field names must
	 * stay as they are and be declared on this class itself, because inherited fields are not
	 * found.
	 */
	static public String[] EKL_CASTS = { "Enumere",
	};

	// Declaration des fonctions sur les String (operateur +, ToUpper, ToLower, etc.)
	static public Object[][] EKL_FUNCTIONS = {
			//		   methodClassAdress, "operator", { {"argName", "argMode", "argType"}, }, "cReturnType"
			{ KweSignatureMethod_plus.class.getName(), "+",
					new Object[][] { { "s1", "In", "String" }, { "obj", "In", "ObjectType" }, }, "String" },

			{ KweSignatureMethod_toUpper.class.getName(), "ToUpper", new Object[][] { { "s1", "In", "String" }, }, "String" },

			{ KweSignatureMethod_toLower.class.getName(), "ToLower", new Object[][] { { "s1", "In", "String" }, }, "String" },

			{ KweSignatureMethod_replaceAll.class.getName(), "ReplaceSubText",
					new Object[][] { { "sOrig", "In", "String" }, { "sOld", "In", "String" }, { "sNew", "In", "String" }, }, "String" },

			{ KweSignatureMethod_replaceAll.class.getName(), "ReplaceAll",
					new Object[][] { { "sOrig", "In", "String" }, { "sOld", "In", "String" }, { "sNew", "In", "String" }, }, "String" },

			{ KweSignatureMethod_replaceSubText.class.getName(), "ReplaceSubText2",
					new Object[][] { { "sOrig", "In", "String" }, { "sOld", "In", "String" }, { "sNew", "In", "String" }, }, "String" },

			{ KweSignatureMethod_repeat.class.getName(), "Repeat",
					new Object[][] { { "String", "In", "String" }, { "Occurrence", "In", "Integer" }, }, "String" },

	};

	// Declaration des methodes appelables sur une String
	public static Object[][] EKL_METHODS = {
			//		   method Class Adress, "methodName", { {"argName", "argMode", "argType"}, }, "cReturnType"
			{ KweSignatureMethod_Extract.class.getName(), "Extract",
					new Object[][] { { "beginPos", "In", "Integer" }, { "nbCars", "In", "Integer" }, }, "String" },

			{ KweSignatureMethod_Length.class.getName(), "Length", new Object[][] {}, "Integer" },

			{ KweSignatureMethod_NormalizedLength.class.getName(), "NormalizedLength", new Object[][] {}, "Integer" },

			{ KweSignatureMethod_ToReal.class.getName(), "ToReal", new Object[][] {}, "Real" },

			{ KweSignatureMethod_Search.class.getName(), "Search",
					new Object[][] { { "substring", "In", "String" }, { "startPos", "In", "Integer", "OptionalArg" },
							{ "reverseSearch", "In", "Boolean" } },
					"Integer" },

	};

	/**
	 * Builds a value with nothing set. mInstantiate uses this for EKL_NULL.
	 */
	public KweStringType(Object context) {
		super(context);
	}

	public KweStringType(Object context, KweStringType type) {
		super(context);
		this.setValue(type);
	}

	public KweStringType(Object context, String obj) {
		super(context);
		_set(obj);
	}

	public String getStringValue() {
		return (String) getValue();
	}

	/**
	 * Unlike getStringValue, this throws when no value is held.
	 */
	public String stringValue() throws KweValueException {

		if (_value == null) {
			throw new KweValueException("NULL object");
		} // Fin de si aucune instance d'objet

		return getStringValue();

	}

	/**
	 * Forcage de la valeur
	 */
	public boolean setStringValue(String s) {
		_set(s);
		return true;
	}

	/**
	 * Set the value of this object
	 * value : an IKweValue not null
	 */
	public void setValueLocalWithNotNullObject(IKweValue value) {
		// A null text becomes "", so the stored value is never null here.
		String sValue = value.asString();
		if (sValue != null) {
			setStringValue(sValue);
		} else {
			setStringValue("");
		}
	}

	/*
	 * Implementation du +.
	 */
	public static class KweSignatureMethod_plus extends KweSignatureMethodAdapter implements IKweSignatureMethod {
		protected IKweValue executeInternal(Object context, IKweValue[] args) {
			return new KweStringType(context, args[0].asString() + args[1].asString());
		}
	} // -- Fin de la sous classe '+'

	/**
	 * Each signature class is created by its class name through a public no-arg constructor, so
	 * the nested classes must stay public and static.
	 */
	public static class KweSignatureMethod_toUpper extends KweSignatureMethodAdapter implements IKweSignatureMethod {
		protected IKweValue executeInternal(Object context, IKweValue[] args) {
			return new KweStringType(context, args[0].asString().toUpperCase());
		}
	} // -- Fin KweSignatureMethod_toUpper

	public static class KweSignatureMethod_toLower extends KweSignatureMethodAdapter implements IKweSignatureMethod {
		protected IKweValue executeInternal(Object context, IKweValue[] args) {
			return new KweStringType(context, args[0].asString().toLowerCase());
		}
	} // -- Fin KweSignatureMethod_toLower

	// Remplace uniquement la premiere occurence
	public static class KweSignatureMethod_replaceSubText extends KweSignatureMethodAdapter implements IKweSignatureMethod {
		/**
		 * Replaces only the first match, for example ("abcabc", "bc", "X") gives "aXabc". An empty
		 * sOld matches at 0, so sNew is prepended.
		 */
		protected IKweValue executeInternal(Object context, IKweValue[] args) {

			String sOrigBuilded = args[0].asString();
			String sOld = args[1].asString();
			String sNew = args[2].asString();

			String sRes = sOrigBuilded;

			int oldLen = sOld.length();

			int idxOld = sOrigBuilded.indexOf(sOld);

			if (idxOld >= 0) {
				// On a trouve l'ancien
				sRes = sOrigBuilded.substring(0, idxOld) + sNew + sOrigBuilded.substring(idxOld + oldLen);
			}

			return new KweStringType(context, sRes);

		} // Fin de executeInternal
	} // -- Fin KweSignatureMethod_replaceSubText

	// Remplace toutes les occurences
	public static class KweSignatureMethod_replaceAll extends KweSignatureMethodAdapter implements IKweSignatureMethod {
		/**
		 * Registered under both "ReplaceSubText" and "ReplaceAll". String.replace with an empty
		 * sOld puts sNew around every character: ("ab", "", "-") gives "-a-b-".
		 */
		protected IKweValue executeInternal(Object context, IKweValue[] args) {
			String sOrig = args[0].asString();
			String sOld = args[1].asString();
			String sNew = args[2].asString();

			return new KweStringType(context, sOrig.replace(sOld, sNew));

		} // Fin de executeInternal
	} // -- Fin KweSignatureMethod_replaceAll

	public static class KweSignatureMethod_repeat extends KweSignatureMethodAdapter implements IKweSignatureMethod {

		/**
		 * ("ab", 3) gives "ababab". A count of zero or less gives "".
		 */
		protected IKweValue executeInternal(Object context, IKweValue[] args) throws KweEvaluationException {

			String sOrig = args[0].asString();

			int occur = args[1].intValue();

			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < occur; i++) {
				sb.append(sOrig);
			} // Fin de boucle de creation

			return new KweStringType(context, sb.toString());

		} // fin de executeInternal

	} // -- Fin KweSignatureMethod_repeat

	// ----------------------------------------------
	// --     Les methodes calculees
	// ----------------------------------------------

	// Extract : extrait une string depuis une src string
	public static class KweSignatureMethod_Extract extends KweSignatureMethodAdapter implements IKweSignatureMethod {
		/**
		 * args[0] is the receiver, args[1] is beginPos and args[2] is nbCars. ("Hello", 1, 3)
		 * gives "ell". A null receiver, a negative start, a zero or negative count or a range past
		 * the end gives "".
		 */
		protected IKweValue executeInternal(Object context, IKweValue[] args) throws KweEvaluationException {

			if (args[0].isNull()) {
				return new KweStringType(context, "");
			} // Fin si src NULL

			String sOrig = args[0].stringValue();
			int first = args[1].intValue();
			int len = args[2].intValue();

			if (first >= 0 && len > 0 && first + len <= sOrig.length()) {
				return new KweStringType(context, args[0].stringValue().substring(args[1].intValue(), args[1].intValue() + args[2].intValue()));
			} // Fin de si pas de trop
			return new KweStringType(context, "");

		} // Fin de executeInternal
	} // -- Fin KweSignatureMethod_Extract

	// Length : rend la longueur
	public static class KweSignatureMethod_Length extends KweSignatureMethodAdapter implements IKweSignatureMethod {
		/**
		 * A null receiver or any failure while reading the text counts as length 0.
		 */
		protected IKweValue executeInternal(Object context, IKweValue[] args) {
			if (args[0].isNull()) {
				return new KweIntegerType(context, 0);
			} // Fin si src NULL
			try {
				return new KweIntegerType(context, args[0].asString().length());
			} catch (Exception e) {
				return new KweIntegerType(context, 0);
			} // Fin de catch
		} // Fin de executeInternal
	} // -- Fin KweSignatureMethod_Length

	// NormalizedLength : rend la longueur en octets UTF8
	public static class KweSignatureMethod_NormalizedLength extends KweSignatureMethodAdapter implements IKweSignatureMethod {

		/**
		 * Counts UTF-8 bytes rather than chars: "é" has Length 1 but NormalizedLength 2.
		 */
		protected IKweValue executeInternal(Object context, IKweValue[] args) throws KweEvaluationException {

			if (args[0].isNull()) {
				return new KweIntegerType(context, 0);
			} // Fin si src NULL
			try {
				String sToBeComputed = args[0].asString();
				return new KweIntegerType(context, sToBeComputed.getBytes("UTF8").length);
			} catch (UnsupportedEncodingException e) {
				throw new KweEvaluationException("UTF8 is not a supported encoding on this platform", e);
			} catch (Exception e) {
				return new KweIntegerType(context, 0);
			} // Fin de catch
		} // Fin de executeInternal

	} // -- Fin KweSignatureMethod_NormalizedLength

	public static class KweSignatureMethod_ToReal extends KweSignatureMethodAdapter implements IKweSignatureMethod {

		/**
		 * Text that parses as an int gives an Integer value, which KweRealType can hold. Other
		 * text is tried as a double, and anything else throws. A null receiver gives Integer 0.
		 */
		protected IKweValue executeInternal(Object context, IKweValue[] args) throws KweEvaluationException {

			if (args[0].isNull()) {
				return new KweIntegerType(context, 0);
			} // Fin si src NULL

			String sToBeComputed = args[0].stringValue();
			KweRealType returnedValue = null;

			try {
				returnedValue = new KweIntegerType(context, Integer.parseInt(sToBeComputed));
			} catch (Exception e) {

				try {
					returnedValue = new KweRealType(context, Double.parseDouble(sToBeComputed));
				} // Fin de try
				catch (Exception e1) {
					throw new KweEvaluationException("String not convertible in real : " + sToBeComputed);
				} // Fin de catch

			} // Fin de catch

			return returnedValue;

		} // Fin de executeInternal

	} // -- Fin KweSignatureMethod_ToReal

	// Search : rend la position d'une sous-chaine dans une chaine
	public static class KweSignatureMethod_Search extends KweSignatureMethodAdapter implements IKweSignatureMethod {
		/**
		 * args[1] is the substring, args[2] is the optional startPos and args[3] is reverseSearch.
		 * An empty or null receiver gives -1 before the pattern is read.
		 */
		protected IKweValue executeInternal(Object context, IKweValue[] args) throws KweEvaluationException {

			int retour = -1;
			String sSrc = args[0].asString();

			if ((sSrc == null) || (sSrc.length() == 0)) {
				return new KweIntegerType(context, -1);
			} // Fin de si vide en entree

			String sPat = args[1].stringValue();

			boolean bReverse;
			int sPos;
			int nbArgs = args.length;

			// With reverseSearch absent, bReverse defaults to true. With startPos absent, it
			// defaults to 0 on the indexOf branch and to the last index on the lastIndexOf branch.
			bReverse = nbArgs > 3 ? args[3].booleanValue() : true;
			sPos = nbArgs > 2 ? args[2].intValue() : (bReverse ? 0 : sSrc.length() - 1);

			if (bReverse) {
				retour = sSrc.indexOf(sPat, sPos);
			} else {
				retour = sSrc.lastIndexOf(sPat, sPos);
			}
			return new KweIntegerType(context, retour);

		} // Fin de executeInternal

	} // -- Fin KweSignatureMethod_Search

	// ==========================
	// static instanciation
	// ==========================
	// Creation d'une valeur String pour le type donne
	static public IKweValue mInstantiate(Object context, IKweType kwetype, Object obj) {
		// Returns null unless kwetype is a KweTypeBase whose Java class is exactly KweStringType.
		// A null obj gives "", EKL_NULL gives a value with nothing set, and any other object gives
		// its toString().
		KweStringType retour = null;

		if ((kwetype == null) || !(kwetype instanceof KweTypeBase)) {
			return null;
		}

		if (((KweTypeBase) kwetype).getJavaClass() != KweStringType.class) {
			return null;
		}

		if (obj == null) {
			retour = new KweStringType(context, "");
		} else if (obj instanceof KweStringType) {
			retour = new KweStringType(context, (KweStringType) obj);
		} else if (obj == KweUndefinedType.EKL_NULL) {
			retour = new KweStringType(context);
		} else {
			retour = new KweStringType(context, obj.toString());
		}
		retour.setType(kwetype);
		return retour;
	}
}
