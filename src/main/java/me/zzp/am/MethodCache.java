/*
 * Gives property access without reflection at call time. For a class, make walks its public
 * methods once, generates a small Javassist class per getter or setter that calls the method
 * directly, and stores the instances in two shared maps keyed by class. getGetters and getSetters
 * build these on first request and return the shared maps; getSetters can also remember the last
 * class and its map per thread. Generated getters box primitive results, and generated setters
 * unbox into primitive parameters.
 */
package me.zzp.am;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewConstructor;
import javassist.CtNewMethod;
import javassist.LoaderClassPath;
import javassist.NotFoundException;

import me.zzp.am.ex.ByteCodeGenerateException;

import org.apache.commons.lang3.ClassUtils;

/**
 * 用于缓存的避免多次反射调用同一对象的Getter、Setter方法，转为动态生成Getter、Setter函数
 */
@SuppressWarnings("unused")
final class MethodCache {

  /**
   * 私有内部类，用于缓存上一次查询的类及其Setter
   */
  private static class CacheUnit<T> {
    /**
     * Holds the class this thread last passed to getSetters and the setter map returned for it.
     */
    private Class clz;
    private T value;
  }


  /**
   * 动态构建类的ClassPool
   */
  private static final ClassPool CLASS_POOL;
  /**
   * 构造动态函数类时的类名前缀，用于区分自行构造的类
   */
  private static final String PREFIX = "me.zzp.am.";

  /**
   * Setter方法缓存
   */
  private static final ThreadLocal<CacheUnit<Map<String, AmSetter>>> SETTER_CACHE = new ThreadLocal<>();

  /**
   * 类对应的getter，setter名称与函数
   */
  private static final Map<Class<?>, Map<String, AmGetter>> GETTERS;
  /**
   * Both maps are read without locking and written only inside make under the class lock. The
   * inner HashMaps are handed to every caller, so a change made by one caller is seen by all.
   */
  private static final Map<Class<?>, Map<String, AmSetter>> SETTERS;

  /*
   * Getter方法生成格式化字符串,分别设置生成Getter函数所属的合法类名以及方法名称
   */
  private static final String GETTER_FORMAT = "public java.lang.Object get(java.lang.Object o){\n" +
    "return ((%s)o).%s();\n}";

  /*
   * 基本类的Getter方法生成格式化字符串,分别设置生成Getter函数需要装饰的包装类型，基本类型，生成Getter函数所属的合法类名以及方法名称
   */
  private static final String PRIMITIVE_GETTER_FORMAT = "public java.lang.Object get(java.lang.Object o){\n" +
    "return %s.valueOf((%s)(((%s)o).%s()));\n}";


  /*
   * Setter方法生成格式化字符串,分别设置生成Setter函数所属的合法类名、方法名称以及执行的参数强制转化
   */
  private static final String SETTER_FORMAT = "public void set(java.lang.Object o, java.lang.Object r){\n " +
    "((%s)o).%s(%s);\n}";


  /*
   * Setter类型缓存格式化字符串,传入的是Setter的实际类型
   */
  private static final String CLASS_FORMAT = "public java.lang.Class type()\n{\nreturn %s.class;\n}";

  /*
   * 静态初始化，初始化ClassPool与缓存
   */
  static {
    CLASS_POOL = new ClassPool();
    // Generated source names target classes by their binary name, so Javassist can resolve them
    // only through the context class loader captured when MethodCache is initialized.
    CLASS_POOL.appendClassPath(new LoaderClassPath(Thread.currentThread().getContextClassLoader()));
    GETTERS = new ConcurrentHashMap<>();
    SETTERS = new ConcurrentHashMap<>();
  }

  /**
   * 动态生成的Getter类实现的接口
   */
  public interface AmGetter {

    /**
     * 获取当前对象上关联的属性值
     *
     * @param target 目标对象
     * @return 对象的值
     */
    @SuppressWarnings("unused")
    Object get(Object target);
  }

  /**
   * 动态生成的Setter类实现的接口
   */
  public interface AmSetter {


    /**
     * 设置当前对象上关联的属性值
     *
     * @param target 目标对象
     * @param value 要设置的值
     */
    void set(Object target, Object value);

    /**
     * 获取Setter的目标类型
     *
     * @return Setter函数对应的参数类型
     */
    Class type();

  }

