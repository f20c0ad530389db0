package me.zzp.am;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import me.zzp.am.ex.IllegalDateStringException;
import me.zzp.am.ex.SqlExecuteException;

/**
 * 内部使用的强制转换类
 */
final class Coercion {

  /**
   * 从pattern构建SimpleDateFormat
   *
   * @param pattern 日期格式
   * @return SimpleDateFormat
   */
  static SimpleDateFormat ofPattern(String pattern) {
    // A new formatter is made on every call, because SimpleDateFormat is not thread-safe. It uses
    // the default time zone and locale.
    return new SimpleDateFormat(pattern);
  }

  /**
   * 将date按指定格式转换成string
   *
   * @param pattern 日期格式
   * @param date datetime
   * @return datetime表达式
   */
  static String datetime2patterned(String pattern, Date date) {
    return ofPattern(pattern).format(date);
  }

  /**
   * 将指定格式的datetime表达式转换成date
   *
   * @param pattern 日期格式
   * @param date datetime表达式
   * @return datetime
   * @throws IllegalDateStringException unchecked格式错误的日期
   */
  static Date patterned2date(String pattern, String date) {
    try {
      return ofPattern(pattern).parse(date);
    } catch (ParseException e) {
      throw new IllegalDateStringException(date, pattern, e);
    }
  }

  /**
   * 将java.util.Date类型的JDBC Date转换成 yyyy-MM-dd HH:mm:ss格式的datetime表达式
   *
   * @param date 关联JDBC的java.util.Date
   * @return datetime表达式
   */
  static String datetime2string(Date date) {
    return datetime2patterned("yyyy-MM-dd HH:mm:ss", date);
  }

  /**
   * 将java.util.Date类型的JDBC Date转换成 yyyy-MM-dd HH:mm:ss.SSS格式的timestamp表达式
   *
   * @param date 关联JDBC的java.util.Date
   * @return timestamp表达式
   */
  static String timestamp2string(Date date) {
    return datetime2patterned("yyyy-MM-dd HH:mm:ss.SSS", date);
  }

  /**
   * 将java.util.Date类型的JDBC Date转换成 yyyy-MM-dd格式的date表达式
   *
   * @param date 关联JDBC的java.util.Date
   * @return date表达式
   */
  static String date2string(Date date) {
    return datetime2patterned("yyyy-MM-dd", date);
  }

  /**
   * 将java.util.Date类型的JDBC Date转换成 HH:mm:ss格式的time表达式
   *
   * @param date 关联JDBC的java.util.Date
   * @return time表达式
   */
  static String time2string(Date date) {
    return datetime2patterned("HH:mm:ss", date);
  }

  /**
   * 将对象转化成boolean
   *
   * @param o 要转化的对象
   * @return 转化成boolean
   */
  static boolean toBool(Object o) {
    if (o instanceof Boolean) {
      return (Boolean) o;
    } else if (o instanceof Number) {
      // The value is narrowed to int before the test. 0.5 gives 0 and so false, and 4294967296L
      // also gives 0 and so false.
      return ((Number) o).intValue() != 0;
    } else if (o instanceof String) {
      // Only "true", ignoring case, gives true. "1", "yes" and "Y" all give false.
      return Boolean.parseBoolean((String) o);
    } else {
      // Any other non-null object counts as true, and null counts as false.
      return o != null;
    }
  }

  /**
   * 将对象转化成Number
   *
   * @param o 要转化的对象
   * @return 转化完成Number
   */
  static Number toNumber(Object o) {
    if (o instanceof Number) {
      return (Number) o;
    } else if (o instanceof String) {
      // A string that is not a plain decimal number, including one with surrounding spaces, throws
      // NumberFormatException.
      return new BigDecimal((String) o);
    } else {
      return null;
    }
  }

  /**
   * 将对象转化成Byte
   *
   * @param o 要转化的对象
   * @return 转化完成Byte
   */
  static Byte toByte(Object o) {
    Number n = toNumber(o);
    // The value is narrowed without a range check. 300 gives 44, and "3.9" gives 3. The same
    // applies to the other integral helpers below.
    return n != null ? n.byteValue() : null;
  }

  /**
   * 将对象转化成Short
   *
   * @param o 要转化的对象
   * @return 转化成Short
   */
  static Short toShort(Object o) {
    Number n = toNumber(o);
    return n != null ? n.shortValue() : null;
  }

  /**
   * 将对象转化成Integer
   *
   * @param o 要转化的对象
   * @return 转化成Integer
   */
  static Integer toInt(Object o) {
    Number n = toNumber(o);
    return n != null ? n.intValue() : null;
  }

  /**
   * 将对象转化成Long
   *
   * @param o 要转化的对象
   * @return 转化成Long
   */
  static Long toLong(Object o) {
    Number n = toNumber(o);
    return n != null ? n.longValue() : null;
  }

  /**
   * 将对象转化成Float
   *
   * @param o 要转化的对象
   * @return 转化成Float
   */
  static Float toFloat(Object o) {
    Number n = toNumber(o);
    return n != null ? n.floatValue() : null;
  }

  /**
   * 将对象转化成Double
   *
   * @param o 要转化的对象
   * @return 转化成Double
   */
  static Double toDouble(Object o) {
    Number n = toNumber(o);
    return n != null ? n.doubleValue() : null;
  }

