/*
 * Encodes text into RFC 2047 encoded words and decodes them back. encode wraps the text with
 * encodeWord; when the result would not fit in the space left out of 75 characters, it splits the
 * text into the longest runs whose encoded form fits. encodeWord builds a Base64 word from
 * string-table delimiters around the charset name and the data. getDecodedValue finds candidate
 * words by pairing start-marker and end-marker offsets, checks them against two case-insensitive
 * patterns, and replaces matches with getDecodedWord's output. decode handles only the first word
 * run in a body and throws on failure instead of returning the input.
 */
package com.elrorio.inet.mime;

import com.elrorio.inet.util.Base64;
import com.elrorio.inet.util.Codec;
import com.elrorio.inet.util.CodecFactory;
import com.elrorio.inet.util.QuotedPrintable;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Vector;
import java.util.regex.Pattern;

public class RFC2047Encoder {

    private RFC2047Encoder() {
    }

    /**
     * currentLen counts the characters already used. At 75 or more nothing fits and the call
     * throws. Otherwise remLen is what is left, and a piece fits only if its encoded form is
     * strictly shorter: with currentLen 60, remLen is 15, so a 15-character word does not fit.
     */
    public static String encode(String str,String charset, int currentLen) throws UnsupportedEncodingException {
        // 75 is the maximum length of an encoded word
        if (currentLen >= 75) {
            throw new UnsupportedEncodingException(stringTable[10]);
        }
        String tmpWord = encodeWord(str, charset);
        int remLen = 75 - currentLen;
        // True for the same two charsets that encodeWord returns unencoded; for them the split
        // pieces are joined with no space between them.
        boolean lenSufficient = ((charset.equalsIgnoreCase(stringTable[2])) 
                                  || (charset.equalsIgnoreCase(stringTable[0])));
        if (tmpWord.length() < remLen) {
            return tmpWord;
        }
        else {
            StringBuffer result = new StringBuffer();
            char[] data = str.toCharArray();
            int index = 0;
            // Grows a piece one character at a time from index until its encoded form no longer
            // fits, then emits the longest piece that did fit and restarts at the next character.
            // For example, if pieces of 1 to 4 characters fit and 5 does not, the characters from
            // index to index+3 become one word.
            while(true) {
                int length = 1;
                while(length <= (data.length - index)) {
                    int breakLen = encodeWord(new String(data, index, length), charset).length();
                    if(breakLen < remLen) {
                        if(index+length == data.length) {
                            result.append(encodeWord(new String(data, index, length), charset));
                            tmpWord = result.toString();
                            return tmpWord;
                        }
                        ++length;
                        continue;
                    } else {
                        // a character that does not fit alone still takes a word
                        length = Math.max(length - 1, 1);
                        String temp = encodeWord(new String(data, index, length), charset);
                        index = index + length;
                        result.append(temp);
                        if(index == data.length) {
                            return result.toString();
                        }
                        if(lenSufficient) {
                            break;
                        }
                        result.append(" ");
                        break;
                    }
                }
            }
        }
    }

    /* Encodes a word according to RFC 2047 using Base64.
     */
    private static String encodeWord(String str, String charset) throws UnsupportedEncodingException {
        // A null charset and the two string-table charsets checked below all return the text
        // unencoded, which is why encode treats those charsets as pass-through.
        if(charset==null)    {
            StringBuilder strbldr = new StringBuilder();
            strbldr.append(str);
            return strbldr.toString();
        }
        if(charset.equalsIgnoreCase(stringTable[0]))   {
            StringBuilder strbldr = new StringBuilder();
            strbldr.append(str);
            return strbldr.toString();
        }
        if(charset.equalsIgnoreCase(stringTable[2]))   {
            StringBuilder strbldr = new StringBuilder();
            strbldr.append(str);
            return strbldr.toString();
        }
        // The text is converted to bytes in the named charset and Base64-encoded between the start
        // marker, the charset name, a separator and the end marker. An unknown charset name makes
        // Charset.forName throw an unchecked exception, not UnsupportedEncodingException.
        Base64 encoder = new Base64();
        StringBuilder strbldr = new StringBuilder();
        strbldr.append(stringTable[4]);
        strbldr.append(charset);
        strbldr.append(stringTable[1]);
        char[] data = encoder.encode(str.getBytes(Charset.forName(charset)));
        strbldr.append(new String(data));
        strbldr.append(stringTable[3]);
        
        return strbldr.toString();
    }

