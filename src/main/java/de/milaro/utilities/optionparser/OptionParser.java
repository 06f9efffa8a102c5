/*
 * Builds a registry of option handlers by scanning the given classes for methods annotated with
 * HandlerMethod, keys each handler by option name and parameter count, and arranges the handlers
 * in a tree of categories. Option text comes from argument arrays, strings, files or URLs and is
 * split into (name, parameter list) pairs. parseOption and invokeOption then look up the handler
 * by name and count to convert the parameters or to call it. initHandlerTree replaces handlerMap
 * and handlerTree with new objects on every rebuild, so a map or tree fetched through the getters
 * before addHandler does not see later handlers.
 */
package de.milaro.utilities.optionparser;

import de.milaro.core.base.type.Pair;
import de.milaro.core.base.util.CollectionUtils;
import de.milaro.utilities.optionparser.Handler.Category;
import de.milaro.utilities.optionparser.Handler.HandlerException;
import de.milaro.utilities.optionparser.Handler.HandlerKey;
import de.milaro.utilities.optionparser.Handler.HandlerMethod;
import de.milaro.utilities.optionparser.Handler.HandlerPanel;

import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;


public class OptionParser {

    private static final Logger LOGGER = LogManager.getLogger(OptionParser.class);

    /**
     * Root of the category tree, with a null category; initHandlerTree replaces it, so this first
     * instance never lasts past construction.
     */
    private HandlerTree handlerTree = new HandlerTree(null, null);

    /**
     * Handlers are looked up here by option name plus parameter count, so one name can have
     * several handlers that differ only in arity.
     */
    private HashMap<HandlerKey, Handler> handlerMap = new HashMap<HandlerKey, Handler>();

    private Class<? extends HandlerPanel> defaultDialogClass;

    /**
     * Kept as a set so that adding a class twice does not scan it twice; every rebuild rescans all
     * classes collected so far.
     */
    private final HashSet<Class<?>> handlerClasses;

    public OptionParser(Collection<Class<?>> handlerClasses, Class<? extends HandlerPanel> defaultDialogClass) {
        super();
        this.defaultDialogClass = defaultDialogClass;
        this.handlerClasses = new HashSet<Class<?>>(handlerClasses);
        // The registry is built at once, so the handler classes are initialized and scanned during
        // construction.
        initHandlerTree();
    }

    private void initHandlerTree() {
        TreeMap<Category, ArrayList<Handler>> cat2handler = new TreeMap<>();

        // Fresh objects are built rather than cleared, so callers holding the previous map or tree
        // keep the old contents.
        handlerTree = new HandlerTree(null, null);

        handlerMap = new HashMap<HandlerKey, Handler>();
        for (Class<?> c : handlerClasses) {
            try {
                // Static initializers run before the methods are scanned. A failure is only
                // logged, and that class's annotated methods are still processed.
                forceInit(c);
            } catch (Throwable t) {
                LOGGER.error("failure when initializing (handler) class: ", t);
            }
            Method[] methods = c.getDeclaredMethods();
            for (Method m : methods) {
                HandlerMethod annot = m.getAnnotation(HandlerMethod.class);
                if (annot == null) {
                    continue;
                }
                // Handler.get may reject a method by returning null; such methods are skipped
                // without a message.
                Handler h = Handler.get(m, defaultDialogClass);
                if (h == null) {
                    continue;
                }
                HandlerKey key = new HandlerKey(h);
                // On a duplicate name and arity the handler processed last wins. Classes come from
                // a HashSet, so which one that is can vary.
                Handler old = handlerMap.put(key, h);
                if (old != null) {
                    System.err.println("WARNING: multiple handlers defined for " + key + ". " + "Overwriting "
                            + old.declaringClass.getName() + " with " + c.getName());
                }

                // add to categories map
                Category cat = h.cat;
                // Every ancestor category gets an entry, even one that has no handlers of its own,
                // so the tree pass below can always find a node's parent.
                while (cat != null) {
                    ArrayList<Handler> list = cat2handler.get(cat);
                    if (list == null) {
                        list = new ArrayList<Handler>();
                        cat2handler.put(cat, list);
                    }
                    cat = cat.parent;
                }
                cat = h.cat;
                // The handler is listed only under its own category, not under its ancestors.
                cat2handler.get(cat).add(h);
            }
        }

        HashMap<Category, HandlerTree> cat2tree = new HashMap<>();
        // Mapping the null category to the root lets top-level categories, whose parent is null,
        // attach to the root.
        cat2tree.put(null, handlerTree);

        // Each parent's tree must already be in cat2tree when a child is reached, so the TreeMap
        // order given by Category's ordering has to put parents before their children.
        for (Map.Entry<Category, ArrayList<Handler>> entry : cat2handler.entrySet()) {
            Category cat = entry.getKey();
            ArrayList<Handler> handlers = entry.getValue();
            Collections.sort(handlers);

            HandlerTree tree = new HandlerTree(cat, handlers);
            cat2tree.put(cat, tree);
            HandlerTree p = cat2tree.get(cat.parent);
            p.categories.add(tree);
            // Sorting after each insertion keeps every node's child list ordered.
            Collections.sort(p.categories);
        }
    }