  /**
   * 将对象转化成Character
   *
   * @param o 要转化的对象
   * @return 转化成Character
   */
  static Character toChar(Object o) {
    if (o instanceof Character) {
      return (Character) o;
    } else if (o instanceof String) {
      String character = (String) o;
      // An empty string gives null. Longer strings keep only their first char, so "abc" gives 'a'.
      return character.isEmpty() ? null : character.charAt(0);
    } else {
      return null;
    }
  }

  /**
   * 将对象转化成String
   *
   * @param o 要转化的对象
   * @return 转化成String
   */
  static String toString(Object o) {
    if (o instanceof String) {
      return (String) o;
    } else {
      return o != null ? o.toString() : null;
    }
  }

  /**
   * 判断对象是否为数组或Array对象
   *
   * @param o 要判断的对象
   * @return 是否为数组或Array对象
   */
  static boolean isArray(Object o) {
    return o != null && (o.getClass().isArray() || o instanceof Array);
  }

  /**
   * 将对象转化成Object数组
   *
   * @param o 上游对象
   * @param <E> 泛型类型
   * @return 数组,如果不是数组/Array/Collection，返回null
   */
  @SuppressWarnings("unchecked")
  static <E> E[] toArray(Object o) {
    if (o == null) {
      return null;
    }
    if (o instanceof Object[]) {
      return ((E[]) o);
    } else if (o.getClass().isArray()) {
      return (E[]) IntStream.range(0, java.lang.reflect.Array.getLength(o)).mapToObj(i -> java.lang.reflect.Array.get(o, i)).toArray();
    } else if (o instanceof Array) {
      try {
        return ((E[]) (((Array) o).getArray()));
      } catch (SQLException e) {
        throw new SqlExecuteException(null, "get array", e);
      }
    } else if (o instanceof Collection) {
      // A Collection is copied into a new Object[], in its iteration order.
      return (E[]) ((Collection) o).toArray();
    }
    return null;
  }

  /**
   * 将对象转化成List
   *
   * @param o 要转化的对象
   * @return List,如果不满足要求，会返回null
   */
  @SuppressWarnings("unchecked")
  static <E> List<E> toList(Object o) {
    if (o == null) {
      return null;
    }
    if (o instanceof List) {
      // A List is returned as is, not copied, so changes reach the caller's list.
      return ((List<E>) o);
    } else if (o instanceof Collection) {
      return new LinkedList<>((Collection<E>) o);
    } else if (o.getClass().isArray() || o instanceof Array) {
      // The result is a fixed-size view over the array. Adding or removing elements throws.
      return Arrays.asList(toArray(o));
    } else {
      return null;
    }
  }

  /**
   * 将对象转化成Set
   *
   * @param o 要转化的对象
   * @return 转化成Set
   */
  static <E> Set<E> toSet(Object o) {
    List<E> list = toList(o);
    return list == null ? null : new HashSet<>(list);
  }

  /**
   * 尝试将对象转化成指定类/接口，不可以的话，返回原样，由调用方进行后续处理<br>
   * 1. 如果类型可以转换，直接返回
   * 2. 可以转换的类型有参数类型的Number, Boolean, Character, String, Array, List, Set, 枚举
   * 3. 可以转换的数据库类型: java.sql.Array
   *
   * @param o 源对象,如果不存在,则返回null,委托调用者进行必要的Nullable处理
   * @param t 要转换的目标类型
   * @param <E> 返回值泛型类型
   * @return 转换对象, 如果转换失败，会原样返回, 也存在转换成null的可能
   */
  @SuppressWarnings("unchecked")
  static <E> E cast(Object o, Class<? extends E> t) {
    if (o == null) {
      return null;
    }
    // Values already of the target type come back unchanged. Primitive targets such as int.class
    // never match here, so they fall through to the conversions below.
    if (t.isInstance(o)) {
      return ((E) o);
    } else if (t == boolean.class || t == Boolean.class) {
      return (E) Boolean.valueOf(toBool(o));
    } else if (t == byte.class || t == Byte.class) {
      return (E) toByte(o);
    } else if (t == short.class || t == Short.class) {
      return (E) toShort(o);
    } else if (t == int.class || t == Integer.class) {
      return (E) toInt(o);
    } else if (t == long.class || t == Long.class) {
      return (E) toLong(o);
    } else if (t == float.class || t == Float.class) {
      return (E) toFloat(o);
    } else if (t == double.class || t == Double.class) {
      return (E) toDouble(o);
    } else if (t == char.class || t == Character.class) {
      return (E) toChar(o);
    } else if (t == String.class) {
      return (E) toString(o);
    } else if (t.isArray() || t.isAssignableFrom(Array.class)) {
      return (E) toArray(o);
    } else if (t.isAssignableFrom(List.class)) {
      return (E) toList(o);
    } else if (t.isAssignableFrom(Set.class)) {
      return (E) toSet(o);
    } else if (t.isEnum()) {
      // Enum constants are matched by toString, ignoring case. A non-string value or an unmatched
      // name falls through and is returned unchanged.
      if (o instanceof String) {
        E[] constants = t.getEnumConstants();
        for (E constant : constants) {
          if (constant.toString().equalsIgnoreCase((String) o)) {
            return constant;
          }
        }
      }
    }
    // When no conversion applies, the source object is returned, and the caller must check its
    // type.
    return ((E) o);
  }

}
