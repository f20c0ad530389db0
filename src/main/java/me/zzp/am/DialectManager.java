/*
 * Picks a Dialect for a pool: the first ServiceLoader-found dialect that accepts the URL, or a
 * product's prefix, is cloned for the pool; otherwise a StandardDialect is made.
 */
package me.zzp.am;

import java.util.ServiceLoader;

import me.zzp.am.d.Dialect;
import me.zzp.am.d.StandardDialect;

final/* package */ class DialectManager {

  /* package */ static Dialect getDialect(Pool pool, String url) {
    for (Dialect dialect : ServiceLoader.load(Dialect.class)) {
      if (dialect.accept(url)) {
        return dialect.clone(pool);
      }
    }
    return new StandardDialect(pool);
  }

  /* package */ static Dialect getDialect(Pool pool, Dialect.Product product) {
    return getDialect(pool, product.getPrefix());
  }

}
