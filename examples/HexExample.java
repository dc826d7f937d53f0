import com.elrorio.util.HexCodec;

import java.nio.charset.StandardCharsets;

/** Formats bytes as hex with the library's HexCodec and parses them back. */
public class HexExample {
    public static void main(String[] args) {
        HexCodec codec = new HexCodec();
        String hex = codec.format("elrorio".getBytes(StandardCharsets.US_ASCII));
        System.out.println(hex);
        // Reads the hex text back and decodes it as US-ASCII again, so the same word should print
        // a second time.
        System.out.println(new String(codec.parse(hex), StandardCharsets.US_ASCII));
    }
}
