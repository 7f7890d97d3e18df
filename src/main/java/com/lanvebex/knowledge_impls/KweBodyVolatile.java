/*
 * In-memory body whose name and text are fixed at construction; the timestamp is always -1, the
 * value KweBodyFile uses when no file exists.
 */
package com.lanvebex.knowledge_impls;

public class KweBodyVolatile extends KweBodyPersistence {
  final private String _name;
  final private String _body;

  public KweBodyVolatile(final String exprName, final String body) {
    _name = exprName;
    _body = body;
  }

  @Override
  public String getExprName() {
    return _name;
  }

  @Override
  public String getFullBody(final Object key) {
    return _body;
  }

  @Override
  public long getTS(final Object key) {
    // transitoire -> date par defaut
    return -1;
  }
}
