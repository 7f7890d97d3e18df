/*
 * Declares the "RuleContext" feature type: its name, an attribute table, and an instance class
 * that creates a default value object for each stored attribute and registers it by name.
 * CurrentDate is not stored on the instance; its table row names an accessor class that builds a
 * fresh date on every read and refuses writes.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweAttributeAccess;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweInstanceProtection;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweAttributeAccessAdapter;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

public  class KweRuleContext extends KweFeatureType {
	

	public static String EKL_TYPENAME = "RuleContext";
	/**
	 * Each row holds an attribute name and a type name; a third entry, present only for
	 * CurrentDate, names the class that serves that attribute's value.
	 */
	public static String [][] EKL_ATTRIBUTES = {{"Role", "String"}, {"Organization", "String"}, {"Project", "String"}, 
		{"SecurityContext", "String"}, {"UserID", "String"}, {"Message", "String"}, {"Severity", "Integer"},
		{"NLSMessage", "NLSMessage"}, {"CurrentDate", "Date", KweRuleContext_CurrentDate.class.getName()}, {"Macros", "Macros"}};
	
	public static class KweRuleContext_Instance extends KweFeatureType.KweFeatureType_Instance implements IKweInstanceProtection {
		public KweStringType Role;
		public KweStringType Organization;
		public KweStringType Project;
		public KweStringType SecurityContext;
		public KweStringType UserID;
			
		public KweStringType Message;
		public KweIntegerType Severity;
		public KweNLSMessage NLSMessage;
		public KweMacrosType Macros;
		
		public KweRuleContext_Instance(Object kweContext, IKweType type) {
			super(kweContext, type);
			Role = new KweStringType(kweContext, "");
			Organization = new KweStringType(kweContext, "");
			Project = new KweStringType(kweContext, "");
			SecurityContext = new KweStringType(kweContext, "");
			UserID = new KweStringType(kweContext, "");
			
			Message = new KweStringType(kweContext, "");
			// Severity starts at 1, while every string attribute starts empty.
			Severity = new KweIntegerType(kweContext, 1);
			NLSMessage = new KweNLSMessage(kweContext);
			
			// Macros starts from an empty map.
			Macros = new KweMacrosType (kweContext, Collections.emptyMap());
			
			// Each public field is put into _attrValues under its table name, so reads by name and
			// direct field access share the same value object; CurrentDate is not put here.
			_attrValues.put("Role",Role);
			
			_attrValues.put("Organization",Organization);
			_attrValues.put("Project",Project);
			_attrValues.put("SecurityContext",SecurityContext);
			_attrValues.put("UserID",UserID);
			_attrValues.put("Message",Message);
			_attrValues.put("NLSMessage",NLSMessage);
			_attrValues.put("Severity",Severity);
			_attrValues.put("Macros",Macros);
		}
	}
	
	public KweRuleContext(Object kweContext, IKweType type) {
		// A new instance is built for every type object and handed to the superclass constructor.
		super(kweContext, type, new KweRuleContext_Instance(kweContext, type));
	}

    public static final class KweRuleContext_CurrentDate extends KweAttributeAccessAdapter implements IKweAttributeAccess {

		/**
		 * Only the name "CurrentDate" yields a value, built from the clock at the moment of the
		 * call; any other name yields null.
		 */
		protected IKweValue getValueInternal(Object contexte, IKweInstance obj,String name) {
			KweDateType value = null;
			if (name.equals("CurrentDate")) {
				Calendar now = Calendar.getInstance();
				Date nowDate = now.getTime();
				value = new KweDateType(contexte, nowDate);
			}
			return value;
		}

		/**
		 * Returns 1 whatever name or value is given, and changes nothing.
		 */
		@Override
		protected int setValueInternal(Object contexte, IKweInstance obj, String name, IKweValue value) {
			// Impossible de modifier cette date
			return 1;
		}
		
    }

}
