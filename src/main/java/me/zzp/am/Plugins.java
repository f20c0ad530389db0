/*
 * Keeps a registry of plugins keyed by their lowercased prefix, filled from every Plugin that
 * ServiceLoader finds when the class is initialised and extendable through register. wrap takes
 * the column name's underscore segments from left to right and hands the value to each matching
 * plugin in turn. It returns a field whose name has those prefixes removed.
 */
package me.zzp.am;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

public final class Plugins {

    private static final Map<String, Plugin> plugins = new HashMap<>();

    static {
        ServiceLoader.load(Plugin.class).forEach(Plugins::register);
    }

    public static void register(Plugin plugin) {
        plugins.put(plugin.prefix().toLowerCase(), plugin);
    }

    static Field wrap(final Field field) {
        String[] names = Strings.quickSplit(field.getColumn(), "_");
        Object value = field.getValue();
        int i = 0;
        // The last segment is never tried as a prefix. For example, "json_data" with an accepting
        // "json" plugin wraps the value once, leaves i at 1 and gives the column "data".
        for (; i < names.length - 1; i++) {
            String prefix = names[i].toLowerCase();
            Plugin plugin = plugins.get(prefix);
            if (plugin != null && plugin.accept(value)) {
                value = plugin.wrap(value);
                continue;
            }
            break;
        }
        if (i == 0) {
            return field;
        }
        StringBuilder column = new StringBuilder();
        for (; i < names.length - 1; i++) {
            column.append(names[i]).append('_');
        }
        column.append(names[names.length - 1]);
        return field.of(column.toString(), value);
    }

}
