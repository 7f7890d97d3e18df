// Stand-in for the host's business-rule module, which KweBRServices loads by name: the current project's solution from the server state.
package com.lanvebex.Knowledge_Procs;

import com.lanvebex.knowledge_impls.KweBRServicesAdapter;
import com.lanvebex.knowledge_itfs.IKweType;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

/**
 * Business-rule implementation chosen by KweBRServices by cache mode: 0 classic, 1 without cache,
 * 2 with cache. The rules come from the knowledge path, which KweBRServices reads itself, so this
 * implementation adds no openings of its own. The current project is the last part of the
 * context's role; its solution is the one the server holds for it, "" when it holds none.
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
    String role = ((Context) ctx).getRole();
    String project = role == null ? "" : role.substring(role.lastIndexOf('.') + 1);
    try {
      return MQLCommand.exec((Context) ctx, "list project $1 select solution dump", project);
    } catch (MatrixException e) {
      e.printStackTrace();
      return "";
    }
  }

  @Override
  public void fillWithOpenings(final Object ctx, final BusinessRulesRoot br_root, final String openingId) {
  }

  @Override
  protected int getCacheType() {
    return _cacheType;
  }
}
