/*
 * Describes one column's place in a database index: the index name, the column's position, and
 * primary, unique and ascending flags, all set once in the constructor. Sorting a list of these
 * puts primary-key entries first, then groups entries by index name and orders the columns within
 * each index by position.
 */
package me.zzp.am;

/**
 * 记录元数据中的Index信息，其中包含了主键，唯一键，普通索引三种信息
 */
public final class Index implements Comparable<Index> {

  private final int index;
  private final String name;
  private final Column column;
  private final boolean primary;
  private final boolean unique;
  private final boolean ascending;

  public Index(int index, String name, Column column, boolean primary, boolean unique, boolean ascending) {
    this.index = index;
    this.name = name;
    this.column = column;
    this.primary = primary;
    this.unique = unique;
    this.ascending = ascending;
  }

  /**
   * 获取当前column所属的index位置
   *
   * @return index的位置
   */
  public int getIndex() {
    return index;
  }

  /**
   * 获取当前index的名称
   *
   * @return index的名称
   */
  public String getName() {
    return name;
  }

  /**
   * 获取当前索引关联的column的元数据信息
   *
   * @return column的元数据信息
   */
  public Column getColumn() {
    return column;
  }

  /**
   * 判断当前索引是否是主键索引
   *
   * @return 当前索引是否是主键索引
   */
  public boolean isPrimary() {
    return primary;
  }

  /**
   * 判断当前索引是否是唯一索引
   *
   * @return 当前索引是否是唯一索引
   */
  public boolean isUnique() {
    return unique;
  }

  /**
   * 判断当前索引是否为升序索引
   *
   * @return 当前索引是否为升序索引
   */
  public boolean isAscending() {
    return ascending;
  }

  /**
   * 判断当前索引是否为降序索引
   *
   * @return 当前索引是否为降序索引
   */
  public boolean isDescending() {
    return !ascending;
  }

  /**
   * 默认的index的排序：
   * 1. 主键排在最前面
   * 2. 索引按照名称字典顺排列
   * 3. 名称相同，按照额外的index的大小从小到大排<br>
   *
   * @param o 要比较的另一个index对象
   * @return 与另一个对象的大小关系
   */
  @Override
  public int compareTo(Index o) {
    // Entries with the same primary flag compare by name, then by position, so a non-primary
    // idx_ab at position 2 sorts after idx_ab at position 1. Otherwise the primary entry is
    // smaller, so PK_x sorts before a non-primary AAA.
    if ((this.primary && o.primary) || (!this.primary && !o.primary)) {
      int cmp = this.name.compareTo(o.name);
      return cmp == 0 ? Integer.compare(this.index, o.index) : cmp;
    }
    if (this.primary) {
      return -1;
    }
    return 1;
  }
}
