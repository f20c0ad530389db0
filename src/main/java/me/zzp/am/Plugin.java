package me.zzp.am;

/**
 * Am的格式化扩展接口
 */
public interface Plugin {

  /**
   * an格式化参数的前缀
   * @return 前缀
   */
  String prefix();

  /**
   * 判断当前对象是否需要执行后续的格式化
   * @param parameter 参数
   * @return 是否需要后续执行
   */
  boolean accept(Object parameter);

  /**
   * 格式化参数对象，使其可以插入到prepared statement中
   * @param parameter 要执行的格式化的参数
   * @return 格式化完成的参数
   */
  Object wrap(Object parameter);

}
