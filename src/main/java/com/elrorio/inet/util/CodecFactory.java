/*
 * Turns a codec name into a new Codec instance, comparing it after lowercasing against the entries
 * of strings and returning Base64, QuotedPrintable or Uuencode. A null or unmatched name returns
 * null.
 */
package com.elrorio.inet.util;

public class CodecFactory
{
    private static final String[] strings = { "","","", } ;

    private CodecFactory() {}

    public static Codec getCodec(String name) {
        String codecName = name;
        if ( codecName == null ) {
            // A null name yields null rather than an exception.
            return ( null );
        }
        codecName = name.toLowerCase();

        if (codecName.equals(strings[0])){
            return new Base64();
        }
        if (codecName.equals(strings[2])){
            return new QuotedPrintable();
        }

        if (codecName.equals(strings[1])){
            return new Uuencode();
        }

        if (codecName.equals("")){
            return new Base64();
        }

        if (codecName.equals("")){
            return new QuotedPrintable();
        }

        return null;
    }
}
