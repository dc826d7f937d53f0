package com.elrorio.util.match;

import com.elrorio.util.Checks;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * Prints text to a user and reads the lines the user types.
 */
public class Console {

    private final BufferedReader in;
    private final PrintStream out;

    /**
     * Returns a console on the standard input and output.
     */
    public static Console systemConsole() {
        // This class has no close, so the standard streams stay open.
        return new Console(System.in, System.out);
    }

    public Console(InputStream in, PrintStream out) {
        Checks.checkNotNull(in);
        // Decodes with the platform default charset.
        this.in = new BufferedReader(new InputStreamReader(in));
        Checks.checkNotNull(out);
        this.out = out;
    }

    public void print(String text) {
        out.print(text);
        // Flushed so a prompt without a newline shows before readLine blocks.
        out.flush();
    }

    /**
     * Prints the prompt and returns the next line typed, or <code>null</code> at the end of the input.
     */
    public String readLine(String prompt) throws IOException {
        print(prompt);
        return in.readLine();
    }
}
