/*
 * Describes one signature argument by name, mode and type, and offers a helper that lists the
 * types of an argument array.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweSignatureArg;
import com.lanvebex.knowledge_itfs.IKweType;

public class KweSignatureArg implements IKweSignatureArg {

	final String _mode;
	final String _name;
	final IKweType _type;

	
	
	public KweSignatureArg(String name, String mode, IKweType type) {
		
		this._name = name;
		this._mode = mode;
		this._type = type;
	}



	@Override
	public String getMode() {
		return _mode;
	}


	
	@Override
	public String getName() {
        return _name;
	}


	
	@Override
	public IKweType getType() {

        return _type;
	}



	/**
	 * Maps arguments to types by position; a null input gives null and an empty one gives an empty
	 * array.
	 */
	public static IKweType[] fromSignatureArgsToTypes(final IKweSignatureArg[] args) {
		
		IKweType[] res = null;
		
		if(args != null) {
			
			res = new IKweType[args.length];
			for(int i = 0; i < args.length; i++)
				res[i] = args[i].getType();
		}
		
		return res;
	}

}
