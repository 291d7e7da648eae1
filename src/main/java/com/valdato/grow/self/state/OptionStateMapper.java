/*
 * Keeps one shared, mutable instance in a static field that every caller reads and may replace.
 */
package com.valdato.grow.self.state;

/**
 * The option the user chose in the scripted chat.
 */
public class OptionStateMapper {
    public static OptionStateMapper current = new OptionStateMapper();
    private int optionChosen;

    public int getOptionChosen() {
        return optionChosen;
    }
}
