package com.elrorio.inet.ssh.protocol.v2.messages;

/**
 * One encoded terminal mode of a "pty-req" (RFC 4254 section 8): an opcode and its argument.
 */
public class TerminalMode {

    public final int opcode;
    public final int value;

    public TerminalMode(int opcode, int value) {
        this.opcode = opcode;
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when both the opcode and the value match.
        return o instanceof TerminalMode && ((TerminalMode) o).opcode == opcode && ((TerminalMode) o).value == value;
    }

    @Override
    public int hashCode() {
        // For example, opcode 3 and value 127 give 31*3+127 = 220. Different modes can share a
        // hash.
        return 31 * opcode + value;
    }

    @Override
    public String toString() {
        return "TerminalMode{opcode=" + opcode + ", value=" + value + '}';
    }
}
