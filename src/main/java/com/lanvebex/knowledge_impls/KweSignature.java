/*
 * Stores a callable's name, argument descriptors, return type and method pointer; invocation
 * tracing and text formatting come from KweSignatureBase. Variadic status is fixed at
 * construction, while the rank of optional arguments and the cloud declaration can be set
 * afterwards.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweSignature;
import com.lanvebex.knowledge_itfs.IKweSignatureArg;
import com.lanvebex.knowledge_itfs.IKweSignatureMethod;
import com.lanvebex.knowledge_itfs.IKweType;

public class KweSignature extends KweSignatureBase implements IKweSignature {


	private final String						_name;
	private final IKweSignatureArg[]	_args;
	private final IKweType						_returnType;
	/**
	 * Not final: setRankOfOptionalArguments can change it after construction; 0 means no optional
	 * arguments.
	 */
	private int						_rank_of_optional_args;
	private final boolean						_var_args;

	private final IKweSignatureMethod			_method_interface;
	/**
	 * Null until updateCloudDeclaration is called; each call replaces the previous declaration.
	 */
	private 	KweCloudUtils.CloudDeclaration                _cd;

	
	
	public KweSignature(final String name,
							final IKweSignatureArg[] args,
							final IKweType returnType,
							final IKweSignatureMethod method_interface) {
		
		_name = name;
		_args = args;
		_rank_of_optional_args = 0;
		_returnType = returnType;
		_method_interface = method_interface;
		// Variadic only if the last argument's type is the VAR_ARGS object itself (a reference
		// comparison); a null or empty argument array gives false.
		_var_args = ( _args != null && _args.length > 0 && _args[_args.length-1].getType() == KweDictionary.VAR_ARGS );
	}

	
	
	

	@Override
	public String getName() {

        return _name;
	}

	
	
	@Override
	public IKweSignatureArg[] getArgs() {
		return _args;
	}

	
	
	@Override
	public boolean isVarArgs() {

        return _var_args;
	}

	
	
	@Override
	public void setRankOfOptionalArguments(final int opt_args_rank) {
		_rank_of_optional_args = opt_args_rank;
	}

	
	
	@Override
	public int getRankOfOptionalArguments() {

        return _rank_of_optional_args;
	}

	
	
	@Override
	public IKweType getReturnType() {

        return _returnType;
	}


	
	@Override
	public IKweSignatureMethod getMethod() {
		
		return _method_interface;
	}



	 void updateCloudDeclaration(final KweCloudUtils.V cloudV, final KweCloudUtils.C[] cloudCs) {
				
			_cd = new KweCloudUtils.CloudDeclaration(cloudV, cloudCs);
	
	}
	
	
	@Override
	public KweCloudUtils.CloudDeclaration getCloudDeclaration(){
						
			return _cd;
	}
}
