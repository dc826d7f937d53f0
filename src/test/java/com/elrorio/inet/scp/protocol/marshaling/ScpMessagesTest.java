/*
 * Checks the SCP message codec on the lines one SCP peer sends another: time, directory and file
 * headers, end of directory, and the one-byte OK, warning and fatal codes. These are read in
 * sequence from one stream, and messages written by the codec match the same format. The last test
 * shows that an unknown type, an unparsable length and a missing newline each fail with an
 * IOException.
 */
package com.elrorio.inet.scp.protocol.marshaling;

import com.elrorio.inet.scp.protocol.messages.DirectoryMessage;
import com.elrorio.inet.scp.protocol.messages.EndDirectoryMessage;
import com.elrorio.inet.scp.protocol.messages.FatalErrorMessage;
import com.elrorio.inet.scp.protocol.messages.FileMessage;
import com.elrorio.inet.scp.protocol.messages.Message;
import com.elrorio.inet.scp.protocol.messages.OkMessage;
import com.elrorio.inet.scp.protocol.messages.TimeMessage;
import com.elrorio.inet.scp.protocol.messages.WarningMessage;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

class ScpMessagesTest {

    private final MessageCodec codec = Messages.init(new MessageCodec());

    @Test
    void readsWhatAnScpPeerSends() throws IOException {
        // Every read must consume exactly its own message because they share one stream. The T, D,
        // C and E lines end with a newline, OK is a lone zero byte, and warning and fatal are
        // codes 1 and 2 followed by text up to the newline.
        String sent = "T1700000000 250000 1700000100 0\nD0755 0 my dir\nC0644 5 a b.txt\nE\n\0"
                + "\1scp: nothing: No such file or directory\n\2fatal\n";
        InputStream in = new ByteArrayInputStream(sent.getBytes(StandardCharsets.UTF_8));

        TimeMessage time = (TimeMessage) codec.read(in);
        // The time line holds seconds and microseconds: 1700000000 s and 250000 µs give 1700000000
        // * 1000 + 250000 / 1000 = 1700000000250 ms.
        assertEquals(1700000000250L, time.modificationDate);
        assertEquals(1700000100000L, time.accessDate);
        DirectoryMessage dir = (DirectoryMessage) codec.read(in);
        // The name is the rest of the line after mode and length, so the space inside it is kept.
        assertEquals("my dir", dir.directoryName);
        assertEquals("0755", dir.directoryMode);
        FileMessage file = (FileMessage) codec.read(in);
        assertEquals("a b.txt", file.fileName);
        assertEquals(5, file.fileLength);
        assertEquals("0644", file.fileMode);
        assertInstanceOf(EndDirectoryMessage.class, codec.read(in));
        assertInstanceOf(OkMessage.class, codec.read(in));
        assertEquals("scp: nothing: No such file or directory", ((WarningMessage) codec.read(in)).message);
        assertEquals("fatal", ((FatalErrorMessage) codec.read(in)).message);
        // Once the stream is exhausted, a further read throws EOFException rather than returning
        // null.
        assertThrows(EOFException.class, () -> codec.read(in));
    }

    @Test
    void writesAcknowledgementsTimesAndErrorsAsThePeerReadsThem() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Message m : new Message[]{new OkMessage(), new TimeMessage(1700000000250L, 1700000100000L),
                new EndDirectoryMessage(), new WarningMessage("warn"), new FatalErrorMessage("fatal")}) {
            codec.write(m, out);
        }
        // Writing reverses the conversion: 1700000100000 ms becomes 1700000100 s and 0 µs, and OK
        // is written as the zero byte with no newline.
        assertEquals("\0T1700000000 250000 1700000100 0\nE\n\1warn\n\2fatal\n",
                new String(out.toByteArray(), StandardCharsets.UTF_8));
    }

    @Test
    void failsOnAnUnknownTypeAndABadLine() {
        assertThrows(IOException.class, () -> codec.read(new ByteArrayInputStream("X\n".getBytes())));
        // "five" cannot be parsed as the file length, and "E?" lacks the newline that must follow
        // the type.
        assertThrows(IOException.class, () -> codec.read(new ByteArrayInputStream("C0644 five x\n".getBytes())));
        assertThrows(IOException.class, () -> codec.read(new ByteArrayInputStream("E?".getBytes())));
    }
}
