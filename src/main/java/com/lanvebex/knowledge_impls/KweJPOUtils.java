/*
 * Manages a program object whose name is built from environment variables: it installs it from a
 * bundled text resource when absent and deletes it on cleanup. Privileged work is wrapped by
 * connectAdminContext and disconnectAdminContext, which must be called as a pair. Connect records
 * in instance fields whether a transaction was already running and whether it was an update one.
 * Disconnect reads those flags to commit or abort and to restore the caller's transaction. ODT
 * mode depends on a non-empty UUID, and ODT-only mode also needs a local physical name.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.vplmsecurity.PLMSecurityManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Program;
import matrix.util.MatrixException;

public class KweJPOUtils {
	
	private Context _context = null;
	private boolean _old_transaction_update = true;
	private boolean _old_transaction_active = true;	
	long _time_stamp = -1;
	long _check_sum = -1;
	private String _adl_odt_uuid = null; 
	
	private String _fullLocalPhysicalName = null;
	
	/**
	 * Reads the UUID from the ADL_ODT_UUID environment variable; when the variable is unset the
	 * value is null, so isODT returns false.
	 */
	public KweJPOUtils(Context context){
		this(context, System.getenv("ADL_ODT_UUID"));
	}
	
	public KweJPOUtils(Context context, String adl_odt_uuid){
		_context = context;
		_adl_odt_uuid = adl_odt_uuid;
	}
	
	public void setLocalPhysicalName(String name) {
		_fullLocalPhysicalName = name;
		if (KweExpression.isParseTraceActive()) {
			KweExpression.printParseTrace("KweJPOIndentifier localPhysicalName = '" + _fullLocalPhysicalName+ "'");
		}
	}

	public boolean isODT(){
		if (_adl_odt_uuid == null || "".equals(_adl_odt_uuid)) return false;
		return true;
	}
	
	public boolean isODTOnly(){
		return (isODT() && (_fullLocalPhysicalName != null));
	}
	
	public static boolean isRemoteInvocation(Context context) {
		return !(context.isLocal());
	}
	
	public static String getADL_ODT_UUID() {
		// String concatenation renders an unset variable as the text "null"; the joined id is
		// capped at 100 characters, so a 130-character join keeps its first 100.
		String uuid = System.getenv("ADL_ODT_UUID")+System.getenv("ODT_LOG_NAME"); //$NON-NLS-1$ //$NON-NLS-2$
		if (uuid.length() > 100){
			uuid = uuid.substring(0, 100);
		}
		return uuid;
	}
	
	private static String getIntermediateJPOName() {
		return "kweODT_"; //$NON-NLS-1$
	}
	
	/**
	 * The result is "kweODT_" plus the id of at most 100 characters, so it is at most 107
	 * characters long.
	 */
	public static String getIntermediateJPONameWithADL_ODT_UUID(){
		return getIntermediateJPOName() + getADL_ODT_UUID();
	}
	
	/**
	 * Any MatrixException from deleteProgram, including one raised while connecting the admin
	 * context, is swallowed here.
	 */
	public static void cleanIntermediateJPONameWithADL_ODT_UUID(Context context){
		KweJPOUtils jpoUtils = new KweJPOUtils(context);
		try {
			// The name is passed as a bound parameter to the list and delete commands.
			jpoUtils.deleteProgram(getIntermediateJPONameWithADL_ODT_UUID());
		} catch (MatrixException e) {
		}
	}
	
	public boolean checkRemoteJPO(){
		if (getADL_ODT_UUID() == null) return false;
		// When the bundled source is not on the classpath, the method returns false before
		// touching the database.
		InputStream inputStream = KweJPOUtils.class.getResourceAsStream("/knowledge/RemoteKweJPOUtils.txt");
		if (inputStream == null) return false;
		
		String intermediateJPOName = getIntermediateJPONameWithADL_ODT_UUID();
		boolean exist = false;
		try {
			// Any failure of the existence check is treated as not existing, which leads to an
			// install attempt.
			exist = Program.exists(_context, intermediateJPOName) ;
		} catch (Exception e) {
		}
		if (!exist){
			PLMSecurityManager plmSecurityManager = null;
			try {
				// If connecting throws, the outer catch swallows it; finally still closes the
				// stream and the method returns false.
				plmSecurityManager = connectAdminContext();
			
				boolean exception = false;
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
					StringBuffer strBuffer= new StringBuffer();
					String line;
					// readLine strips line terminators, so a newline is appended after each line
					// to keep the source's line structure.
					while((line = reader.readLine()) != null) {
					    strBuffer.append(line) ; 
					    strBuffer.append('\n');//$NON-NLS-1$
					}
					reader.close() ;
					String jpo_source = strBuffer.toString();
					if (jpo_source.equals("")) throw new Exception("No remote jpo source");
						
					MQLCommand mqlCommand = new MQLCommand();
					mqlCommand.executeCommand(_context, "add program $1 java code $2" , new String[]{intermediateJPOName, jpo_source});
					if(mqlCommand.getError().length()!= 0){
						throw new Exception(mqlCommand.getError());
					}					
					// Compilation runs only after the add succeeded; any error text is thrown so
					// the exception flag makes disconnect abort the changes.
					mqlCommand.executeCommand(_context, "compile program $1" , new String[]{intermediateJPOName});
					if(mqlCommand.getError().length()!= 0){
						throw new Exception(mqlCommand.getError());
					}											
				} catch (Exception e) {
					exception = true;
					e.printStackTrace();
				}
				// The flag decides whether the transaction opened or replaced by
				// connectAdminContext is committed or aborted.
				disconnectAdminContext(plmSecurityManager, exception);
				if (!exception) return true;
			} catch (Exception e) {
			} finally {
				closeQuietly(inputStream);
			}
			return false;
		}
		// When the program already exists, only the stream is closed and true is returned, without
		// entering the admin context.
		closeQuietly(inputStream);
		return true;
	}
	
	private static void closeQuietly(InputStream stream) {
		try {
			stream.close();
		} catch (IOException e) {
		}
	}
	
	private PLMSecurityManager connectAdminContext()throws MatrixException {
		PLMSecurityManager plmSecurityManager = null;
		try {
			int txType = _context.getTransactionType();
			// 0: no transaction running
			if(txType == 0){
				// These flags persist on the instance and are read later by disconnectAdminContext
				// to restore the caller's state.
				_old_transaction_active = false;
				_context.start(true);
			}
			else {
				_old_transaction_active = true;
				// 2: update transaction already running
				if(txType == 2){
					_old_transaction_update = true;
				}
				else {
					_old_transaction_update = false;
					// A running non-update transaction is aborted and replaced by an update one;
					// disconnect later commits or aborts it and starts a read transaction again.
					_context.abort();
					_context.start(true);
				}
			}
			// The pushed context is popped again in disconnectAdminContext.
			plmSecurityManager = new PLMSecurityManager(_context);
			plmSecurityManager.pushUserAgentContext();
			
		} catch (MatrixException mqle) {
        	if (KweExpression.isParseTraceActive()) {
				KweExpression.printParseTrace("JPO cannot be generated or deleted because of...");
        		KweExpression.printStackParseTrace(mqle);
				KweExpression.printParseTrace("Operation aborted!!!");
			}
			throw mqle;
		}
		return plmSecurityManager;
	}
	
	/**
	 * Requires the manager returned by connectAdminContext on this same instance, with no other
	 * connect in between, because the transaction flags are shared instance fields.
	 */
	private void disconnectAdminContext(PLMSecurityManager plmSecurityManager, boolean exception)throws MatrixException{
		try {
			plmSecurityManager.popUserAgentContext();
			// With no earlier transaction, the one started by connect is ended. With an earlier
			// read transaction, it is ended and start(false) reopens one. An earlier update
			// transaction is left running for the caller.
			if(!_old_transaction_active){
				if(exception){
					_context.abort();
				}
				else{
					_context.commit();
				}
			}
			else if(!_old_transaction_update){
				if(exception){
					_context.abort();
				}
	            else{
	            	_context.commit();
	            }
				_context.start(false);
			}
		} catch (MatrixException mqle) {
			// Failures are printed and not rethrown, so callers never see a MatrixException from
			// this method.
			mqle.printStackTrace();
		}
	}

	/**
	 * Returns true whether the program was absent or was deleted; a command error is rethrown
	 * after the admin context is disconnected with abort.
	 */
	private boolean deleteProgram(String jpoName) throws MatrixException{
			PLMSecurityManager plmSecurityManager = connectAdminContext();
			boolean exception = false;
			try{
				StringBuffer strBuffer = new StringBuffer("list program $1");
				MQLCommand mqlCommand = new MQLCommand();
				mqlCommand.executeCommand(_context, strBuffer.toString() , new String[]{jpoName});
				if(mqlCommand.getError().length()!= 0){
					throw new MatrixException(mqlCommand.getError().trim());
				}
				// An empty listing means no program has this name, and finally still disconnects.
				if (mqlCommand.getResult() == null || mqlCommand.getResult().length() <= 0) 
					return true;

				strBuffer = new StringBuffer("delete program $1");
				mqlCommand.executeCommand(_context, strBuffer.toString() , new String[]{jpoName});
				if(mqlCommand.getError().length()!= 0){
					throw new MatrixException(mqlCommand.getError().trim());
				}
			}
			catch(MatrixException matex){
				exception = true;
				throw matex;
			}
			finally{
				disconnectAdminContext(plmSecurityManager, exception);
			}
			return true;
	}
}
