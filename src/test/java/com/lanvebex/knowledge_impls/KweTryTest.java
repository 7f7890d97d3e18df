package com.lanvebex.knowledge_impls;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import com.lanvebex.knowledge_itfs.IKweList;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;

import matrix.db.Context;

/**
 * Runs each test with the host's Context and inside a KweErrorManager scope, as the host's
 * calls run.
 */
abstract class KweTryTest
{
	protected final Context _ctx = new Context("Alice", "ctx::Designer.Company.Standard", "vplm", null);

	@BeforeEach
	void openErrorScope()
	{
		KweErrorManager.getManager().kweTry();
	}

	@AfterEach
	void closeErrorScope()
	{
		KweErrorManager.getManager().kweEndTry();
	}

	/** An empty EKL list value. */
	protected IKweValue list()
	{
		return KweInterfacesServices.getKweDictionary().findType(_ctx, "List").createNonNullValue(_ctx, null);
	}

	/** The items of an EKL list value, as text. */
	protected static List<String> items(IKweValue listValue) throws Exception
	{
		IKweList l = (IKweList) listValue.instanceValue();
		List<String> r = new ArrayList<>();
		for (int i = 1; i <= l.GetSize(); i++)
			r.add(l.GetItem(i).asString());
		return r;
	}
}