  /**
   * 构建类对应的所有Getter与Setter
   *
   * @param type 目标类型
   */
  private static void make(Class<?> type) {
    // 避免重复生成，已缓存则直接返回
    if (GETTERS.containsKey(type) && SETTERS.containsKey(type)) {
      return;
    }
    // 加锁后再次检查
    synchronized (MethodCache.class) {
      if (GETTERS.containsKey(type) || SETTERS.containsKey(type)) {
        return;
      }
      // getMethods lists only public methods, inherited ones included, so non-public accessors get
      // no entry.
      Method[] methods = type.getMethods();
      Map<String, AmGetter> getters = new HashMap<>(methods.length);
      Map<String, AmSetter> setters = new HashMap<>(methods.length);
      for (Method method : methods) {
        String name = method.getName();
        Class<?>[] types = method.getParameterTypes();
        Class<?> returnType = method.getReturnType();
        // 普通通用方法生成
        if (name.startsWith("get") && method.getDeclaringClass() != Object.class && types.length == 0 && !returnType.equals(void.class)) {
          // The key is the name without "get", with its case kept: getUserName gives UserName. The
          // declaring-class test leaves out Object's getClass. A later method with the same key
          // replaces an earlier one.
          getters.put(name.substring(3), makeGetter(method));
          // is前缀的boolean类型getter
        } else if (name.startsWith("is") && types.length == 0 && (returnType.equals(boolean.class) || returnType.equals(Boolean.class))) {
          // Is-getters keep their full name, so isActive stays isActive. Only names like
          // isIsValid, where the character after isIs is not lowercase, drop the first "is" to
          // give IsValid; isIssue is kept whole.
          getters.put(
            name.startsWith("isIs") && name.length() > 4 && !Character.isLowerCase(name.charAt(4)) ?
              name.substring(2) : name,
            makeGetter(method)
          );
          // 常规流程setter
        } else if (name.startsWith("set") && types != null && types.length == 1) {
          // Only one-argument set methods qualify; the key is the name after "set" passed through
          // Strings.toLowerCaseOnly.
          setters.put(Strings.toLowerCaseOnly(name.substring(3)), makeSetter(method));
          if (types[0].equals(boolean.class) || types[0].equals(Boolean.class)) {
            // A boolean setter is also stored under the key for "is" plus the rest, so
            // setActive(boolean) can be found from either Active or isActive.
            setters.put(Strings.toLowerCaseOnly("is".concat(name.substring(3))), makeSetter(method));
          }
        }
      }
      // Both maps are filled together under the lock, so inside it a type present in either one
      // has been fully built. Outside it only a type present in both is.
      GETTERS.put(type, getters);
      SETTERS.put(type, setters);
    }
  }

  /**
   * 获取某个类的所有Getter方法
   * 用于转化对象成为map，或在外层对象与map间转化
   *
   * @param type 对应的类
   * @return 获取对象的字段所有的Getter
   */
  public static Map<String, AmGetter> getGetters(Class<?> type) {
    // Builds on first request. make returns early if another thread has already stored the type,
    // and the get below then finds it.
    if (!GETTERS.containsKey(type)) {
      make(type);
    }
    return GETTERS.get(type);
  }

  /**
   * 获取对象所属类的所有Setter方法，用于数据的填充
   *
   * @param type 对应的类
   * @param useCache 是否使用当前线程缓存的上一次结果
   * @return 对象所有的set方法
   */
  public static Map<String, AmSetter> getSetters(Class<?> type, boolean useCache) {
    if (useCache) {
      // A hit needs the same class as this thread's previous call. A different class replaces the
      // remembered one, so alternating between two classes always misses.
      CacheUnit<Map<String, AmSetter>> unit = SETTER_CACHE.get();
      if (unit != null) {
        if (type.equals(unit.clz)) {
          return unit.value;
        }
      } else {
        unit = new CacheUnit<>();
        SETTER_CACHE.set(unit);
      }
      // The remembered map is the same instance that SETTERS holds, not a copy.
      Map<String, AmSetter> result = resolveSetter(type);
      unit.clz = type;
      unit.value = result;
      return result;
    }
    return resolveSetter(type);
  }

  /**
   * 获取Setter的封装方法，不使用线程缓存，只包含普通逻辑
   *
   * @param type 指定的class
   * @return 指定class的所有field的setter
   */
  private static Map<String, AmSetter> resolveSetter(Class<?> type) {
    if (!SETTERS.containsKey(type)) {
      make(type);
    }
    return SETTERS.get(type);
  }

