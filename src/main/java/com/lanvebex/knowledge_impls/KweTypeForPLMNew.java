/*
 * A knowledge type whose instanciation delegate can be supplied later by a finder registered in
 * KweConfiguration. computeNewObjectMethod fills the delegate only when none is set yet.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweAttribute;
import com.lanvebex.knowledge_itfs.IKweDelegateInstanciation;
import com.lanvebex.knowledge_itfs.IKweType;

import java.util.Map;

public class KweTypeForPLMNew extends KweType {
	public KweTypeForPLMNew (final String name, final IKweType fatherType, final boolean checkFatherType)
		{
		super (name,fatherType,checkFatherType);
		}

	public KweTypeForPLMNew (final String name, final IKweType fatherType, final IKweAttribute[] newAttributes, final boolean checkFatherType, final Map<String, String> localChildrenOidMapped ) {
		super(name, fatherType, newAttributes, checkFatherType,localChildrenOidMapped);
		}

	@Override
	protected IKweDelegateInstanciation getNewObjectMethod (final Object context)
		{
		return(super.getNewObjectMethod(context));
		} // -- Fin de getNewObjectMethod

  // Uses the configured finder when no instanciation delegate is set yet
  void computeNewObjectMethod(Object context) {
    // Nothing changes when a delegate already exists, no finder is configured or the finder
    // returns null; the caller's context goes only to the finder.
    if (this.getNewObjectMethod(null) == null){

      final KweTypeForPLMNewInstanciationFinder instFinder = KweConfiguration.get(KweTypeForPLMNewInstanciationFinder.class);
      if (instFinder != null) {
        IKweDelegateInstanciation newOneWithProxy = instFinder.get(context, this) ;
        if (newOneWithProxy != null) {this.setNewObjectMethod(newOneWithProxy);}
      }
    }
  }

	} // -- Fin de KweTypeForPLMNew