    /**
     * Rebuilds the whole registry from all collected classes, so previously added classes are
     * initialized and scanned again.
     */
    public void addHandler(Collection<Class<?>> classes) {
        handlerClasses.addAll(classes);
        initHandlerTree();
    }

    /**
     * Class.forName with initialize set to true runs the class's static initializers if they have
     * not run yet.
     */
    private static <T> Class<T> forceInit(Class<T> clazz) {
        try {
            Class.forName(clazz.getName(), true, clazz.getClassLoader());
            return clazz;
        } catch (ClassNotFoundException e) {
            // The Class object already exists, so its own name resolves in its own loader.
            throw new AssertionError(e); // Can't happen
        }
    }

    public HashMap<HandlerKey, Handler> getHandlerMap() {
        return handlerMap;
    }

    public HandlerTree getHandlerTree() {
        return handlerTree;
    }

    /**
     * Parse an array of Strings as OptionParser commands and parameters.
     */
    public static List<Pair<String, List<String>>> parseArguments(String[] args) {
        // Example: ["x", "--a", "1", "2", "--b"] yields ("a", [1, 2]) and ("b", []). The leading
        // "x" is dropped because no command name has been seen yet.
        List<Pair<String, List<String>>> commands = new ArrayList<Pair<String, List<String>>>();

        int i = 0;
        // This starting pair has a null name and collects any parameters that come before the
        // first "--"; it is never added to the result.
        Pair<String, List<String>> command = new Pair<String, List<String>>(null, new LinkedList<String>());
        while (i < args.length) {
            String parameter = args[i++];

            if (parameter.startsWith("--")) {
                if (command.getFirst() != null) {
                    commands.add(command);
                }
                // A bare "--" gives an empty, non-null name and is still emitted as a command.
                parameter = parameter.substring(2);
                command = new Pair<String, List<String>>(parameter, new LinkedList<String>());
            } else {
                command.getSecond().add(parameter);
            }
        }
        if (command.getFirst() != null) {
            commands.add(command);
        }
        return commands;
    }

    public static List<Pair<String, List<String>>> parseOptions(String lines) throws HandlerException {
        return parseOptions(new BufferedReader(new StringReader(lines)));
    }

