package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweSignatureMethod;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.knowledge_itfs.KweSignatureMethodAdapter;
import com.lanvebex.knowledge_itfs.KweValueException;

import java.util.Calendar;
import java.util.Date;

/**
 * La classe KweDateType permet la gestion des objets de type date.
 */
public final class KweDateType extends KweLiteralType {
	/** Le nom du type */
	public static String EKL_TYPENAME = "Date";  //$NON-NLS-1$

	/** Les fonctions predefinies */
	public static Object EKL_FUNCTIONS[][] = {
		/* KweDateType + TIME */
		{KweDateType_plus.class.getName(), "+",
		 new Object[][] {{"aDate", "In", "Date"},{"aTime", "In", "TIME"}}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		 "Date"}, //$NON-NLS-1$

		/* KweDateType - TIME */
		{KweDateType_moins.class.getName(), "-",
		 new Object[][] {{"aDate", "In", "Date"},{"aTime", "In", "TIME"}}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		 "Date"}, //$NON-NLS-1$

		/* Difference entre deux dates en secondes */
		{KweDateType_diffdate.class.getName(),"-",
		 new Object[][] {{"endDate", "In", "Date"},{"startDate","In", "Date"}}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		 "TIME"} //$NON-NLS-1$
	};

	/**
	 * Contructeur standard de date
	 * @param context un contexte applicatif
	 */
	public KweDateType(Object context)
	{
		super(context);
	}
	
	/**
	 * Instanciateur de date. Utilise par la primitive d'instanciation
	 * d'une valeur.
	 * @param context un contexte applicatif
	 * @param type le type dans lequel l'instance est creee
	 * @param object l'objet d'instanciation (peut etre null)
	 * @return un objet date
	 */
	public static IKweValue mInstantiate(Object context, IKweType type, Object object)
	{
		// Only a KweTypeBase whose Java class is KweDateType is accepted. Any other type, or a
		// null type, gives null instead of an exception.
		if (type == null || (!(type instanceof KweTypeBase)))
			return null;
		if (((KweTypeBase)type).getJavaClass() != KweDateType.class)
			return null;
		KweDateType d = null;
		// A null object gives the epoch date (0 ms). EKL_NULL goes through the one-argument
		// constructor and sets no date. Any other kind of object leaves d null, so null is
		// returned.
		if (object == null) // Cas de l'instanciation
			d = new KweDateType(context,new Date(0));
		else if (object instanceof Date)
			d = new KweDateType(context, (Date) object);
		else if (object instanceof KweDateType)
			d = new KweDateType(context,
								(Date) ((KweDateType) object).getValue());
		else if (object == KweUndefinedType.EKL_NULL)
		    d = new KweDateType(context);
		
		if (d != null)
			d.setType(type);
		return d;
	}

	/**
	 * Contructeur de date avec initialisation
	 * @param context un contexte applicatif
	 * @param date la date
	 */
	public KweDateType(Object context, Date date)
	{
		this(context);
		// The date is copied, so later changes to the caller's Date do not reach this value. A
		// null date throws NullPointerException here.
		_set(new Date(date.getTime()));
	}

	/**
	 * Definit la valeur.
	 * N'est appele qu'avec une valeur non null.
	 * @param value la valeur
	 */
	@Override
	public void setValueLocalWithNotNullObject(IKweValue value)
	{
		// Convertion de valeur
		if(value instanceof KweDateType)
			_value = new Date((((Date) ((KweDateType) value).getValue()).getTime()));
		else if (value.getType().isaKindOf("Real"))
		{
			try
			{ 
				// Integer is tested inside the Real branch, so integers take the int path and all
				// other reals are cast to long. Both are read as milliseconds since the epoch:
				// 1500 gives 1.5 s after it, and 2.9 is truncated to 2 ms.
				if (value.getType().isaKindOf("Integer"))
					_value = new Date (value.intValue());
				else
					_value = new Date ( (long)value.realValue());
			}
			catch (Exception exc)
			{
				// Any failure while reading the number is rethrown unchecked, with the value's
				// text in the message.
				throw new RuntimeException (value + " pas convertible en Date"); //$NON-NLS-1$
			}			
		}
		else if (value.getType().isaKindOf("Date") )
		{
			try
			{
				setDateValue(value.dateValue());
			}
			catch (Exception exc)
			{
				throw new RuntimeException (value + " pas une Date"); //$NON-NLS-1$
			}
		}
		else
		{
			throw new RuntimeException (value + " pas convertible en Date"); //$NON-NLS-1$
		}	
	}
	