    /**
     * Collects the offset of each occurrence of the start marker. Each search resumes past the
     * whole marker, so overlapping occurrences are not counted, and the result is empty if there
     * are none.
     */
    private static Vector findEncodedWordStarts(String body_tmp) {
        String startString = stringTable[4];

        Vector startIndices = new Vector();

        int currentIndex = body_tmp.indexOf(startString);
        while(currentIndex < body_tmp.length()) {
            if(currentIndex == -1) {
                break;
            }
            startIndices.add(new Integer(currentIndex));
            currentIndex = body_tmp.indexOf(startString, currentIndex + startString.length());
        }
        return startIndices;
    }

    /**
     * Same scan for end markers; getDecodedValue pairs these offsets with the start offsets.
     */
    private static Vector findEncodedWordEnds(String body_tmp) {
        String endString = stringTable[3];

        Vector endIndices = new Vector();

        int currentIndex = body_tmp.indexOf(endString);
        while(currentIndex < body_tmp.length()) {
            if(currentIndex == -1) {
                break;
            }
            endIndices.add(new Integer(currentIndex));
            currentIndex = body_tmp.indexOf(endString, currentIndex + endString.length());
        }
        return endIndices;
    }

    /* Decodes all encoded words found in the given value.
     */
    public static String getDecodedValue(String body_tmp) {
        String tempStr = body_tmp;

        // The replacement changes only the working copy. Marker offsets are still taken from the
        // unmodified body_tmp, and words are substituted by text search rather than by offset.
        tempStr = tempStr.replaceAll(stringTable[8], stringTable[7]);

        int lastMatch = 0;

        Vector startIndices = findEncodedWordStarts(body_tmp);
        Vector endIndices = findEncodedWordEnds(body_tmp);

        Pattern firstPattern = Pattern.compile(stringTable[6], Pattern.CASE_INSENSITIVE);
        Pattern secondPattern = Pattern.compile(stringTable[5], Pattern.CASE_INSENSITIVE);

        // Each start is tried against each end at or after it, and pairs closer than 7 characters
        // are skipped. The candidate substring runs two characters past the end offset. Once a
        // pair is decoded, lastMatch moves past that start, so later ends for the same start, and
        // starts inside the decoded word, are skipped.
        for(int i = 0; i < startIndices.size(); i++) {

            int startIndex = ((Integer)startIndices.get(i)).intValue();

            for(int j = 0; j < endIndices.size(); j++) {
                int endIndex = ((Integer)endIndices.get(j)).intValue();
                if(endIndex < startIndex)  {
                    continue;
                } else if((endIndex - startIndex) < 7)  {
                    continue;
                }
                String encodedWord = body_tmp.substring(startIndex,endIndex+2);
                boolean isCurrentGreater = (startIndex >= lastMatch);
                boolean matchesFirst = firstPattern.matcher(encodedWord).matches();
                boolean matchesSecond = secondPattern.matcher(encodedWord).matches();

                if(isCurrentGreater) {
                    // A candidate is decoded if it matches either pattern; the nesting only sets
                    // the order of the checks.
                    if(!matchesFirst) {
                        if(matchesSecond) {
                            lastMatch = endIndex;
                            String decodedWord = getDecodedWord(encodedWord);
                            // String.replace swaps every occurrence in the working copy, so
                            // identical repeated words are all decoded by the first match.
                            tempStr = tempStr.replace(encodedWord, decodedWord);
                        }
                    } else  {
                        lastMatch = endIndex;
                        String decodedWord = getDecodedWord(encodedWord);
                        tempStr = tempStr.replace(encodedWord, decodedWord);
                    }

                }

            }

        }

        return tempStr;
    }

