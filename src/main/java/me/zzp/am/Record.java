/*
 * Case-insensitive Map of column names to values that every row read or written goes through.
 * Every key passes through name, which strips one trailing colon. put unwraps JDBC arrays and get
 * returns arrays as lists. Typed getters coerce values through Coercion and fall back to a
 * default. as/to copy entries into a bean's setters, and from/assign read a bean's getters,
 * renaming keys by a NamingConvention. The remaining methods either check required keys or build
 * new records by selecting, renaming, mapping or filtering entries, leaving this one unchanged.
 */
package me.zzp.am;

import java.sql.Array;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import me.zzp.am.ex.MissingRequiredException;

public final class Record implements Map<String, Object> {

    private final Map<String, Object> record;

    public static Record of(Map<String, ?> values) {
        Record record = new Record();
        record.putAll(values);
        return record;
    }

    /**
     * Arguments are read as name/value pairs and an odd count throws. A pair is skipped when its
     * name is not a String or its value is null, so of("id", 1, "name", null) gives just {id=1}.
     */
    public static Record of(Object... args) {
        if (args.length % 2 != 0) {
            throw new IllegalArgumentException("Arguments number is odd , is supposed to be even.");
        }
        Record record = new Record();
        for (int i = 0; i < args.length; i += 2) {
            Object name = args[i];
            Object value = args[i + 1];
            if (name != null && name instanceof String && value != null) {
                record.set((String) name, value);
            }
        }
        return record;
    }

    public static Record from(Object o) {
        return Record.from(o, NamingConvention.getDefault());
    }

    public static Record from(Object o, NamingConvention nc) {
        Record record = new Record();
        return record.assign(o, nc);
    }

    Record() {
        this.record = new LinkedCaseInsensitiveTreeMap<>();
    }

    Record(final Field[] fields) {
        this();
        for (Field field : fields) {
            put(field.getColumn(), field.getValue());
        }
    }

    /**
     * A missing key and a null value both give the default; any other value goes to
     * Coercion.toBool.
     */
    public boolean getBool(String name, boolean defaultValue) {
        Object value = get(name);
        return value != null ? Coercion.toBool(value) : defaultValue;
    }

    public boolean getBool(String name) {
        return getBool(name, false);
    }

    /**
     * The value, possibly null, goes straight to Coercion; whenever Coercion returns null the
     * default is used. The one-argument forms use zero here and below, and getStr uses "".
     */
    public byte getByte(String name, byte defaultValue) {
        Byte value = Coercion.toByte(get(name));
        return value != null ? value : defaultValue;
    }

    public byte getByte(String name) {
        return getByte(name, (byte) 0);
    }

    public char getChar(String name, char defaultValue) {
        Character value = Coercion.toChar(get(name));
        return value != null ? value : defaultValue;
    }

    public char getChar(String name) {
        return getChar(name, (char) 0);
    }

    public short getShort(String name, short defaultValue) {
        Short value = Coercion.toShort(get(name));
        return value != null ? value : defaultValue;
    }

    public short getShort(String name) {
        return getShort(name, (short) 0);
    }

    public int getInt(String name, int defaultValue) {
        Integer value = Coercion.toInt(get(name));
        return value != null ? value : defaultValue;
    }

    public int getInt(String name) {
        return getInt(name, 0);
    }

    public long getLong(String name, long defaultValue) {
        Long value = Coercion.toLong(get(name));
        return value != null ? value : defaultValue;
    }

    public long getLong(String name) {
        return getLong(name, 0L);
    }

    public float getFloat(String name, float defaultValue) {
        Float value = Coercion.toFloat(get(name));
        return value != null ? value : defaultValue;
    }

    public float getFloat(String name) {
        return getFloat(name, 0.0f);
    }

    public double getDouble(String name, double defaultValue) {
        Double value = Coercion.toDouble(get(name));
        return value != null ? value : defaultValue;
    }

    public double getDouble(String name) {
        return getDouble(name, 0.0);
    }

    public String getStr(String name, String defaultValue) {
        String value = Coercion.toString(get(name));
        return value != null ? value : defaultValue;
    }

    public String getStr(String name) {
        return getStr(name, "");
    }

    /**
     * The cast is unchecked, so a value of the wrong type only fails where the caller uses the
     * result. The overloads taking a Class ignore it.
     */
    @SuppressWarnings("unchecked")
    public <E> E getValue(String name, E defaultValue) {
        Object value = get(name);
        if (value == null) {
            return defaultValue;
        }
        return (E) value;
    }

