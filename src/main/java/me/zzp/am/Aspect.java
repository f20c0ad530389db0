package me.zzp.am;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/**
 * aspect用于control底层数据库交互的时机，从而定制化扩展Am的能力
 * */
@SuppressWarnings("unused")
public final class Aspect {


  /**
   * 当前的aspect callback, volatile使得修改立即可见
   * */
  private static volatile Callback callback;


  /**
   * register aspect的部分，用于接管执行的优先控制<br>
   * 重复注册callback会直接覆盖
   *
   * @param callback aspect callback
   */
  public static void register(Callback callback) {
    Aspect.callback = callback;
  }


  /**
   * Am的内部的辅助静态方法，用于简化提取aspect值的流程
   *
   * @param alias 连接池别名
   * @param sql 要执行的SQL
   * @param parameters 执行参数
   * @param fn am的执行函数
   * @param <R> 返回值类型
   * @return 返回值
   */
  static <R> R execute(String alias, String sql, Object[] parameters, Supplier<R> fn) {
    // With no registered callback, the SQL runs directly and nothing intercepts it.
    if (callback == null) {
      return fn.get();
    }
    // The callback only gets a Runnable, so the result is carried out through this holder. If the
    // callback never runs fn, null is returned.
    AtomicReference<R> result = new AtomicReference<>();
    callback.invoke(alias, sql, parameters, () -> result.set(fn.get()));
    return result.get();
  }


  /**
   * Aspect实际执行的回调
   */
  public interface Callback {
    void invoke(String alias, String sql, Object[] parameters, Runnable fn);
  }

}
