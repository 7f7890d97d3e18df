/*
 * Provides small functional helpers: a fluent map builder, the result types Try, Maybe and Either,
 * tuples, two- and three-way unions, context push and pop through reflection, and a
 * stream-to-string formatter. The case classes of Try, Maybe, Either, Union2 and Union3 have
 * private constructors, so callers build them through the static factory object m of each type.
 * runInPushedCtx chains Try steps: the push runs as one step, the caller's function runs inside
 * flatMap, and the pop runs after it on the success, failure and thrown paths alike.
 */
package com.lanvebex.knowledge_impls;

import jakarta.json.Json;
import jakarta.json.JsonBuilderFactory;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import matrix.db.Context;

import org.slf4j.Logger;

public class KweUtils
{
  /***************************************
  * Fluent constructor.
  *
  ***************************************/
  public static class MapWrapper<Key,Elem>
  {
    /**
     * get() returns this same map, so later put calls through the wrapper also change any map
     * already handed out.
     */
    private final Map<Key,Elem> _map;
    private MapWrapper(){ _map = new HashMap<>(); }
    /**
     * Each build() call starts a new empty HashMap, which allows null keys and values and keeps
     * the last value for a duplicate key.
     */
    static public <Key,Elem> MapWrapper<Key,Elem> build(){ return new MapWrapper<Key,Elem>();}
    public MapWrapper<Key,Elem> put(Key key, Elem elem){ _map.put(key, elem); return this; }
    public Map<Key,Elem> get(){ return _map; }
  }
  
  /**
   * Built once with an empty configuration map and shared by every caller of the class.
   */
  public final static JsonBuilderFactory jsonFact = Json.createBuilderFactory(Collections.EMPTY_MAP);
  
  //#################### try but with exception #########################
  
  @FunctionalInterface  
  public static interface SupplierWithExc<T> 
  { 
    /**
     * Lets a lambda throw checked exceptions, which Try.m.of catches and turns into a Failure.
     */
    public T get() throws Exception ; 
  }
  @FunctionalInterface  
  public static interface FunctionWithExc<T,U> 
  { 
    public U apply(T elem) throws Exception ; 
  }
  
  public static abstract class Try<T>
  {
    public abstract <U> Try<U>   flatMap(Function<? super T, Try<U>> f);
    public abstract boolean      isSuccess();
    final public  T              get() { return get("no value"); }
    public abstract T            get(String errMsg);
    final public  Exception      exc() { return exc("no exception"); }
    public abstract Exception    exc(String errMsg);
    
    /**
     * f runs inside m.of(supplier), so any Exception thrown by f becomes a Failure instead of
     * escaping; on a Failure, flatMap never calls f.
     */
    final public <U> Try<U>  map(FunctionWithExc<? super T,U> f) { return flatMap(x -> m.of( ()-> f.apply(x))); }
    
    static class Success <T> extends Try<T>
    { 
      private final T _val ;
      private Success(T val){ _val = val ; }
      
      /**
       * f is applied directly, so a RuntimeException thrown here by f is not caught, unlike in
       * map.
       */
      @Override public <U> Try<U>     flatMap(Function<? super T, Try<U>> f){ return f.apply(_val); }
      @Override public boolean        isSuccess(){ return true; }
      @Override public T              get(String errMsg){ return _val;}
      /**
       * Asking a Success for its exception throws; exc() on a Success holding 5 throws "no
       * exception (value = 5)".
       */
      @Override public Exception      exc(String errMsg){ throw new RuntimeException(errMsg + " (value = " + _val + ")");}
      @Override public String         toString(){ return "I[" + _val + "]";}
    }
    
    static class Failure <T> extends Try<T>
    { 
      private final Exception _exc ;
      private Failure(Exception exc){ _exc = exc ; }
      
