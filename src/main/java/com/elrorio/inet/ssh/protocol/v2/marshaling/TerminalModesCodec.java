/*
 * Converts a list of terminal modes to and from a single SSH string. The string's contents are
 * opcode and uint32 argument pairs, ended by a zero opcode.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.messages.TerminalMode;
import com.elrorio.util.io.ByteArrayInput;
import com.elrorio.util.io.GrowableByteArray;
import com.elrorio.util.io.bytes.ByteCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

public class TerminalModesCodec {

    private TerminalModesCodec() {
    }


    public static List<TerminalMode> readValue(InputStream in) throws IOException {

        // The whole mode list arrives as one string, so modes are parsed from a ByteArrayInput
        // over its bytes only.
        byte[] modes = StringCodec.readValue(in);
        ByteArrayInput bai = new ByteArrayInput(modes);

        List<TerminalMode> list = new LinkedList<TerminalMode>();
        // Stops when readMode reports the end opcode by returning null.
        for (TerminalMode tm; (tm = readMode(bai)) != null; ) {
            list.add(tm);
        }

        return list;
    }


    public static void writeValue(List<TerminalMode> list, OutputStream out) throws IOException {

        GrowableByteArray gba = new GrowableByteArray();
        for (TerminalMode tm : list) {
            writeMode(tm, gba);
        }

        // The end marker is appended even for an empty list, whose encoded string then holds just
        // that one zero byte.
        ByteCodec.writeByte(endOpcode, gba);
        StringCodec.writeValue(gba.getBuffer(), 0, gba.size(), out);
    }




    private static TerminalMode readMode(InputStream in) throws IOException {

        // Masking with 0xFF turns the signed byte into a value from 0 to 255, so a byte of -128
        // gives opcode 128.
        int opcode = ByteCodec.readByte(in) & 0xFF;

        int arg;
        if (MessageCodec.strict) {
            arg = opcode;

        } else {
            if (opcode == endOpcode) {
                return null;
            } else {
                arg = Uint32Codec.readValue(in);
            }
        }

        return new TerminalMode(opcode, arg);
    }


    private static void writeMode(TerminalMode mode, OutputStream out) throws IOException {
        // Only the low 8 bits of the opcode are written, so an opcode of 300 goes out as 44 and
        // reads back as 44.
        ByteCodec.writeByte((byte) mode.opcode, out);
        Uint32Codec.writeValue(mode.value, out);
    }





    private static final byte endOpcode = (byte) 0;
}
