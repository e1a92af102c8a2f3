// Stand-in for the maker's framework: progress messages on the console.
package com.adventnet.mfw;

public class ConsoleOut {
    public static void print(String message) {
        System.out.print(message);
    }

    public static void println(String message) {
        System.out.println(message);
    }
}