    public <E> E getValue(Class<E> type, String name, E defaultValue) {
        return getValue(name, defaultValue);
    }

    public <E> E getValue(String name) {
        return getValue(name, null);
    }

    public <E> E getValue(Class<E> type, String name) {
        return getValue(name);
    }

    public Record set(String name, Object value) {
        put(name, value);
        return this;
    }

    public Record setIfAbsent(String name, Object value) {
        putIfAbsent(name, value);
        return this;
    }

    /**
     * Unlike of, null values are stored here; only pairs whose name is not a String are skipped.
     */
    public Record append(Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            Object name = values[i];
            Object value = values[i + 1];
            if (name != null && name instanceof String) {
                put((String) name, value);
            }
        }
        return this;
    }

    public Record appendIfAbsent(Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            Object name = values[i];
            Object value = values[i + 1];
            if (name != null && name instanceof String) {
                putIfAbsent((String) name, value);
            }
        }
        return this;
    }

    /**
     * Strips a single trailing colon, so "id:" and "id" address the same entry; "id::" becomes
     * "id:".
     */
    static String name(Object key) {
        return key.toString().replaceAll(":$", "");
    }

    @Override
    public int size() {
        return record.size();
    }

    @Override
    public boolean isEmpty() {
        return record.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return record.containsKey(name(key));
    }

    @Override
    public boolean containsValue(Object value) {
        return record.containsValue(value);
    }

    @Override
    public Object get(Object key) {
        // Arrays are handed back as lists through Coercion, so callers never see the raw array
        // stored by put.
        Object o = record.get(name(key));
        return Coercion.isArray(o) ? Coercion.toList(o) : o;
    }

    @Override
    public Object put(String key, Object value) {
        // A java.sql.Array is replaced by its Java array. If getArray throws, the Array object
        // itself is stored.
        if (value instanceof Array) {
            Array array = (Array) value;
            try {
                value = array.getArray();
            } catch (SQLException ignored) {
            }
        }
        return record.put(name(key), value);
    }

    @Override
    public Object putIfAbsent(String key, Object value) {
        // The key is normalised before the lookup. A key mapped to null counts as absent and is
        // overwritten.
        key = name(key);
        Object e;
        return ((e = record.get(key)) == null) ? put(key, value) : e;
    }

    @Override
    public Object remove(Object key) {
        return record.remove(name(key));
    }

    @Override
    public void putAll(Map<? extends String, ?> m) {
        m.forEach(this::put);
    }

    public void putAllIfAbsent(Map<? extends String, ?> m) {
        m.forEach(this::putIfAbsent);
    }

    @Override
    public void clear() {
        record.clear();
    }

    @Override
    public Set<String> keySet() {
        return record.keySet();
    }

    @Override
    public Collection<Object> values() {
        return record.values();
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        return record.entrySet();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && o instanceof Map) {
            return Objects.equals(this.record, o);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.record.hashCode();
    }

    @Override
    public String toString() {
        return String.format("Record(%s)", this.record.entrySet().stream().map(e -> String.format("%s=%s", e.getKey(), e.getValue())).collect(Collectors.joining(", ")));
    }

    public <E> E as(Class<E> type) {
        return as(type, false);
    }

    <E> E as(Class<E> type, boolean useCache) {
        try {
            return to(type.newInstance(), useCache);
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException(type.getName(), e);
        }
    }

    public <E> E to(E e) {
        return to(e, false);
    }

    /**
     * The stored keys are first indexed by Strings.toLowerCaseOnly, and each setter from
     * MethodCache is matched against that index. If two keys give the same converted name,
     * Collectors.toMap throws IllegalStateException. Any failure to cast or set one property is
     * swallowed, so that property simply stays unset.
     */
    public <E> E to(E e, boolean useCache) {
        Map<String, String> keys = this.record.keySet()
                .stream()
                .collect(Collectors.toMap(Strings::toLowerCaseOnly, Function.identity()));
        MethodCache.getSetters(e.getClass(), useCache)
                .forEach((key, method) -> {
                    if (keys.containsKey(key)) {
                        try {
                            method.set(e, Coercion.cast(this.record.get(keys.get(key)), method.type()));
                        } catch (Throwable ignored) {
                        }
                    }
                });
        return e;
    }

    /**
     * Each constant holds a converter applied by cast. of replaces that converter on the shared
     * constant, so the change reaches every caller using that constant. UserCustom has no
     * converter until of is called, and cast passes names through unchanged.
     */
    public enum NamingConvention {

        Keep(Strings::identity),
        UnderScore(Strings::toUnderScore),
        UnderScoreStrict(Strings::toUnderScoreStrict),
        CamelCase(Strings::toCamelCase),
        CamelCaseStrict(Strings::toCamelCaseStrict),
        CamelCaseAll(Strings::toCamelCaseAll),
        CamelCaseAllStrict(Strings::toCamelCaseAllStrict),
        LowerCase(Strings::toLowerCase),
        LowerCaseOnly(Strings::toLowerCaseOnly),
        UpperCase(Strings::toUpperCase),
        UpperCaseOnly(Strings::toUpperCaseOnly),
        UserCustom;

        /**
         * setDefault changes the convention used by every later from or assign call made without
         * one.
         */
        private static volatile NamingConvention theDefault = UnderScore;

        public static NamingConvention getDefault() {
            return theDefault;
        }

        public static void setDefault(NamingConvention theDefault) {
            NamingConvention.theDefault = theDefault;
        }

        private Function<String, String> converter;

        NamingConvention() {
            this(null);
        }

        NamingConvention(Function<String, String> converter) {
            this.converter = converter;
        }

        public NamingConvention of(Function<String, String> converter) {
            this.converter = converter;
            return this;
        }

        public String cast(String s) {
            return converter != null ? converter.apply(s) : s;
        }

    }

    public Record assign(Object o) {
        return assign(o, NamingConvention.getDefault());
    }

    /**
     * Each getter name is converted by nc before it is stored. A getter that throws is skipped and
     * its property left out.
     */
    public Record assign(Object o, NamingConvention nc) {
        MethodCache.getGetters(o.getClass())
                .forEach((name, method) -> {
                    try {
                        put(nc.cast(name), method.get(o));
                    } catch (Throwable ignored) {
                    }
                });
        return this;
    }

    /**
     * Every requested name ends up in the result; names missing here map to null.
     */
    public Record includes(final String... names) {
        Record result = Record.of();
        for (String name : names) {
            result.put(name, get(name));
        }
        return result;
    }

    public Record need(final String... names) {
        for (String name : names) {
            if (!containsKey(name)) {
                throw new MissingRequiredException(name);
            }
        }
        return this;
    }

    /**
     * Throws MissingRequiredException at the first absent name. A key present with a null value
     * passes.
     */
    public Record required(final String... names) {
        return need(names).includes(names);
    }

    /**
     * Only absence is checked, so a key already holding null keeps it.
     */
    public Record optional(final String name, final Object defaultValue) {
        if (!containsKey(name)) {
            put(name, defaultValue);
        }
        return this;
    }

    /**
     * Works on a copy made through of(Map), so this record is unchanged.
     */
    public Record excludes(final String... names) {
        Record result = Record.of(record);
        for (String name : names) {
            result.remove(name);
        }
        return result;
    }

    /**
     * Mapping is looked up with each stored key as written. If two names end up at the same
     * target, the one iterated later wins.
     */
    public Record rename(final Map<String, String> mapping) {
        Record result = Record.of();
        record.forEach((name, value) -> {
            String newName = mapping.get(name);
            result.put((newName != null) ? newName : name, value);
        });
        return result;
    }

    /**
     * Returns a new record with the same keys; this record is not modified.
     */
    public Record map(final Function<Object, Object> fn) {
        Record record = Record.of();
        forEach((name, value) -> record.put(name, fn.apply(value)));
        return record;
    }

    public Record map(final BiFunction<String, Object, Object> fn) {
        Record record = Record.of();
        forEach((name, value) -> record.put(name, fn.apply(name, value)));
        return record;
    }

    public Record filter(final Predicate<Object> fn) {
        Record record = Record.of();
        forEach((name, value) -> {
            if (fn.test(value)) {
                record.put(name, value);
            }
        });
        return record;
    }

    public Record filter(final BiPredicate<String, Object> fn) {
        Record record = Record.of();
        forEach((name, value) -> {
            if (fn.test(name, value)) {
                record.put(name, value);
            }
        });
        return record;
    }

    /**
     * Unlike Map.remove(Object), this removes nothing here. It returns a new record that holds the
     * entries failing fn.
     */
    public Record remove(final Predicate<Object> fn) {
        return filter(fn.negate());
    }

    public Record remove(final BiPredicate<String, Object> fn) {
        return filter(fn.negate());
    }

}
