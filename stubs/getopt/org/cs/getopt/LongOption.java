/*
 * Stand-in for the LongOption class of the org.cs.getopt command-line option library, which no
 * registry serves. It holds what Main declares: a long name, its short letter and whether the
 * option takes an argument.
 */
package org.cs.getopt;

public class LongOption {
    private final String name;
    private final char shortOption;
    private final boolean hasArgument;

    public LongOption(String name, char shortOption, boolean hasArgument) {
        this.name = name;
        this.shortOption = shortOption;
        this.hasArgument = hasArgument;
    }

    String getName() {
        return name;
    }

    char getShortOption() {
        return shortOption;
    }

    boolean hasArgument() {
        return hasArgument;
    }
}
