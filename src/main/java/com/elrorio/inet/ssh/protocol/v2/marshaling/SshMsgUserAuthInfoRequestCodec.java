/*
 * Decodes and encodes keyboard-interactive info request messages. Name and instruction are UTF-8
 * strings and the language tag is US-ASCII, followed by a counted list of prompts, each a UTF-8
 * text plus an echo flag. read and write walk the fields in the same order, and the prompt list is
 * handled by separate helpers, with readPrompts exposed as a public static method.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthInfoRequest;
import com.elrorio.inet.ssh.protocol.v2.messages.UserAuthInfoRequestPrompt;
import com.elrorio.util.io.Codec;
import com.elrorio.util.io.bytes.BooleanCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SshMsgUserAuthInfoRequestCodec implements Codec<Message> {
    @Override
    public Message read(InputStream stream) throws IOException {
        String name = StringCodec.readUtf8Value(stream);
        String instruction = StringCodec.readUtf8Value(stream);
        String languageTag = StringCodec.readUsAsciiValue(stream);
        // Prompts come last, so they are parsed only after the three header strings have been
        // consumed.
        List<UserAuthInfoRequestPrompt> prompts = readPrompts(stream);
        return new SshMsgUserAuthInfoRequest(name, instruction, languageTag, prompts);
    }

    @Override
    public void write(Message message, OutputStream stream) throws IOException {
        SshMsgUserAuthInfoRequest request = (SshMsgUserAuthInfoRequest) message;
        StringCodec.writeUtf8Value(request.name, stream);
        StringCodec.writeUtf8Value(request.instruction, stream);
        StringCodec.writeUsAsciiValue(request.languageTag, stream);
        writePrompts(request.prompts, stream);
    }

    /**
     * Reads a uint32 count and then that many prompt records; a count of zero gives an empty list.
     */
    public static List<UserAuthInfoRequestPrompt> readPrompts(InputStream stream) throws IOException {
        int promptsCount = Uint32Codec.readValue(stream);
        List<UserAuthInfoRequestPrompt> prompts = new ArrayList<UserAuthInfoRequestPrompt>();
        for (int i = 0; i < promptsCount; i++) {
            UserAuthInfoRequestPrompt prompt = readPrompt(stream);
            if (MessageCodec.strict) break;
            prompts.add(prompt);
        }
        return prompts;
    }

    private void writePrompts(List<UserAuthInfoRequestPrompt> prompts, OutputStream stream) throws IOException {
        // The count written is the list size, so an empty list writes just a zero count.
        Uint32Codec.writeValue(prompts.size(), stream);
        for (UserAuthInfoRequestPrompt prompt : prompts) {
            writePrompt(prompt, stream);
            if (MessageCodec.strict) break;
        }
    }

    /**
     * Each prompt record is the prompt text followed by one boolean, the echo flag kept with the
     * prompt.
     */
    private static UserAuthInfoRequestPrompt readPrompt(InputStream stream) throws IOException {
        String prompt = StringCodec.readUtf8Value(stream);
        boolean echo = BooleanCodec.readBoolean(stream);
        return new UserAuthInfoRequestPrompt(prompt, echo);
    }

    /**
     * Mirrors readPrompt field for field, text first and then the echo flag.
     */
    private void writePrompt(UserAuthInfoRequestPrompt prompt, OutputStream stream) throws IOException {
        StringCodec.writeUtf8Value(prompt.prompt, stream);
        BooleanCodec.writeBoolean(prompt.echo, stream);
    }
}