  /**
   * 生成method对应的Getter类
   *
   * @param m 要处理的函数method
   * @return 生成的类
   */
  private static AmGetter makeGetter(Method m) {
    Class<?> declaringClass = m.getDeclaringClass();
    Class<?> type = m.getReturnType();
    // The generated class sits in MethodCache's own package, which toClass with MethodCache as its
    // neighbour relies on; getUniqueName varies the name per call.
    String name = PREFIX + "Getter" + '_' + getUniqueName(m, declaringClass);
    try {
      // 创建类相关内容
      CtClass clz = CLASS_POOL.makeClass(name);
      clz.addInterface(CLASS_POOL.getCtClass(AmGetter.class.getName()));
      String src;
      // 基本类型装箱
      if (type.isPrimitive()) {
        // For int getAge on class User this emits return
        // java.lang.Integer.valueOf((int)(((User)o).getAge())); so callers always receive an
        // Object.
        src = String.format(PRIMITIVE_GETTER_FORMAT, ClassUtils.primitiveToWrapper(type).getName(), type.getName(),
          declaringClass.getName(), m.getName());
      } else {
        src = String.format(GETTER_FORMAT, declaringClass.getName(), m.getName());
      }
      // 创建方法内容
      CtMethod ctMethod = CtNewMethod.make(src, clz);
      // 添加方法内容
      clz.addMethod(ctMethod);
      // 默认的构造函数
      clz.addConstructor(CtNewConstructor.defaultConstructor(clz));
      // 加载生成的类并实例化
      //noinspection unchecked
      Class toClass = clz.toClass(MethodCache.class);
      // Detaching after loading drops the CtClass from the pool, which would otherwise keep it
      // cached.
      clz.detach();
      // Built through the default constructor added above; one instance serves every call for that
      // method.
      return ((AmGetter) toClass.newInstance());
    } catch (CannotCompileException | IllegalAccessException | InstantiationException | NotFoundException e ) {
      throw new ByteCodeGenerateException(name, m.getName(), "getter", e);
    }
  }

  /**
   * 生成method对应的Setter类
   *
   * @param m 要处理的函数method
   * @return 生成的类
   */
  private static AmSetter makeSetter(Method m) {
    Class<?> declaringClass = m.getDeclaringClass();
    String name = PREFIX + "Setter" + '_' + getUniqueName(m, declaringClass);
    try {
      // 创建类相关内容
      CtClass clz = CLASS_POOL.makeClass(name);
      clz.addInterface(CLASS_POOL.getCtClass(AmSetter.class.getName()));
      // type() is generated from this parameter type, for example int.class, so callers can
      // convert a value to it, for instance with Coercion.cast, before calling set.
      Class<?> setterType = m.getParameterTypes()[0];
      String setterSrc;
      if (setterType.isPrimitive()) {
        // For setAge(int) the argument becomes (((java.lang.Integer)r).intValue()), so r must be
        // an Integer: a Long gives ClassCastException and null gives NullPointerException.
        setterSrc = String.format(SETTER_FORMAT, declaringClass.getName(), m.getName(), "(((" +
          ClassUtils.primitiveToWrapper(setterType).getName() + ")r)." + setterType.getName() + "Value())");
      } else {
        setterSrc = String.format(SETTER_FORMAT, declaringClass.getName(), m.getName(), "((" + setterType.getName() + ")r)");
      }
      // 创建set方法内容
      CtMethod ctMethod = CtNewMethod.make(setterSrc, clz);
      // 添加方法内容
      clz.addMethod(ctMethod);
      // 创建返回类型方法
      String typeSrc = String.format(CLASS_FORMAT, setterType.getName());
      // 创建类方法内容
      ctMethod = CtNewMethod.make(typeSrc, clz);
      // 添加方法内容
      clz.addMethod(ctMethod);
      // 默认的构造函数
      clz.addConstructor(CtNewConstructor.defaultConstructor(clz));
      // 加载生成的类并实例化
      @SuppressWarnings("unchecked") Class toClass = clz.toClass(MethodCache.class);
      clz.detach();
      return ((AmSetter) toClass.newInstance());
    } catch (CannotCompileException | IllegalAccessException | InstantiationException | NotFoundException e ) {
      throw new ByteCodeGenerateException(name, m.getName(), "setter", e);
    }
  }

  /**
   * 获取方法对应类的合法的名称<br>
   * 后续创建类的时候，需要使用它保证名称的唯一性
   *
   * @param m 方法对象
   * @param declaringClass 声明该方法的类
   * @return abs(这个方法的类名全称+方法名的hashCode) + 当前系统的纳秒时间戳
   */
  private static long getUniqueName(Method m, Class<?> declaringClass) {
    // Adds the current nanosecond clock to the absolute hash of the class name plus method name,
    // so the result depends on when it is called as well as on which method it names.
    return System.nanoTime() + Math.abs((declaringClass.getName() + "." + m.getName()).hashCode());
  }

}
