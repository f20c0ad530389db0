package me.zzp.am;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Supplier;

/**
 * AnyMapper的简易对象，通过Am获取
 */
public final class Ao implements AutoCloseable {

  private final Am am;
  private final String alias;

  /**
   * 从url创建an对象<br>
   * 会自动构造一个Am，并设置默认数据源<br>
   * 当Ao被关闭时，其创建的Am也会关闭
   * @param url 连接字符串
   * @return 创建的Ao
   */
  public static Ao open(String url) {
    // The new Am belongs to this Ao alone. The private constructor leaves the alias null, and
    // close() uses that to know it may close the Am.
    Am am = new Am();
    // The new connection becomes the Am's default source. This Ao passes its null alias unchanged
    // to every Am call.
    am.connect(url).asDefault();
    return new Ao(am);
  }

  /**
   * 从url,用户名,密码创建an对象<br>
   * 会自动构造一个Am，并设置默认数据源<br>
   * 当Ao被关闭时，其创建的Am也会关闭
   * @param url 连接字符串
   * @param username 用户名
   * @param password 密码
   * @return 创建的Ao
   */
  public static Ao open(String url, String username, String password) {
    Am am = new Am();
    am.connect(url, username, password).asDefault();
    return new Ao(am);
  }

  /**
   * 从url,其他参数创建an对象<br>
   * 会自动构造一个Am，并设置默认数据源<br>
   * 当Ao被关闭时，其创建的Am也会关闭
   * @param url 连接字符串
   * @param properties 其他参数Properties
   * @return 创建的Ao
   */
  public static Ao open(String url, Properties properties) {
    Am am = new Am();
    am.connect(url, properties).asDefault();
    return new Ao(am);
  }

  /**
   * A null alias marks an Ao that owns its Am. Only such an Ao closes the Am in close().
   */
  private Ao(Am am) {
    this(am, null);
  }

  /**
   * An Ao with a non-null alias shares an Am it did not create. Its close() leaves that Am and its
   * other sources open.
   */
  Ao(Am am, String alias) {
    this.am = am;
    this.alias = alias;
  }

  /**
   * 获取内部的完整的Am来执行完整的函数
   * @return Am
   */
  public Am getAm() {
    // The Am is handed out as is, not wrapped. Closing it directly affects this Ao and any other
    // Ao built on it.
    return am;
  }

  /**
   * 获取与Ao相关的数据源
   * @return Pool
   */
  public Pool getPool() {
    // Every metadata and query method forwards this Ao's alias as the first argument. The alias is
    // fixed at construction and never changes.
    return am.getPool(alias);
  }

  /**
   * 获取数据源的默认catalog
   * @return catalog
   */
  public String getCatalog() {
    return am.getCatalog(alias);
  }

  /**
   * 获取数据源的当前的schema
   * @return schema
   */
  public String getSchema() {
    return am.getSchema(alias);
  }

  /**
   * 获取数据源中所有catalog的名称
   * @return catalog名称的List
   */
  public List<String> listCatalogs() {
    return am.listCatalogs(alias);
  }

  /**
   * 获取数据源的默认catalog下的所有schema信息
   * @return schema信息的List
   */
  public List<Schema> listSchemas() {
    return am.listSchemas(alias);
  }

  /**
   * 获取参数catalog下的所有schema信息
   * @param catalog 目标catalog
   * @return schema信息的List
   */
  public List<Schema> listSchemas(String catalog) {
    return am.listSchemas(alias, catalog);
  }

  /**
   * 获取table的基础信息
   * @param catalog 目标catalog
   * @param schema 目标schema
   * @return 目标schema下的所有table信息的List
   */
  public List<Table> listTables(String catalog, String schema) {
    return am.listTables(alias, catalog, schema);
  }

  /**
   * 获取目标table下列的信息
   * @param catalog 目标catalog
   * @param schema 目标schema
   * @param table 目标table
   * @return 目标table下所有column信息的List
   */
  public List<Column> listColumns(String catalog, String schema, String table) {
    return am.listColumns(alias, catalog, schema, table);
  }

  /**
   * 获取目标表的索引信息
   * @param catalog 目标catalog
   * @param schema 目标schema
   * @param table 目标table
   * @return 目标table下所有索引信息的List
   */
  public List<Index> listIndexes(String catalog, String schema, String table) {
    return am.listIndexes(alias, catalog, schema, table);
  }

  /**
   * 获取目标表的唯一键信息
   * @param catalog 目标catalog
   * @param schema 目标schema
   * @param table 目标table
   * @return 目标table下所有唯一键信息的List
   */
  public List<Index> listUniqueKeys(String catalog, String schema, String table) {
    return am.listUniqueKeys(alias, catalog, schema, table);
  }

  /**
   * 获取目标表的主键信息
   * @param catalog 目标catalog
   * @param schema 目标schema
   * @param table 目标table
   * @return 目标table下所有主键信息的List
   */
  public List<Index> listPrimaryKeys(String catalog, String schema, String table) {
    return am.listPrimaryKeys(alias, catalog, schema, table);
  }

  /**
   * 获取数据源中所有外键信息
   * @return 所有外键信息
   */
  public List<Reference> listReferences() {
    return am.listReferences(alias);
  }