    // Takes a single encoded word as input and decodes the same
    public static String getDecodedWord(String encodedWord) {

        // Find location of encodedWord
        int charIndex1, charIndex2, contentIndex1, contentIndex2, endIndex;

        charIndex1 = encodedWord.indexOf("") + 1;
        charIndex2 = encodedWord.indexOf("", charIndex1);
        contentIndex1 = charIndex2 + 1;
        contentIndex2 = contentIndex1 + 2;
        endIndex = encodedWord.indexOf(stringTable[3], contentIndex2);

        String charset = encodedWord.substring(charIndex1, charIndex2);
        String codingType = encodedWord.substring(contentIndex1, contentIndex1+1);
        String contentString = encodedWord.substring(contentIndex2, endIndex);

        // codingType is the single character after the charset name. CodecFactory picks the codec
        // from it, and a null codec means that character is unsupported.
        Codec decoder = CodecFactory.getCodec(codingType);

        if(decoder instanceof QuotedPrintable) {
            if(contentString.contains("")) {
                char[] contentChars = contentString.toCharArray();
                StringBuilder stringBuriffer = new StringBuilder();

                for(int i = 0; i < contentChars.length; i++) {
                    char currentChar = contentChars[i];
                    // In the RFC 2047 Q form an underscore stands for a space, so each '_' is
                    // replaced with a string-table entry before quoted-printable decoding.
                    if(currentChar == '_')  {
                        stringBuriffer.append(stringTable[9]);
                    } else  {
                        stringBuriffer.append(currentChar);
                    }
                }
                contentString = stringBuriffer.toString();
            }
        }

        byte[] decodedBytes;
        try {
            // A missing codec, a decode error or a bad charset name each return the word
            // unchanged, so getDecodedValue leaves it in place.
            if(decoder == null) {
                return encodedWord;
            } else {
                decodedBytes = decoder.decode(contentString.toCharArray());
            }
        } catch(Exception e) {
            return encodedWord;
        }

        try{
            return new String(decodedBytes, Charset.forName(charset));
        }catch(Exception e){
            return encodedWord;
        }

    }

    public static String decode(String body) throws UnsupportedEncodingException {
        int startIndex = body.indexOf(stringTable[4]);
        // Starts at the first start marker and extends endIndex over following end markers until
        // the character after one is whitespace. Reaching the end of the body throws
        // IndexOutOfBoundsException, which the empty catch turns into a normal exit from the loop.
        int endIndex = body.indexOf(stringTable[3], startIndex)+2;
        try    {
            while(!Character.isWhitespace(body.charAt(endIndex))) {
                int nextIndex = body.indexOf(stringTable[3], endIndex);
                if(nextIndex == -1) {
                    break;
                }
                endIndex = nextIndex+2;
            }
        } catch(IndexOutOfBoundsException i)    {
        }
        String encodedWord = body.substring(startIndex, endIndex);
        int charIndex1 = encodedWord.indexOf("") + 1;
        int charIndex2 = encodedWord.indexOf("", charIndex1);
        int contentIndex1 = charIndex2 + 1;
        int contentIndex2 = contentIndex1 + 2;
        // The content stops at the first end marker, so only the first word's payload is decoded
        // even when the run spans several words.
        int contentIndex3 = encodedWord.indexOf(stringTable[3], contentIndex2);

        String charset = encodedWord.substring(charIndex1, charIndex2);
        String codingType = encodedWord.substring(contentIndex1, contentIndex1 + 1);
        String contentString = encodedWord.substring(contentIndex2, contentIndex3);

        byte[] decodedBytes;
        Codec decoder = CodecFactory.getCodec(codingType);

        if(decoder instanceof QuotedPrintable) {
            if(contentString.indexOf("", 0) != -1)    {
                char[] contentChars = contentString.toCharArray();
                StringBuffer stringBuffer = new StringBuffer();

                for(int i = 0; i < contentChars.length; i++) {
                    char currentChar = contentChars[i];
                    if(currentChar == '_')  {
                        stringBuffer.append(stringTable[9]);
                    } else  {
                        stringBuffer.append(currentChar);
                    }
                }
                contentString = stringBuffer.toString();
            }
        }

        try {
            if(decoder == null) {
                // Unlike getDecodedWord, failures here throw UnsupportedEncodingException; a bad
                // charset name at the final step throws Charset.forName's unchecked exception
                // instead.
                throw new UnsupportedEncodingException();
            } else {
                decodedBytes = decoder.decode(contentString.toCharArray());
            }
        } catch(Exception e) {
            throw new UnsupportedEncodingException();
        }
        return new String(decodedBytes, Charset.forName(charset));
    }

    private static final String stringTable[];
    static {
        // Fills the eleven stringTable slots in order, using the same XOR pass as MimeHeaderAttr
        // with its own five keys. The loop stops on the pass where keyShift is 9, which writes
        // slot 10.
        String[] tmp = new String[11];
        int n=0;
        String s="";
        int i=-1;
        while(true) {
            int keyShift=i;
            char[] chars=s.toCharArray();
            for (int i1=0,n1=chars.length; i1<n1;  i1++) {
                int key;
                switch (i1%5) {
                    case 0:key=2;break;
                    case 1:key=50;break;
                    case 2:key=42;break;
                    case 3:key=112;break;
                    default:key=3;
                }
                chars [i1]^=key;
            }
            String str=new String(chars).intern();
            switch (keyShift) {
                case 9:tmp[n]=str;break;
                default:{tmp[n]=str;s="";n++;i++;continue;}
            }
            break;
        }
        stringTable=tmp;
    }
}