      /**
       * Builds a new Failure carrying the same exception, only retyped to U.
       */
      @Override public <U> Try<U>     flatMap(Function<? super T, Try<U>> f)     { return new Failure<>(_exc); }
      @Override public boolean        isSuccess()                          { return false; }
      /**
       * Keeps the stored exception as the cause; get() on a Failure whose exception says "boom"
       * throws "no value (exception = boom)".
       */
      @Override public T              get(String errMsg)                   { throw new RuntimeException(errMsg + " (exception = " + (_exc == null ? "null" : _exc.getMessage()) + ")", _exc);}
      @Override public Exception      exc(String errMsg)                   { return _exc; }
      @Override public String         toString()                           { return "E[" + _exc + "]";}
    }
    
    public static class M
    {
      private M() {}
      
      public <T> Try<T> of(T x){ return new Success<>(x); }
      public <T> Try<T> err(String msg)
      {
        // Returns a Failure that wraps a new Exception carrying msg.
        try { throw new Exception(msg) ;} catch(Exception ex) { return new Failure<>(ex); }
      }
      public <T> Try<T> of(SupplierWithExc<T> f) 
      {
        // Catches any Exception from f, checked ones included; a null result from f still yields a
        // Success.
        try {return new Success<>(f.get());}
        catch(Exception ex) { return new Failure<>(ex);} 
      }
    }
    static public final M m = new M();
  }
  
  //#################### monadic type for option #########################
  
  public static abstract class Maybe<T>
  {
    public abstract <U> Maybe<U>   flatMap(Function<? super T, Maybe<U>> f);
    public abstract boolean        isEmpty();
    final public  T                get() { return get("no value"); }
    public abstract T              get(String msg);
    
    /**
     * The result of f is wrapped with m.of even when null, so map never turns a Just into Nothing;
     * asOpt on a Just holding null throws NullPointerException, since Optional.of rejects null.
     */
    final public <U> Maybe<U>     map(Function<? super T, U> f) { return flatMap(x -> m.of(f.apply(x))); }
    
    public abstract Optional<T> asOpt();
    
    static class Just <T> extends Maybe<T>
    { 
      private final T _val;
      private Just(T val){ _val = val; }
      @Override public <U> Maybe<U>     flatMap(Function<? super T, Maybe<U>> f) { return f.apply(_val); }
      @Override public boolean          isEmpty()                                { return false; }
      @Override public T                get(String msg)                          { return _val; }
      @Override public Optional<T>       asOpt()                                { return Optional.of(_val); }
      @Override public String           toString()                               { return "Just[" + _val + "]";}
    }
    
    static class Nothing <T> extends Maybe<T>
    { 
      private Nothing(){}
      @Override public <U> Maybe<U>   flatMap(Function<? super T, Maybe<U>> f)     { return m.nothing(); }
      @Override public boolean        isEmpty()                              { return true; }
      /**
       * Unlike Just, Nothing has no value, so get throws a RuntimeException carrying msg.
       */
      @Override public T              get(String msg)                        { throw new RuntimeException(msg); }
      @Override public Optional<T>      asOpt()                                { return Optional.empty(); }
      @Override public String         toString()                             { return "Nothing"; }
    }
    /**
     * One Nothing instance is reused for every type parameter, since it holds no value; nothing()
     * hands it out through an unchecked cast.
     */
    private final static Maybe<?> NOTHING = new Nothing<>();
    
    public static class M
    {
      private M() {}
      
      public <T> Maybe<T> of(T x){ return new Just<>(x); }
      
      @SuppressWarnings("unchecked")
      public <T> Maybe<T> nothing()
      {
        return (Maybe<T>)NOTHING;
      }
      
      /**
       * opt itself must be non-null; an empty Optional maps to the shared Nothing.
       */
      public <T> Maybe<T> ofOpt(Optional<T> opt)
      {
        if(opt.isPresent())
          return m.of(opt.get());
        else
          return m.nothing();
      }
    }
    static public final M m = new M();
  }
  