  /**
   * 列出参数指定的表的所有外键信息
   * @param pkCatalog 主键表catalog
   * @param pkSchema 主键表schema
   * @param pkTable 主键表table
   * @return 指定的主键表的所有外键信息
   */
  public List<Reference> listReferences(String pkCatalog, String pkSchema, String pkTable) {
    return am.listReferences(alias, pkCatalog, pkSchema, pkTable);
  }

  /**
   * 获取关联符合当前所有约束的外键约束
   * @param pkCatalog 主键表catalog
   * @param pkSchema 主键表schema
   * @param pkTable 主键表table
   * @param fkCatalog 外键表catalog
   * @param fkSchema 外键表schema
   * @param fkTable 外键表table
   * @return 符合当前条件的外键信息
   */
  public List<Reference> listReferences(
    String pkCatalog, String pkSchema, String pkTable,
    String fkCatalog, String fkSchema, String fkTable
  ) {
    return am.listReferences(alias, pkCatalog, pkSchema, pkTable, fkCatalog, fkSchema, fkTable);
  }

  /**
   * 获取指定table的元数据
   * @param catalog 目标catalog
   * @param schema 目标schema
   * @param table 目标table
   * @return 指定table的元数据
   */
  public TableMetaData getTableMetaData(String catalog, String schema, String table) {
    return am.getTableMetaData(alias, catalog, schema, table);
  }

  /**
   * 清理所有缓存信息
   * */
  public void cleanCaches() {
    // No alias is passed here. The clear is not limited to this Ao's source; it covers whatever
    // the Am caches.
    am.cleanCaches();
  }


  public List<Record> all(String sql, Object... parameters) {
    // Every query shortcut below takes the same sql and parameters as the Am method, with the
    // alias added in front.
    return am.all(alias, sql, parameters);
  }

  public <E> List<E> all(Class<E> type, String sql, Object... parameters) {
    return am.all(alias, type, sql, parameters);
  }

  public Record one(String sql, Object... parameters) {
    return am.one(alias, sql, parameters);
  }

  public <E> E one(Class<E> type, String sql, Object... parameters) {
    return am.one(alias, type, sql, parameters);
  }

  public <R> R value(String sql, Object... parameters) {
    return am.value(alias, sql, parameters);
  }

  public <R> R value(Class<R> type, String sql, Object... parameters) {
    return am.value(alias, type, sql, parameters);
  }

  public <R> Optional<R> optional(String sql, Object... parameters) {
    return am.optional(alias, sql, parameters);
  }

  public <R> Optional<R> optional(Class<R> type, String sql, Object... parameters) {
    return am.optional(alias, type, sql, parameters);
  }

  public <R> List<R> values(String sql, Object... parameters) {
    return am.values(alias, sql, parameters);
  }

  public <R> List<R> values(Class<R> type, String sql, Object... parameters) {
    return am.values(alias, type, sql, parameters);
  }

  public <K, V> Map<K, V> hash(String sql, Object... parameters) {
    return am.hash(alias, sql, parameters);
  }

  public <K, V> Map<K, List<V>> hashList(String sql, Object... parameters) {
    return am.hashList(alias, sql, parameters);
  }

  public List<Map<String, Record>> group(String sql, Object... parameters) {
    return am.group(alias, sql, parameters);
  }

  public int execute(String sql, Object... parameters) {
    return am.execute(alias, sql, parameters);
  }

  /**
   * The returned Batch holds its own connection and statement. The caller must close it: close()
   * commits pending rows and closes both.
   */
  public Batch batching(String sql, Object... parameters) {
    return am.batching(alias, sql, parameters);
  }

  public void batch(String sql, Object[][] parameters) {
    am.batch(alias, sql, parameters);
  }

  public void batch(String sql, Object[] prepareParameters, Object[][] parameters) {
    am.batch(alias, sql, prepareParameters, parameters);
  }

  public void batch(String sql, Collection<? extends Collection<? extends Object>> parameters) {
    am.batch(alias, sql, parameters);
  }

  public void batch(String sql, Collection<? extends Object> prepareParameters, Collection<? extends Collection<? extends Object>> parameters) {
    am.batch(alias, sql, prepareParameters, parameters);
  }

  public Record insert(String table, Map<String, ?> record) {
    return am.insert(alias, table, record);
  }

  public Record insert(String catalog, String schema, String table, Map<String, ?> record) {
    return am.insert(alias, catalog, schema, table, record);
  }

  public Record upsert(String table, Map<String, ?> record) {
    return am.upsert(alias, table, record);
  }

  public Record upsert(String catalog, String schema, String table, Map<String, ?> record) {
    return am.upsert(alias, catalog, schema, table, record);
  }

  public Record save(String table, Map<String, ?> record, boolean force) {
    return am.save(alias, table, record, force);
  }

  public Record save(String catalog, String schema, String table, Map<String, ?> record, boolean force) {
    return am.save(alias, catalog, schema, table, record, force);
  }

  /**
   * Transactions go straight to the Am with no alias, so this call does not bind them to this Ao's
   * source.
   */
  public void tx(Runnable fn) {
    am.tx(fn);
  }

  public <E> E tx(Supplier<E> fn) {
    return am.tx(fn);
  }

  @Override
  public void close() {
    // A shared Am (non-null alias) is left open because other users may still need it.
    if (alias == null) {
      am.close();
    }
  }
}
