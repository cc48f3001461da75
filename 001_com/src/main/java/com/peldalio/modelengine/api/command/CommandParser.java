/*
 * Runs and tab-completes text commands by walking a chain of reflected methods. Each token is
 * matched against the tag of a CommandAttribute method. The methods come from the current object's
 * class or from the extra classes listed in its CommandAccessible annotation. execute invokes the
 * match with the following tokens converted by tryParse, then continues on the returned object;
 * tabComplete follows declared return types without invoking anything. Both read two static tables
 * filled once in the static block: one converts strings to parameter types and one supplies
 * suggestions per parameter type.
 */
package com.peldalio.modelengine.api.command;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.command.annotations.CommandAccessible;
import com.peldalio.modelengine.api.command.annotations.CommandAttribute;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.mount.controller.MountController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public final class CommandParser {

    /**
     * Maps a parameter type to its string converter; primitives and their wrappers are registered
     * separately because reflection reports int and Integer as different classes.
     */
    private static final Map<Class<?>, Function<String, ?>> parsers = Maps.newConcurrentMap();
    /**
     * Suggestion sources keyed by parameter type, consulted by tabComplete for the parameter being
     * typed; types without an entry get only the hint text.
     */
    private static final Map<Class<?>, TabCompleter> tabCompleter = Maps.newConcurrentMap();
    static {
        parsers.put(String.class, s -> s);

        parsers.put(Integer.TYPE, Integer::parseInt);
        parsers.put(Integer.class, Integer::parseInt);

        parsers.put(Double.TYPE, Double::parseDouble);
        parsers.put(Double.class, Double::parseDouble);

        parsers.put(Float.TYPE, Float::parseFloat);
        parsers.put(Float.class, Float::parseFloat);

        parsers.put(Boolean.TYPE, Boolean::parseBoolean);
        parsers.put(Boolean.class, Boolean::parseBoolean);

        parsers.put(Player.class, Bukkit::getPlayer);
        // Entity parameters are looked up by player name, the same as Player parameters, and the
        // matching completer below also offers player names.
        parsers.put(Entity.class, Bukkit::getPlayer);

        // ActiveModel tokens are handed to createActiveModel and MountController tokens are keys
        // into the controller registry; their completers list blueprint ids and registry keys.
        parsers.put(ActiveModel.class, ModelEngineAPI::createActiveModel);
        parsers.put(MountController.class, s -> ModelEngineAPI.getControllerRegistry().get(s));

        tabCompleter.put(Player.class , CommandParser::getPlayers);
        tabCompleter.put(Entity.class , CommandParser::getPlayers);

        tabCompleter.put(ActiveModel.class, () -> new ArrayList<>(ModelEngineAPI.api.getModelRegistry().getAllBlueprintId()));
        tabCompleter.put(MountController.class, () -> new ArrayList<>(ModelEngineAPI.getControllerRegistry().getKeys()));
    }

    public static void execute(Object initial, String... args) {
        try {
            Object current = initial;
            Set<Class<?>> classes = Sets.newConcurrentHashSet();
            for (int i = 0; i < args.length; i++) {
                // Stops quietly once the chain reaches an object whose class lacks
                // CommandAccessible.
                CommandAccessible accessible = current.getClass().getAnnotation(CommandAccessible.class);
                if (accessible == null) {
                    return;
                }
                String arg = args[i];
                Class<?> found = null;
                // The set is reused for each token; it holds the object's own class plus any
                // classes the annotation names, and matching methods from all of them are invoked
                // on current.
                classes.clear();
                classes.add(current.getClass());
                classes.addAll(List.of(accessible.value()));
                for (Class<?> clazz : classes) {
                    Method[] methods = clazz.getMethods();
                    for (Method m : methods) {
                        CommandAttribute attribute = m.getAnnotation(CommandAttribute.class);
                        // The first method found whose tag equals the token is used; a token
                        // matching no tag is passed over, and the next token is tried against the
                        // same object.
                        if (attribute != null && attribute.tag().equals(arg)) {
                            found = m.getReturnType();
                            Class<?>[] types = m.getParameterTypes();
                            Object[] values = new Object[m.getParameterCount()];
                            for (int j = 0; j < types.length; j++) {
                                // Each parameter consumes the next token, so i ends on the last
                                // argument used. For tokens {"size", "2", "next"} with size taking
                                // one int, "2" becomes 2, size runs, and the outer increment moves
                                // on to "next". If tokens run out, the command ends without
                                // invoking anything.
                                i++;
                                if (i >= args.length) {
                                    return;
                                }

                                values[j] = tryParse(types[j], args[i]);
                            }
                            Object value = m.invoke(current, values);
                            // A void method ends the command; any other result becomes the object
                            // the next token is matched against.
                            if (m.getReturnType() == Void.TYPE) {
                                return;
                            } else {
                                current = value;
                            }
                            break;
                        }
                    }
                    if (found != null) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Reflection and parsing failures are printed rather than thrown, so the caller
            // receives no exception.
            e.printStackTrace();
        }
    }

    /**
     * Works on classes rather than instances, so nothing is invoked; a tag is descended through by
     * its declared return type.
     */
    public static List<String> tabComplete(Object initial, String... args) {
        Class<?> current = initial.getClass();
        int i;
        List<String> options = new ArrayList<>();
        Set<Class<?>> classes = Sets.newConcurrentHashSet();
        for (i = 0; i < args.length; i++) {
            CommandAccessible accessible = current.getAnnotation(CommandAccessible.class);
            if (accessible == null) {
                return List.of();
            }
            String arg = args[i];
            Class<?> found = null;
            options.clear();
            classes.clear();
            classes.add(current);
            classes.addAll(List.of(accessible.value()));
            for (Class<?> clazz : classes) {
                Method[] methods = clazz.getMethods();
                for (Method m : methods) {
                    CommandAttribute attribute = m.getAnnotation(CommandAttribute.class);
                    if (attribute != null) {
                        options.add(attribute.tag());
                        // A tag counts as passed only when tokens follow it; the last token is
                        // always treated as a partial word to complete.
                        if (attribute.tag().equals(arg) && i < args.length - 1) {
                            // newIndex is the index of the method's last parameter token. If
                            // another token follows it, all arguments are present, so completion
                            // descends into the return type and the loop increment lands on the
                            // next tag.
                            int newIndex = i + m.getParameterCount();
                            if (newIndex < args.length - 1) {
                                current = m.getReturnType();
                                i = newIndex;
                                found = current;
                                break;
                            }
                            // Otherwise a parameter is being typed at position args.length - 2 -
                            // i. For {"scale", "1", ""} with scale(double, double), i is 0 and the
                            // position is 1, so the text lists the hints or type names from the
                            // second parameter on, here "double".
                            StringBuilder builder = new StringBuilder();

                            String[] hints = attribute.hints();
                            Class<?>[] params = m.getParameterTypes();
                            if (hints.length > 0) {
                                for (int j = args.length - 2 - i; j < hints.length; j++) {
                                    builder.append(hints[j]).append(" ");
                                }
                            } else {
                                for (int j = args.length - 2 - i; j < params.length; j++) {
                                    builder.append(params[j].getSimpleName()).append(" ");
                                }
                            }
                            List<String> custom = new ArrayList<>();
                            custom.add(builder.toString().trim());

                            // Suggestions registered for the type at that position are appended
                            // after the hint string, which always comes first.
                            Class<?> paramType = params[args.length - 2 - i];
                            TabCompleter completer = tabCompleter.get(paramType);
                            if (completer != null) {
                                custom.addAll(completer.getSuggestions());
                            }

                            return custom;
                        }
                    }
                }
                if (found != null) {
                    break;
                }
            }
        }
        // With no match pending, the tags collected at the last level reached are filtered to
        // those starting with the final, partly typed token.
        String arg = args[args.length - 1];
        options.removeIf(s -> !s.startsWith(arg));
        return options;
    }

    /**
     * Returns null when the type has no parser or conversion throws; for example "abc" for an int
     * prints the exception and yields null.
     */
    public static Object tryParse(Class<?> paramType, String value) {
        Function<String, ?> func = parsers.get(paramType);
        if (func != null) {
            try {
                return func.apply(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Names of the currently online players, suggested for Player and Entity parameters.
     */
    private static List<String> getPlayers() {
        List<String> players = new ArrayList<>();
        Bukkit.getOnlinePlayers().forEach(p -> players.add(p.getName()));
        return players;
    }

    @FunctionalInterface
    public interface TabCompleter {
        List<String> getSuggestions();
    }
}