  //#################### tuples #########################
  public static class Tuple
  {
    public static class Pair<X1,X2> 
    { 
      public final X1 x1 ;
      public final X2 x2 ;
      
      protected Pair(X1 c1, X2 c2) { x1 = c1 ; x2 = c2 ; }
      
      @Override public String toString(){ return "(" + x1 + "," + x2 + ")" ; }
      @Override public boolean equals(Object o) 
      {
        // Components are compared with Objects.equals, so null components match only null.
        if(o instanceof Pair)
        {
          final Pair<?,?> that = (Pair<?,?>)o;
          return(Objects.equals(that.x1, this.x1) && Objects.equals(that.x2, this.x2)) ;
        }
        else
        {
          return false;
        }
      }
      @Override public int hashCode() { return toString().hashCode(); }
    }
    
    public static class Triple<X1,X2,X3> 
    { 
      public final X1 x1 ;
      public final X2 x2 ;
      public final X3 x3 ;
      
      /**
       * Unlike Pair, Triple and Quadruple do not override equals or hashCode, so two of them
       * compare by identity.
       */
      protected Triple(X1 c1, X2 c2, X3 c3){ x1 = c1 ; x2 = c2 ; x3 = c3 ; }
      
      @Override public String toString(){ return "(" + x1 + "," + x2 + "," + x3 + ")" ; }
    }
    
    public static class Quadruple<X1,X2,X3,X4> 
    { 
      public final X1 x1 ;
      public final X2 x2 ;
      public final X3 x3 ;
      public final X4 x4 ;
      
      protected Quadruple(X1 c1, X2 c2, X3 c3, X4 c4){ x1 = c1 ; x2 = c2 ; x3 = c3 ; x4 = c4 ; }
      
      @Override public String toString(){ return "(" + x1 + "," + x2 + "," + x3 + "," + x4 + ")" ; }
    }
    
    /**
     * The make overloads choose the tuple size by argument count.
     */
    public static <X1,X2> Pair<X1,X2> make(X1 x1, X2 x2)               { return new Pair<>(x1,x2); }
    public static <X1,X2,X3> Triple<X1,X2,X3> make(X1 x1, X2 x2, X3 x3)      { return new Triple<>(x1,x2,x3); }
    public static <X1,X2,X3,X4> Quadruple<X1,X2,X3,X4> make(X1 x1, X2 x2, X3 x3, X4 x4){ return new Quadruple<>(x1,x2,x3,x4); }
  }
  
  //#################### monadic type for error handling #########################
  
  public static abstract class Either<L, R>
  {
    public abstract <R2> Either<L, R2> flatMap(Function<R, Either<L,R2>> f);
    public abstract boolean            isRight();
    /**
     * left() returns null on a Right and right() returns null on a Left, so callers test isRight
     * first.
     */
    final public  EitherLeft<L,R>      left(){ return isRight() ? null : (EitherLeft<L,R>)this; }
    final public  EitherRight<L,R>     right(){ return isRight() ? (EitherRight<L,R>)this : null; }
    /**
     * The result of f is wrapped as a Right; a Left passes through flatMap without calling f.
     */
    final public  <R2> Either<L,R2>    map(Function<R,R2> f) { return flatMap(x -> m.right(f.apply(x))); }
    
    public static class EitherLeft <L, R> extends Either<L,R>
    { 
      private final L _val;
      private EitherLeft(L val){ _val = val; }
      /**
       * Builds a new Left with the same value, retyped to R2.
       */
      @Override public <R2> Either<L,R2> flatMap(Function<R,Either<L,R2>> f) { return new EitherLeft<>(_val); }
      @Override public boolean isRight() { return false; }
      public  L get() { return _val; }
      @Override public String toString() { return "Left[" + _val + "]";}
    }
    
