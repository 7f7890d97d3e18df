package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_impls.KweUtils.SupplierWithExc;
import com.lanvebex.knowledge_impls.KweUtils.Tuple;
import com.lanvebex.knowledge_impls.KweUtils.Tuple.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

// Pile d'erreurs par thread : chaque kweTry empile une liste d'erreurs et la ligne courante.
public final class KweErrorManager {

	public enum ESeverityQuery { Information, Warning, Error, All } 
	
	/**
	 * Keyed by thread name. Each stack entry pairs the errors of one kweTry scope with that
	 * scope's current line, which stays -1 until set.
	 */
	private ConcurrentHashMap<String, Stack<Pair<List<KweError>, AtomicInteger>>> _errors = 
			new ConcurrentHashMap<String, Stack<Pair<List<KweError>, AtomicInteger>>>();
	private static KweErrorManager _singleton = new KweErrorManager();

	public static KweErrorManager getManager() {
		return _singleton;
	}

	private KweErrorManager() { 
	};

	public void kweTry() {
		String threadid = Thread.currentThread().getName();
		Stack<Pair<List<KweError>, AtomicInteger>> toAdd = new Stack<Pair<List<KweError>, AtomicInteger>>();
		// putIfAbsent keeps an existing stack, so nested kweTry calls push onto the same stack;
		// the fresh one is used only when the thread had none.
		Stack<Pair<List<KweError>, AtomicInteger>> stack = _errors.putIfAbsent(threadid, toAdd);
		stack = (null != stack ? stack : toAdd);

		stack.push(Tuple.make(new ArrayList<KweError>(), new AtomicInteger(-1)));
		if (KweExpression.isEvalTraceActive()) {
			KweExpression.printEvalTrace("Eval.Try(" + stack.toString() + ")");
		}
	}

	/**
	 * Must run between kweTry and kweEndTry on the same thread; without an open scope, peek has no
	 * entry to update.
	 */
	public void kweSetCurrentLine(int value) {
		String threadid = Thread.currentThread().getName();
		Stack<Pair<List<KweError>, AtomicInteger>> stack = _errors.get(threadid);
		stack.peek().x2.set(value);
	}

	public int kweGetCurrentLine() {
		String threadid = Thread.currentThread().getName();
		Stack<Pair<List<KweError>, AtomicInteger>> stack = _errors.get(threadid);
		if (null != stack && !stack.isEmpty()) {
			return stack.peek().x2.get();
		} else {
			KweExpression.printEvalTrace("Evaluation outside a kweTry/kweEndTry pair !!!!");
			return -1;
		}
	}

	public void kweEndTry() {
		String threadid = Thread.currentThread().getName();
		Stack<Pair<List<KweError>, AtomicInteger>> stack = _errors.get(threadid);
		if (null != stack) {
			if (KweExpression.isEvalTraceActive()) {
				KweExpression.printEvalTrace("Eval.EndTry(" + stack.toString() + ")");
			}
			if (!stack.empty()) { stack.pop(); }
			// Dropping the empty stack removes the thread's entry once its outermost scope ends;
			// the next kweTry creates a new stack.
			if (stack.empty()) { _errors.remove(threadid); }

		} else if (KweExpression.isEvalTraceActive()) {
			KweExpression.printEvalTrace("Eval.EndTry(empty)");
		}
	}

	/**
	 * Routed by the thread id stored in the error, not the calling thread. Only the innermost
	 * scope of that thread receives it, and errors arriving with no open scope are only traced.
	 */
	public void kweThrow(KweError error) {
		if (null != error) {
			String origine = error.getThreadId();
			Stack<Pair<List<KweError>, AtomicInteger>> stack = _errors.get(origine);
			if (null != stack) {
				if (!stack.empty()) {
					stack.peek().x1.add(error);
				}
				// Stamps evaluation errors with the line last set in the innermost scope, or -1 if
				// none was set.
				if (error instanceof KweEvaluationError && !stack.empty()) {
					int line = stack.peek().x2.get();
					((KweEvaluationError) error).setSourceErrorLine(line);
				}
			}
			if (KweExpression.isEvalTraceActive()) {
				KweExpression.printEvalTrace("Eval.Throw(" + error + ")");
			}
		}
	}

	public void kweThrow(String errorName) {
		String origine = Thread.currentThread().getName();
		if (null != errorName) {
			kweThrow(new KweError(origine, errorName, null));
		}
	}

	/**
	 * Defaults to severity Error, so Information and Warning entries are left out.
	 */
	@SuppressWarnings("javadoc")
	public <T extends KweError> List<T> search(Class<? extends T> type) { 
		return this.search(type,ESeverityQuery.Error);
	}
	
