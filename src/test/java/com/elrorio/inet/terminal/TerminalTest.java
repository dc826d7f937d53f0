/*
 * Checks a 24 by 80 Terminal against a peer socket on the loopback address. The peer sends IAC DO
 * NAWS and expects the window size in return. It then sends VT100 and VT52 sequences and reads the
 * cursor position reports. After the disconnect, the test checks the screen rows, the character
 * set and command set in use, and the cell and command events the observer collected.
 */
package com.elrorio.inet.terminal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrorio.inet.terminal.events.CellEvent;
import com.elrorio.inet.terminal.events.CommandEvent;

import java.awt.Color;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/**
 * A Terminal connected to a peer on 127.0.0.1 that sends it Telnet option requests and VT100 sequences and reads
 * its answers.
 */
class TerminalTest {

    @Test
    void negotiatesWindowSizeAndFollowsVt100Sequences() throws Exception {
        // Port 0 takes any free port, and a backlog of 1 is enough for the single terminal.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // 24 rows and 80 columns, which the NAWS reply below sends as width 80 and height 24.
            Terminal terminal = new Terminal("127.0.0.1", server.getLocalPort(), 24, 80);
            List<CellEvent> cells = new CopyOnWriteArrayList<>();
            List<String> commands = new CopyOnWriteArrayList<>();
            terminal.addObserver(new TerminalAdapter() {
                public void onCellEvent(CellEvent e) {
                    cells.add(e);
                }

                public void onCommandEvent(CommandEvent e) {
                    commands.add(e.getCanonicalForm());
                }
            });
            CellAttributes bold = CellAttributes.getInstance(true, false, false, false, Color.WHITE, Color.BLACK);
            // Set before any text arrives, so the test can later check that the written cells hold
            // this very instance.
            terminal.setCellAttributes(bold);
            terminal.connect();
            try (Socket peer = server.accept()) {
                OutputStream out = peer.getOutputStream();
                InputStream in = peer.getInputStream();
                out.write(new byte[] { (byte) 255, (byte) 253, 31 }); // IAC DO NAWS
                // IAC WILL NAWS, IAC SB NAWS 0 80 0 24 IAC SE
                assertArrayEquals(new byte[] { -1, -5, 31, -1, -6, 31, 0, 80, 0, 24, -1, -16 }, in.readNBytes(12));

                out.write(("ABC\033[2DX"                                   // cursor back: AXC
                        + "\033[3Habcdef\033[3D\033[K"                     // row 3, erase to end of line: abc
                        + "\033[10Hkeep\033[11Hgone\033[11H\033[J"         // erase to end of screen from row 11
                        + "\033[20r\033[20Htop\033[24Hbottom\n"            // region 20-24 scrolls at its bottom
                        + "\033)0\016"                                     // G1 special graphics, shift out
                        + "\033[?2l\033A\033<\033[6n")                     // VT52 mode, up, ANSI, report position
                        .getBytes(StandardCharsets.US_ASCII));
                StringBuilder report = new StringBuilder();
                // Collects everything the terminal sends, up to and including the first 'R', and
                // compares the whole answer.
                for (int c = in.read(); c != -1 && report.append((char) c).charAt(report.length() - 1) != 'R'; )
                    c = in.read();
                assertEquals("23;1R", report.toString());

                // auto wrap: a full row and CR LF, then a row and one character more
                out.write(("\033[?7h\033[5H" + "0123456789".repeat(8) + "\r\nNEXT\033[7H" + "0123456789".repeat(8) + "W\033[6n")
                        .getBytes(StandardCharsets.US_ASCII));
                report.setLength(0);
                for (int c = in.read(); c != -1 && report.append((char) c).charAt(report.length() - 1) != 'R'; )
                    c = in.read();
                assertEquals("8;2R", report.toString());
            } finally {
                terminal.disconnect();
            }

            Screen screen = terminal.getScreen();
            // Rows count from 1. After ABC, two steps back put the cursor on B, and X overwrites
            // it.
            assertEquals("AXC", screen.getRow(1).toString());
            assertEquals("abc", screen.getRow(3).toString());
            assertEquals("keep", screen.getRow(10).toString());
            assertEquals("", screen.getRow(11).toString());
            // The LF after "bottom" on row 24 scrolled the region 20-24 up by one, which pushed
            // "top" out and moved "bottom" to row 23.
            assertEquals("", screen.getRow(20).toString());
            assertEquals("bottom", screen.getRow(23).toString());
            assertEquals("0123456789".repeat(8), screen.getRow(5).toString());
            assertEquals("NEXT", screen.getRow(6).toString());
            assertEquals("0123456789".repeat(8), screen.getRow(7).toString());
            assertEquals("W", screen.getRow(8).toString());
            assertSame(bold, screen.getRow(1).cellAt(1).getAttributes());
            // ESC ) 0 and shift out leave special graphics in use, and ESC < returned the terminal
            // from VT52 to the VT100 command set.
            assertSame(SpecialGraphic.getInstance(), terminal.getCharSet());
            assertSame(VT100Set.getInstance(), terminal.getCommandSet());

            // One cell event per printed character. The first batch is AB C X (4), abcdef (6),
            // keep and gone (8), top and bottom (9), which makes 27. The second batch is 80 + 4 +
            // 80 + 1, which makes 165. Erasing produces no cell events.
            assertEquals(27 + 165, cells.size());
            // The fourth cell event is the X written at row 1, column 2.
            assertEquals(1, cells.get(3).getRow());
            assertEquals(2, cells.get(3).getColumn());
            // Canonical forms leave out the numeric parameters, so ESC[2D is recorded as ESC[D.
            assertTrue(commands.containsAll(List.of("\033[D", "\033[K", "\033[J", "\033[r", "\033)0", "\033[l",
                    "\033A", "\033<", "\033[n")), commands.toString());
        }
    }
}