    public static class EitherRight <L, R> extends Either<L,R>
    { 
      private final R _val;
      private EitherRight(R val) { _val = val ; }
      @Override public <R2> Either<L,R2> flatMap(Function<R,Either<L,R2>> f) { return f.apply(_val); }
      @Override public boolean isRight() { return true; }
      public  R get() { return _val; }
      @Override public String toString() { return "Right[" + _val + "]";}
    }
    
    public static class M
    {
      private M() {}
      
      public <L,R> Either<L,R> left(L x) { return new EitherLeft<>(x); }
      public <L,R> Either<L,R> right(R x) { return new EitherRight<>(x); }
    }
    static public final M m = new M();
  }
  
  //#################### The simplest union type in town ! #########################
  
  public static abstract class Union2<T1, T2>
  {
    /**
     * Each case overrides only its own accessor, so calling another accessor throws, for example
     * "Not a _1 case".
     */
    public T1 _1() { throw new RuntimeException("Not a _1 case") ; }
    public T2 _2() { throw new RuntimeException("Not a _2 case") ; }
    
    public static class Union2_1<T1, T2> extends Union2<T1,T2>
      { private Union2_1(T1 val){ _val = val; }
        private final T1 _val;
        @Override public T1 _1() { return _val; }
        @Override public String toString() { return "_1[" + _val + "]";}
      }
    
    public static class Union2_2<T1, T2> extends Union2<T1,T2>
      { private Union2_2(T2 val){ _val = val; }
        private final T2 _val;
        @Override public T2 _2() { return _val; }
        @Override public String toString() { return "_2[" + _val + "]";}
      }
    
    public static class M
    {
      private M() {}
      
      public <T1, T2> Union2<T1,T2> _1(T1 x) { return new Union2_1<T1,T2>(x); }
      public <T1, T2> Union2<T1,T2> _2(T2 x) { return new Union2_2<T1,T2>(x); }
      /**
       * Dispatches by instanceof; any Union2 that is not a Union2_1 goes to f2.
       */
      public <R, T1, T2> R match(Union2<T1, T2> mono, Function<T1,R> f1, Function<T2,R> f2)
      { return (mono instanceof Union2_1) ? f1.apply(mono._1()) : f2.apply(mono._2()); }
    }
    static public final M m = new M();
  }
  
  public static abstract class Union3<T1, T2, T3>
  {
    public T1 _1() { throw new RuntimeException("Not a _1 case") ; }
    public T2 _2() { throw new RuntimeException("Not a _2 case") ; }
    public T3 _3() { throw new RuntimeException("Not a _3 case") ; }
    
    public static class Union3_1<T1, T2, T3> extends Union3<T1,T2,T3>
      { private Union3_1(T1 val){ _val = val; }
        private final T1 _val;
        @Override public T1 _1() { return _val; }
        @Override public String toString() { return "_1[" + _val + "]";}
      }
    
    public static class Union3_2<T1, T2, T3> extends Union3<T1,T2,T3>
      { private Union3_2(T2 val){ _val = val; }
        private final T2 _val;
        @Override public T2 _2() { return _val; }
        @Override public String toString() { return "_2[" + _val + "]";}
      }
    
    public static class Union3_3<T1, T2, T3> extends Union3<T1,T2,T3>
      { private Union3_3(T3 val){ _val = val; }
        private final T3 _val;
        @Override public T3 _3() { return _val; }
        @Override public String toString() { return "_3[" + _val + "]";}
      }
    
    public static class M
    {
      private M() {}
      
      public <T1, T2, T3> Union3<T1,T2,T3> _1(T1 x) { return new Union3_1<T1,T2,T3>(x); }
      public <T1, T2, T3> Union3<T1,T2,T3> _2(T2 x) { return new Union3_2<T1,T2,T3>(x); }
      public <T1, T2, T3> Union3<T1,T2,T3> _3(T3 x) { return new Union3_3<T1,T2,T3>(x); }
      /**
       * Cases are tested in order, and any value that is neither Union3_1 nor Union3_2 goes to f3.
       */
      public <R, T1, T2, T3> R match(Union3<T1, T2, T3> mono, Function<T1,R> f1, Function<T2,R> f2, Function<T3,R> f3)
      { return (mono instanceof Union3_1) ? f1.apply(mono._1()) :
                (mono instanceof Union3_2) ? f2.apply(mono._2()) :
                                             f3.apply(mono._3()) ; }
    }
    static public final M m = new M();
  }
  