	/**
	 * Recherche les erreurs du type fourni dans le thread courant.
	 * @param type Classe de type spéciale
	 * @return La liste des erreurs correspondantes ou une List vide.
	 */
	public
	<T extends KweError> List<T> search(Class<? extends T> type, ESeverityQuery severity) {
		// Only the innermost scope is searched. Severity must match exactly unless All is asked.
		String threadid = Thread.currentThread().getName();
		List<T> result = new ArrayList<T>();
		Stack<Pair<List<KweError>, AtomicInteger>> stack = _errors.get(threadid);
		if (null != stack && !stack.empty()) {
			for (KweError error : stack.peek().x1) {
				if ( ESeverityQuery.All == severity || 
					 error.getSeverity() == KweError.ESeverity.Information
						 && ESeverityQuery.Information == severity || 
					 error.getSeverity() == KweError.ESeverity.Warning
						 && ESeverityQuery.Warning == severity ||
					 error.getSeverity() == KweError.ESeverity.Error
						 && ESeverityQuery.Error == severity ) {
					// A null type returns every error of the requested severity through an
					// unchecked cast.
					if (null != type) {
						// On essaye de remonter une KweError accepte
						if (null != error && type.isAssignableFrom(error.getClass())) {
							result.add(type.cast(error));
						}
					} else {
						// Pas de classe particuliere, on remonte les erreurs en
						// cours.
						@SuppressWarnings("unchecked")
						T kwe = (T)error;
						result.add(kwe);
					}
				}
			}
		}
		return result;
	}

	public <V> 
	Pair<V,List<KweError>> tryAndSearch(SupplierWithExc<V> action) throws Exception {
		return this.tryAndSearch(KweError.class,action); 
	}

	@SuppressWarnings("javadoc")
	public <V, T extends KweError> 
	Pair<V,List<T>> tryAndSearch(Class<? extends T> type, SupplierWithExc<V> action) throws Exception {
		return this.tryAndSearch(type,ESeverityQuery.Error, action);
	}

	/**
	 * Exécute la method maitre en capturant les erreurs pouvant s'y produire.
	 * Les erreurs du type notifié sont retournées à l'issue de la méthode.
	 * @param <V> Type de retour de la méthode
	 * @param <T> Type de classe d'exception (spéciale)
	 * @param type Classe d'exception
	 * @param action Action principale
	 * @return Un tuple comportant {résultat de l'action, Erreurs lancées de type demandé}
	 * @throws Exception les exceptions levées par l'action sont propagées à l'appelant.
	 */
	public <V, T extends KweError> 
	Pair<V,List<T>> tryAndSearch(Class<? extends T> type, ESeverityQuery severity, SupplierWithExc<V> action) throws Exception {
		// The finally keeps kweTry and kweEndTry balanced even when the action throws. search runs
		// inside the scope after the action, so it sees that action's errors. On a throw, the
		// scope's errors are dropped with it.
		this.kweTry();
		try {
			return Tuple.make(action.get(), this.search(type, severity));
		} finally {
			this.kweEndTry();
		}
	}

	public <V> 
	Pair<V,List<KweError>> tryAndSearchNoExc(Supplier<V> action) { 
		return this.tryAndSearchNoExc(KweError.class, action); 
	}

	@SuppressWarnings("javadoc")
	public <V, T extends KweError> 
	Pair<V,List<T>> tryAndSearchNoExc(Class<? extends T> type, Supplier<V> action) {
		return tryAndSearchNoExc(type, ESeverityQuery.Error, action);
	}
	
	/**
	 * Exécute la method maitre en capturant les erreurs pouvant s'y produire.
	 * Les erreurs du type notifié sont retournées à l'issue de la méthode.
	 * @param <V> Type de retour de la méthode
	 * @param <T> Type de classe d'exception (spéciale)
	 * @param type Classe d'exception
	 * @param action Action principale
	 * @return Un tuple comportant {résultat de l'action, Erreurs lancées de type demandé}
	 */
	public <V, T extends KweError> 
	Pair<V,List<T>> tryAndSearchNoExc(Class<? extends T> type, ESeverityQuery severity, Supplier<V> action) {
		// Same pairing as tryAndSearch: the scope is closed in finally, and the search sees only
		// errors raised by the action.
		this.kweTry();
		try {
			return Tuple.make(action.get(), this.search(type, severity));
		} finally {
			this.kweEndTry();
		}
	}
	
}