    public static List<Pair<String, List<String>>> parseOptions(File file) throws HandlerException {
        try {
            // The reader is closed by try-with-resources, and any IOException is wrapped in a
            // HandlerException.
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                return parseOptions(reader);
            }
        } catch (IOException e) {
            throw new HandlerException(e);
        }
    }

    public static List<Pair<String, List<String>>> parseOptions(URL url) throws HandlerException {
        try {
            // The stream is decoded with the platform default charset, because no charset is given
            // to InputStreamReader.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()))) {
                return parseOptions(reader);
            }
        } catch (IOException e) {
            throw new HandlerException(e);
        }
    }

    /**
     * Extracts the option name and its parameters from the passed in lines.
     * Multiple lines will be merged if the end of line is escaped with a
     * backslash. Comments start with the '#' character and the rest of the line
     * is ignored, even if it ends with a backslash. A single line may contain
     * multiple commands, separated by ';'.
     * 
     * @param reader the lines to be parsed for options
     * 
     * @return a list of parsed handler options and their parameters.
     */
    public static List<Pair<String, List<String>>> parseOptions(BufferedReader reader) throws HandlerException {
        List<Pair<String, List<String>>> commands = new ArrayList<Pair<String, List<String>>>();

        try {
            for (String line; (line = reader.readLine()) != null;) {
                // strip comments
                int index = line.indexOf('#');
                // Comments are cut before quotes are examined, so a '#' inside a quoted parameter
                // also ends the line.
                if (index >= 0) {
                    line = line.substring(0, index);
                }

                // merge lines if they end with backslash
                while (line.endsWith("\\")) {
                    String l = reader.readLine();
                    if (l == null) {
                        throw new HandlerException(
                                "End of stream reached, but end of last line was escaped with \\");
                    }
                    // A comment on a continuation line is cut the same way, and a backslash left
                    // at its end continues the merge.
                    index = l.indexOf('#');
                    if (index >= 0) {
                        l = l.substring(0, index);
                    }
                    line = line.substring(0, line.length() - 1) + l;
                }

                // parse line
                commands.addAll(parseSingleLine(line));
            }
            return commands;
        } catch (IOException e) {
            throw new HandlerException(e);
        }
    }

    private static List<Pair<String, List<String>>> parseSingleLine(String line) throws HandlerException {
        // parameter accumulates the current token. The first completed token becomes commandName,
        // and later tokens become its parameters.
        String parameter = "";
        String commandName = null;
        List<String> parameters = new LinkedList<String>();
        List<Pair<String, List<String>>> result = new LinkedList<>();
        line = line.trim();
        // Holds the opening quote character while inside quotes, or 0 outside them. Only the same
        // character closes the quote.
        char inQuote = 0;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);

            // A ';' outside quotes ends the current command. A ';' with no pending name, such as
            // ";;", emits nothing.
            if (c == ';' && inQuote == 0) {
                // skip spaces after ';'
                while (line.length() > i + 1 && Character.isWhitespace(line.charAt(i + 1))) {
                    i++;
                }
                // finish command
                if (!parameter.isEmpty()) {
                    if (commandName == null) {
                        commandName = parameter;
                    } else {
                        parameters.add(parameter);
                    }
                }
                if (commandName != null) {
                    result.add(new Pair<String, List<String>>(commandName, parameters));
                    commandName = null;
                    parameters = new LinkedList<String>();
                    parameter = "";
                }
            } else if (inQuote == 0 && (c == '"' || c == '\'')) {
                // begin quote
                inQuote = c;
            } else if (inQuote == c) {
                inQuote = 0;
            } else if (inQuote == 0 && Character.isWhitespace(c)) {
                if (!parameter.isEmpty()) {
                    if (commandName == null) {
                        commandName = parameter;
                    } else {
                        parameters.add(parameter);
                    }
                }
                parameter = "";

                // skip multiple spaces
                while (line.length() > i + 1 && Character.isWhitespace(line.charAt(i + 1))) {
                    i++;
                }
            } else {
                // A backslash makes the next character literal, both inside and outside quotes.
                // For example, a\;b gives "a;b", and \" does not open a quote. A backslash at the
                // very end of the line is kept as is.
                if (c == '\\' && line.length() > i + 1) {
                    c = line.charAt(++i);
                }
                parameter += c;
            }

        }
        // An unclosed quote rejects the whole line, including commands already completed earlier
        // on it.
        if (inQuote != 0) {
            throw new HandlerException("Missing closing " + inQuote);
        }
        // Flushes the last token, because a line need not end with ';' or whitespace.
        if (!parameter.isEmpty()) {
            if (commandName == null) {
                commandName = parameter;
            } else {
                parameters.add(parameter);
            }
        }
        if (commandName != null) {
            result.add(new Pair<String, List<String>>(commandName, parameters));
        }
        return result;
    }

    public Object[] parseOption(String name, List<String> parameters, HashMap<String, Object> idmap)
        throws HandlerException {
        // Lookup uses the number of raw string parameters, so the count selects among same-named
        // handlers.
        HandlerKey key = new HandlerKey(name, parameters.size());
        Handler h = handlerMap.get(key);
        if (h == null) {
            throw new HandlerException("No handler found for option " + key);
        }
        // idmap is passed through unchanged to the handler's own conversion.
        return h.parseParameter(parameters, idmap);
    }

    public void invokeOption(String name, Object contextObject, Object... args) throws HandlerException {
        // Here the number of already-converted arguments selects the handler.
        HandlerKey key = new HandlerKey(name, args.length);
        Handler h = handlerMap.get(key);
        if (h == null) {
            throw new HandlerException("No handler found for option " + key);
        }
        h.invoke(contextObject, args);
    }

    public void showHandlerGUI(String name, int parameters, Frame owner) {
        HandlerKey key = new HandlerKey(name, parameters);
        Handler h = handlerMap.get(key);
        if (h == null) {
            // Unlike parseOption, a missing handler is only logged, not thrown.
            LOGGER.error("No handler found for option " + key);
            return;
        }
        showHandlerGUI(h, owner);
    }

    public void showHandlerGUI(final Handler handler, final Frame owner) {
        if (handler.dialogClass == null) {
            LOGGER.error("No dialog class for handler " + handler + " defined");
            return;
        }
        // The dialog is built later on the Swing event thread, so this method returns before the
        // dialog exists, and failures there are not reported to the caller.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                final HandlerPanel panel;
                try {
                    // newInstance needs an accessible no-argument constructor. On any failure the
                    // stack trace is printed and no dialog appears.
                    panel = handler.dialogClass.newInstance();
                    panel.init(handler);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                // Overriding dispose runs panel.deinit after every close path, whether the window
                // is closed or the panel signals completion.
                final JDialog dialog = new JDialog(owner, handler.name) {
                    @Override
                    public void dispose() {
                        super.dispose();
                        panel.deinit();
                    }
                };
                dialog.add(panel);
                dialog.pack();
                // The panel ends the dialog by firing this property name. The check inside the
                // listener repeats the filter that the registration already applies.
                panel.addPropertyChangeListener("GP handler gui finished",
                    new PropertyChangeListener() {
                        @Override
                        public void propertyChange(PropertyChangeEvent evt) {
                            if (!"GP handler gui finished".equals(evt.getPropertyName())) {
                                return;
                            }
                            dialog.dispose();
                        }
                    });
                // Window closing is routed through dispose, so deinit also runs when the user
                // closes the window.
                dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                dialog.setVisible(true);
            }
        });
    }

    public String printHelp(String filter) {
        StringBuilder sb = new StringBuilder();
        Pattern pattern = null;
        if (filter != null) {
            // The filter is a case-insensitive regular expression that may match anywhere in the
            // signature or the description. A null filter shows everything, and an invalid pattern
            // makes Pattern.compile throw.
            pattern = Pattern.compile(filter, Pattern.CASE_INSENSITIVE);
        }
        HashSet<Handler> handlersToShow = new HashSet<>();
        HashSet<Category> categoriesToShow = new HashSet<>();
        for (Handler handler : handlerMap.values()) {
            if (pattern == null || pattern.matcher(handler.sig).find() || pattern.matcher(handler.desc).find()) {
                handlersToShow.add(handler);
                // add handler and all ancestor categories
                Category cat = handler.cat;
                while (cat != null) {
                    categoriesToShow.add(cat);
                    cat = cat.parent;
                }
            }
        }

        // The list serves as a stack for a depth-first walk. Children are pushed to the front at
        // the end of each pass, so a category's subtree prints before its next sibling, in sorted
        // order.
        LinkedList<HandlerTree> handlers = new LinkedList<>();
        handlers.addAll(handlerTree.categories);
        while (!handlers.isEmpty()) {
            // This local variable shadows the handlerTree field for the rest of the loop.
            HandlerTree handlerTree = handlers.removeFirst();
            Category cat = handlerTree.category;
            // A skipped category's children are never pushed, which is correct because a shown
            // category always has shown ancestors.
            if (!categoriesToShow.contains(cat)) {
                continue;
            }
            StringBuilder s = new StringBuilder();
            // Indentation is two spaces per level; for example, level 2 gives four spaces.
            for (int i = 0; i < 2 * cat.level; i++) {
                s.append(' ');
            }
            String levelSpaces = s.toString();
            // A blank line separates top-level categories.
            if (cat.level == 0) {
                sb.append('\n');
            }
            sb.append(levelSpaces).append(cat).append(":\n");
            if (cat.help != null) {
                s = new StringBuilder(levelSpaces);
                String help = cat.help;
                int index;
                // Each embedded newline is followed by the indentation. For example, at level 1,
                // "a\nb" becomes "  a\n  b".
                while ((index = help.indexOf('\n')) >= 0) {
                    s.append(help, 0, index + 1);
                    s.append(levelSpaces);
                    help = help.substring(index + 1);
                }
                s.append(help);
                sb.append(s).append('\n');
            }
            DetailMap<String, String> mapToPrint = new DetailMap<String, String>();
            // Only matching handlers of this category are listed, keyed by signature with their
            // description as the value.
            for (Handler handler : handlerTree.handlers) {
                if (!handlersToShow.contains(handler)) {
                    continue;
                }
                mapToPrint.put(handler.sig, handler.desc);
            }
            CollectionUtils.prettyPrintMap(sb, mapToPrint, levelSpaces, " --", "");

            // Pushing the children to the front of the list, in their sorted order, makes them the
            // next nodes visited.
            handlers.addAll(0, handlerTree.categories);
        }
        return sb.toString();
    }
}
