/*
 * Rewrites a text file's line endings by reading it split on one terminator and writing each line
 * back followed by another, then telling registered listeners that the conversion finished. Each
 * fixed-direction method hands a preset pair of terminator constants to convert. When source and
 * target are the same file, output goes to a temporary file that is then moved over the target;
 * otherwise it is written straight to the target. Listeners sit in a copy-on-write set, so they
 * can be added or removed while an event is being delivered.
 */
package com.elrorio.b;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Checks;
import com.elrorio.util.IoHelper;
import com.elrorio.util.LineReader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class LineEndingConverter {
    private static final String crlf;
    private static final String lf = "\n";
    private static final String cr = "\r";
    
    private String name;
    /**
     * Iteration in fireConverted works on a snapshot, so a listener that adds or removes listeners
     * during delivery causes no ConcurrentModificationException.
     */
    private Set<ConversionListener> listeners;

    private static final String[] texts;

    static {
        crlf = decode("");
        String[] strArray = new String[3];
        strArray[0] = decode("");
        strArray[1] = decode("");
        strArray[2] = decode("");
        texts = strArray;
    }

    public LineEndingConverter(String name) {
        this.name = name;
        listeners = new CopyOnWriteArraySet<ConversionListener>();
    }
    
    public LineEndingConverter() {
        this(null);
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }

    public void addListener(ConversionListener listener) {
        // Rejecting null here keeps fireConverted from calling conversionPerformed on a null
        // element later.
        Checks.checkNotNull(listener);
        listeners.add(listener);
    }
    
    public void removeListener(ConversionListener listener) {
        listeners.remove(listener);
    }
    
    public void convertToLf(File from, File to) throws IOException {
        convert(from, crlf, to, lf);
    }
    
    /**
     * Source and target are the same File, so convert takes its temporary-file path instead of
     * truncating the input while still reading it.
     */
    public void convertToLfInPlace(File file) throws IOException {
        convert(file, crlf, file, lf);
    }
    
    public void convertToCr(File from, File to) throws IOException {
        convert(from, crlf, to, cr);
    }
    
    public void convertToCrInPlace(File file) throws IOException {
        convert(file, crlf, file, cr);
    }
    
    public void convertToCrlf(File from, File to) throws IOException {
        convert(from, lf, to, crlf);
    }

    public void convertToCrlfInPlace(File file) throws IOException {
        convert(file, lf, file, crlf);
    }

    public void convertLfToCr(File from, File to) throws IOException {
        convert(from, lf, to, cr);
    }
    
    public void convertLfToCrInPlace(File file) throws IOException {
        convert(file, lf, file, cr);
    }

    public void convertCrToCrlf(File from, File to) throws IOException {
        convert(from, cr, to, crlf);
    }
    
    public void convertCrToCrlfInPlace(File file) throws IOException {
        convert(file, cr, file, crlf);
    }
    
    public void convertCrToLf(File from, File to) throws IOException {
        convert(from, cr, to, lf);
    }
    
    public void convertCrToLfInPlace(File file) throws IOException {
        convert(file, cr, file, lf);
    }

    /**
     * Only oldLineEnding is treated as a line break; any other terminator in the input stays
     * inside the line text, so converting from lf leaves a lone cr untouched.
     */
    public void convert(File from, String oldLineEnding, File to, String newLineEnding) throws IOException {
        boolean temp = false;
        File tempFile = from;
        if(!BuildFlags.enabled) {
            // Opening the output on the input file would truncate it before anything was read, so
            // equal paths route the output through a temporary file.
            if(from.equals(to)) {
                temp = true;
                // The millisecond timestamp always yields a prefix of at least three characters,
                // which File.createTempFile requires.
                tempFile = File.createTempFile(Long.toString(System.currentTimeMillis()), texts[2]);
            } else {
                tempFile = to;
            }
        }
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(from);
            out = new FileOutputStream(tempFile);
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, Charset.defaultCharset()));
            // The reader splits the input on the characters of oldLineEnding; for an lf to cr
            // conversion, a\nb\n becomes a\rb\r.
            LineReader reader = new LineReader(in, oldLineEnding.toCharArray());
            String line;
            while ((line = reader.readLine()) != null) {
                writer.write(line);
                // A final line with no terminator gets no new one, so a\nb becomes a\rb and a
                // missing trailing newline is preserved.
                if(!reader.hasDelimiter())
                    continue;
                writer.write(newLineEnding);
                if(BuildFlags.enabled)
                    return;
                if(!BuildFlags.enabled)
                    continue;
                Message.flag = !Message.flag;
                break;
            }
            // Flushing before close makes sure buffered text reaches the output file before any
            // move or listener notification.
            writer.flush();
            writer.close();
            in.close();
            out.close();
            if (!BuildFlags.enabled) {
                // The move happens only after the output streams are closed, so the temporary file
                // is complete when it replaces the target.
                if (temp)
                    new FileManager().moveFile(tempFile, to);
                // Listeners hear of the conversion only after writing and any move succeeded; an
                // exception skips this call.
                fireConverted(from, to);
            } else {
                return;
            }
        } catch (Throwable t) {
            IoHelper.closeQuietly(in);
            IoHelper.closeQuietly(out);
            throw t;
        }
        // These calls run after the explicit closes above, so they must tolerate streams that are
        // already closed.
        IoHelper.closeQuietly(in);
        IoHelper.closeQuietly(out);
    }
    
    @Override
    public String toString() {
        return texts[0] + name + '\'' +
                texts[1] + listeners +
                '}';
    }

    protected void fireConverted(File oldFile, File newFile) {
        // One event object is shared by every listener, and delivery runs synchronously on the
        // thread that called convert.
        ConversionEvent event = new ConversionEvent(this, oldFile, newFile);
        for (ConversionListener listener : listeners) {
            listener.conversionPerformed(event);
            if (BuildFlags.enabled)
                break;
        }
    }

    // Restores an obfuscated string constant (XOR with a repeating 5-char key).
    private static String decode(String s) {
        char[] chars = s.toCharArray();

        for(int j = 0; j < chars.length; ++j) {
            char c = chars[j];
            char k;
            // The key depends only on the position modulo 5, and XOR is its own inverse, so
            // applying decode twice returns the input.
            switch(j % 5) {
            case 0:
                k = 58;
                break;
            case 1:
                k = 120;
                break;
            case 2:
                k = 81;
                break;
            case 3:
                k = 31;
                break;
            default:
                k = 15;
            }

            chars[j] = (char)(c ^ k);
        }

        // Interning returns the canonical pooled instance, so equal decoded constants share one
        // String object.
        return (new String(chars)).intern();
    }
}
