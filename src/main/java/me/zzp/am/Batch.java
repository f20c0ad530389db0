/*
 * Sends many rows of one prepared SQL template over one connection using JDBC batching. The
 * constructor prepares the statement once. Each execute call fills in the fixed prefix arguments
 * plus that row's arguments, adds the row to the batch, and sends the batch when the running count
 * reaches a multiple of commitSize. Rows added since the last send reach the database only through
 * commit or close, and close also releases the statement and connection.
 */
package me.zzp.am;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import me.zzp.am.ex.SqlExecuteException;

/**
 * 批量更新类，用于实现相同sql模板的批量更新
 */
public final class Batch implements AutoCloseable {

  /**
   * 默认的commitSize
   * */
  private static volatile int globalCommitSize = 1000;


  public static int getGlobalCommitSize() {
    return globalCommitSize;
  }

  /**
   * The constructor reads this once per Batch, so Batches that already exist keep their own
   * commitSize.
   */
  public static void setGlobalCommitSize(int globalCommitSize) {
    Batch.globalCommitSize = globalCommitSize;
  }


  /**
   * 当前batch的数据库连接
   * */
  private final Connection connection;
  /**
   * 当前batch对应的连接池名称
   * */
  private final String alias;
  /**
   * 当前batch执行的batch模板sql
   * */
  private final String sql;
  /**
   * batch前缀的填充参数
   * */
  private final List<Object> prefix;
  /**
   * batch前缀的prepare statement
   * */
  private final PreparedStatement statement;
  /**
   * 当前batch的累积count
   * */
  private AtomicInteger count;
  /**
   * 当前batch的提交大小
   * */
  private volatile int commitSize;


  Batch(Connection connection, String alias, String sql, Object... parameters) {
    this.connection = connection;
    this.alias = alias;
    this.sql = sql;
    this.count = new AtomicInteger();
    this.commitSize = getGlobalCommitSize();
    this.prefix = new LinkedList<>();
    try {
      // prefix is handed to Am.templatePrepare, and whatever it holds afterwards is placed in
      // front of every row's arguments in execute.
      this.statement = Am.templatePrepare(connection, sql, parameters, prefix);
    } catch (SQLException e) {
      // Closing here means a failed constructor does not leave the connection open; any error from
      // this close is attached to the original error as suppressed.
      try {
        connection.close();
      } catch (SQLException ex) {
        e.addSuppressed(ex);
      }
      throw new SqlExecuteException(alias, sql, e);
    }
  }

  /**
   * 获取当前batch的累积count
   *
   * @return 累积count
   */
  public int getCount() {
    return count.get();
  }


  public int getCommitSize() {
    return commitSize;
  }

  public void setCommitSize(int commitSize) {
    this.commitSize = commitSize;
  }

  /**
   * 在前缀参数后追加参数，添加一个batch<br>
   * 注意,这个方法是不安全的，需要自己保证参数和sql中?数目一致<br>
   * 当前batch的累积数量达到{@link #commitSize}的整数倍时会自动提交一次
   */
  public void execute(Object... suffix) {
    // A null array, as from execute((Object[]) null), becomes a single null argument.
    if (suffix == null) {
      suffix = new Object[1];
    }
    List<Object> parameters = new LinkedList<>(prefix);
    parameters.addAll(Arrays.asList(suffix));
    try {
      Am.fill(statement, parameters.toArray());
      statement.addBatch();
      // With commitSize 1000, rows 1000, 2000 and so on each send the batch. The count is never
      // reset, and commitSize must be positive because it is the divisor.
      if (count.incrementAndGet() % commitSize == 0) {
        commit();
      }
    } catch (SQLException e) {
      throw new SqlExecuteException(alias, sql, e);
    }
  }

  /**
   * 手动的提交当前batch中pending的动作
   * */
  public void commit() {
    // Goes through the Aspect hook with null parameters. The update counts from executeBatch are
    // dropped, and a failure comes out as SqlExecuteException.
    Aspect.execute(alias, sql, null, () -> {
      try {
        return statement.executeBatch();
      } catch (SQLException e) {
        throw new SqlExecuteException(alias, sql, e);
      }
    });
  }

  /**
   * 关闭当前batch，commit和释放连接与statement
   * */
  @Override
  public void close() {
    try (Connection connection = this.connection; PreparedStatement statement = this.statement) {
      // Pending rows are sent before the statement is closed. executeBatch needs an open
      // statement, so this order is required. Both are closed even if the commit fails.
      commit();
    } catch (SQLException e) {
      throw new SqlExecuteException(alias, sql, e);
    }
  }

}
