/*
 * Keyboard-interactive authentication that answers server prompts from a console. For each info
 * request it prints the name and instruction, then reads one line per prompt, using the prompt
 * text, and returns the answers in prompt order. The static factories use the system console; the
 * shorter one also supplies the default message factory from KeyboardInteractiveMessages.
 */
package com.elrorio.inet.ssh.protocol.v2.authentication;

import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.UserAuthInfoRequestPrompt;
import com.elrorio.util.match.Console;
import com.elrorio.util.Checks;

import java.util.ArrayList;
import java.util.List;

public class KeyboardInteractiveConsoleClientAuthentication extends AbstractKeyboardInteractiveClientAuthentication {
    private final Console console;
    
    public static KeyboardInteractiveConsoleClientAuthentication systemConsoleAuthentication(MessageCodec.Factory factory, String username) {
        return new KeyboardInteractiveConsoleClientAuthentication(factory, username, Console.systemConsole());
    }
    
    public static KeyboardInteractiveConsoleClientAuthentication systemConsoleAuthentication(String username) {
        return new KeyboardInteractiveConsoleClientAuthentication(KeyboardInteractiveMessages.defaultMessages(), username, Console.systemConsole());
    }
    
    public KeyboardInteractiveConsoleClientAuthentication(MessageCodec.Factory factory, String username, Console console) {
        super(factory, username);
        // A null console is rejected before any use.
        Checks.checkNotNull(console);
        this.console = console;
    }

    protected List<String> responsesFor(String name, String instruction, List<UserAuthInfoRequestPrompt> prompts) throws Exception {
        boolean flag = AbstractClientAuthentication.pending;
        // The name and instruction are printed before any prompt is read.
        this.console.print(name);
        this.console.print(instruction);
        // Sized to the prompt count, since one answer is added per prompt.
        List<String> responses = new ArrayList<>(prompts.size());

        for (UserAuthInfoRequestPrompt prompt : prompts) {
            // Each read blocks until the console returns a line, so prompts are answered strictly
            // one after another.
            String response = this.console.readLine(prompt.prompt);
            if(flag) {
                return responses;
            }
            responses.add(response);
        }

        return responses;
    }
}