  //#################### Ctx Management #########################
  
  public static void pushCtx(Context ctx) throws Exception
  {
    // The class is looked up by name on every call, so nothing about it is needed at compile time;
    // if it is absent, ClassNotFoundException is thrown.
    final Class<?> ctxUtilCl = Class.forName("com.matrixone.apps.domain.util.ContextUtil");
    final Method pushCtxM = ctxUtilCl.getMethod("pushContext", Context.class);
    // Static method, so the receiver is null; an exception thrown inside it arrives wrapped in
    // InvocationTargetException.
    pushCtxM.invoke(null, ctx);
  }
  
  public static void popCtx(Context ctx) throws Exception
  {
    final Class<?> ctxUtilCl = Class.forName("com.matrixone.apps.domain.util.ContextUtil");
    final Method popCtxM = ctxUtilCl.getMethod("popContext", Context.class);
    popCtxM.invoke(null, ctx);
  }
  
  /**
   * Pushes ctx, runs f on it, then pops. The pop runs whether f returns a success, returns a
   * failure or throws. If f returns a failure, that failure is returned as is.
   * If popCtx throws after a success, the result becomes a failure and f's value is dropped.
   */
  public static <T> Try<T> runInPushedCtx(Context ctx, Logger logger, Function<Context,Try<T>> f)
  {
    Try<T> retTry =
    Try.m.of(()->
    {
      // The user is read before the push, so the debug line shows the user before and after it.
      final String initUser = ctx.getUser();
      pushCtx(ctx);
      logger.debug("pushContext OK: {} -> {}",initUser,ctx.getUser());
      return ctx;
    })
    .flatMap(someCtx ->
    {
      // The pop is held as a supplier so that it can run either through Try.m.of, which swallows
      // pop errors, or through pop.get inside map, which turns a pop error into a Failure.
      final SupplierWithExc<Context> pop = () ->
      {
        popCtx(ctx);
        logger.debug("popContext OK");
        return ctx;
      };
      final Try<T> res;
      // If f throws a RuntimeException, the pop runs first and its own outcome is dropped, then
      // the exception is rethrown.
      try { res = f.apply(someCtx); }
      catch(RuntimeException ex) { Try.m.of(pop); throw ex; }
      // On a failure the pop result is ignored, so the caller sees f's exception and not a pop
      // error.
      if(!res.isSuccess()) { Try.m.of(pop); return res; }
      // The pop runs inside map, so a pop exception replaces f's value with a Failure.
      return res.map(retVal ->
      {
        pop.get();
        return retVal;
      });
    });
    
    // If the push step failed, this is that Failure; f never ran and no pop was attempted.
    return retTry;
  }
  
  //#################### UTILS #########################

  public static <T> String toString(Stream<T> str, int topElems)
  {
    // The limit is topElems+1, so one extra element is read only to mark truncation: for 1..5 with
    // topElems 2 the result is [1, 2, ..], and for exactly two elements it is [1, 2]; a topElems
    // of zero or less means no limit.
    return (str == null) ? "null" : (topElems > 0 ? str.limit(topElems+1) : str)
                                      .reduce(new ArrayList<>(),(l,x) -> { if(topElems > 0 && l.size() >= topElems) { l.add("..")  ; } else { l.add(x == null ? "null" : x.toString()) ; } ; return l;}, 
                                              (l1,l2) ->  { ArrayList<Object> l3 = new ArrayList<>(l1); l3.addAll(l2) ; return l3; })
                                      .toString() ; 
  }
}