	/**
     * Calcule la valeur de la date.
     *
     * @return La Date
	 * @exception KweValueException si ce n'est pas une date
	 */
	@Override
	public Date dateValue() throws KweValueException
	{
		return (Date) _value;
	}
	
    /**
     * Positionne la valeur de la date 
     *
	 * @param b une date
	 */
	@Override
	public boolean setDateValue(Date b)
	{
		_set(b);
		return true;
	}
    
	/**
     * Execute les fonctions predefinies binaire sur le type Date.
     * Les operations disponibles sont addition, soustraction
     *
	 * @param var les valeurs d'argument (argument 0 :this)
	 * @param opr l'operation
	 * @return la valeur resultat de l'operation
	 * @exception KweValueException une entree incorrecte, une valeur null
	 */
	static IKweValue execute_binary_operation(Object context, IKweValue var[], char opr)
	throws KweValueException
	{
		Date L = var[0].dateValue();
		// R is in seconds. The cast to int below drops the fraction (90.7 adds 90 s) and clamps
		// values beyond the int range.
		double R = var[1].realValue(); // le runtime time transforme le time en secondes
		
		// Calendar uses the default time zone, so adding seconds goes through that zone's calendar
		// rules.
		Calendar cal = Calendar.getInstance();
		cal.setTime(L);
		
		switch (opr)
		{
            // Addition de seconde a une date
			case '+':
				cal.add(Calendar.SECOND, (int)R);
				break;

            // Soustraction de seconde a une date
			case '-':
				// The truncated value is negated, so subtracting 90.7 removes 90 s.
				cal.add(Calendar.SECOND, -(int)R);
				break;

			default:
				// Only '+' and '-' are passed by the method classes below; any other char throws.
				throw new KweBooleanType.KweUnknownOperatorError(opr + "");
		}
		return new KweDateType(context, cal.getTime());
	}

	/**
	 * Fonctions predefinie de type "Date".
	 */
	static public class KweDateType_plus
	extends KweSignatureMethodAdapter implements IKweSignatureMethod
	{
		protected IKweValue executeInternal(Object context, IKweValue argument[]) throws KweValueException
		{
			return execute_binary_operation(context, argument, '+');
		}
	}

	/**
	 * Fonctions predefinie de type "Date".
	 */
	static public class KweDateType_moins
	extends KweSignatureMethodAdapter implements IKweSignatureMethod
	{
		protected IKweValue executeInternal(Object context, IKweValue argument[]) throws KweValueException
		{
			return execute_binary_operation(context, argument, '-');
		}
	}
	
	/**
	 * Fonction predefinie permetatnt la difference entre deux dates.
	 * Retoune un Time
	 *
	 */
	static public class KweDateType_diffdate extends KweSignatureMethodAdapter implements IKweSignatureMethod
	{
		protected IKweValue executeInternal(Object context, IKweValue argument[]) throws KweValueException
		{
			Date end = argument[0].dateValue();
			Date start = argument[1].dateValue();
			
			// The order is end minus start, so an end earlier than the start gives a negative
			// result.
			long diff = end.getTime() - start.getTime();
			// The TIME type is looked up in the dictionary on every call.
			IKweType timeType = KweInterfacesServices.getKweDictionary().findType(context, "TIME");  //$NON-NLS-1$
			IKweValue val = timeType.createNonNullValue(context,null);
			// Milliseconds are divided by 1000.0 to keep the fraction: 1500 ms gives 1.5 s.
			val.setRealValue(diff / 1000.);
			return val;
		}
	}

}
