/*
 * Stand-in for the GetOpts parser of the org.cs.getopt command-line option library, which no
 * registry serves. It hands over, in command-line order, each option found in the arguments:
 * "-o X", "-oX", "--open X" and "--open=X", and clustered flags such as "-bd". Arguments that are
 * not options are skipped, and "--" ends the options. An undeclared option, or one that lacks its
 * required argument, comes back with the short option '?'.
 */
package org.cs.getopt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

public class GetOpts implements Iterator<GetOpts.Option> {
    private final Iterator<Option> found;

    public GetOpts(String[] args, LongOption[] options) {
        List<Option> parsed = new ArrayList<>();
        for (int i = 0; i < args.length && !args[i].equals("--"); i++) {
            String arg = args[i];
            if (arg.startsWith("--")) {
                int equals = arg.indexOf('=');
                String name = equals < 0 ? arg.substring(2) : arg.substring(2, equals);
                LongOption option = find(options, o -> o.getName().equals(name));
                String argument = equals < 0 ? null : arg.substring(equals + 1);
                if (option != null && option.hasArgument() && argument == null && i + 1 < args.length) {
                    argument = args[++i];
                }
                parsed.add(result(option, argument));
            } else if (arg.startsWith("-") && arg.length() > 1) {
                for (int c = 1; c < arg.length(); c++) {
                    char letter = arg.charAt(c);
                    LongOption option = find(options, o -> o.getShortOption() == letter);
                    if (option != null && option.hasArgument()) {
                        String argument = c + 1 < arg.length() ? arg.substring(c + 1)
                                : i + 1 < args.length ? args[++i] : null;
                        parsed.add(result(option, argument));
                        break;
                    }
                    parsed.add(result(option, null));
                }
            }
        }
        found = parsed.iterator();
    }

    private static LongOption find(LongOption[] options, Predicate<LongOption> match) {
        for (LongOption option : options) {
            if (match.test(option)) {
                return option;
            }
        }
        return null;
    }

    private static Option result(LongOption option, String argument) {
        if (option == null || (option.hasArgument() && argument == null)) {
            return new Option('?', null);
        }
        return new Option(option.getShortOption(), option.hasArgument() ? argument : null);
    }

    @Override
    public boolean hasNext() {
        return found.hasNext();
    }

    @Override
    public Option next() {
        return found.next();
    }

    /**
     * One option found on the command line, with its argument or null.
     */
    public static class Option {
        private final char shortOption;
        private final String argument;

        Option(char shortOption, String argument) {
            this.shortOption = shortOption;
            this.argument = argument;
        }

        public char getShortOption() {
            return shortOption;
        }

        public String getArgument() {
            return argument;
        }
    }
}
