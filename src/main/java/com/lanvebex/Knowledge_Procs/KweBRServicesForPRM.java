package com.lanvebex.Knowledge_Procs;

import com.lanvebex.knowledge_impls.KweBRServicesAdapter;
import com.lanvebex.knowledge_itfs.IKweType;

/**
 * Business-rule implementation chosen by KweBRServices by cache mode: 0 classic, 1 without cache,
 * 2 with cache. The rules come from the knowledge path, which KweBRServices reads itself, so this
 * implementation adds no openings of its own and the current project has no solution.
 */
public class KweBRServicesForPRM extends KweBRServicesAdapter {
  private final int _cacheType;

  private KweBRServicesForPRM(int cacheType) {
    _cacheType = cacheType;
  }

  public static KweBRServicesAdapter getBRServices() {
    return new KweBRServicesForPRM(0);
  }

  public static KweBRServicesAdapter getBRServicesWithoutCache() {
    return new KweBRServicesForPRM(1);
  }

  public static KweBRServicesAdapter getBRServicesWithCache() {
    return new KweBRServicesForPRM(2);
  }

  @Override
  public KweBRServicesAdapter getPRMImplementation() {
    return this;
  }

  @Override
  protected IKweType createRuleContextTypeForOpeningID(Object ctx, String current_opening) {
    return null;
  }

  @Override
  protected String getCurrentProjectSolution(final Object ctx) {
    return "";
  }

  @Override
  public void fillWithOpenings(final Object ctx, final BusinessRulesRoot br_root, final String openingId) {
  }

  @Override
  protected int getCacheType() {
    return _cacheType;
  }
}
