/*
 * Adapts a NameTester to the PathFilter interface, so a name test can be used wherever a
 * PathFilter is expected. The String constructor builds the tester from a pattern, and accepts
 * hands each name straight to tester.test.
 */
package com.elrorio.util.filter;

import com.elrorio.util.NameTester;

public class NameTesterFilter implements PathFilter {

    private final NameTester tester;

    private static final String TO_STRING_PREFIX;

    // XOR-decodes the text constant
    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 54;
                    break;
                case 1:
                    key = 47;
                    break;
                case 2:
                    key = 62;
                    break;
                case 3:
                    key = 55;
                    break;
                default:
                    key = 63;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        TO_STRING_PREFIX = new String(chars).intern();
    }

    public NameTesterFilter(NameTester tester) {
        // The tester is stored as given; with null, accepts throws NullPointerException while
        // toString still works and prints null.
        this.tester = tester;
    }

    public NameTesterFilter(String pattern) {
        this(new NameTester(pattern));
    }

    @Override
    public boolean accepts(String name) {
        return tester.test(name);
    }

    @Override
    public String toString() {
        // The tester's own toString sits between the prefix and the closing brace.
        return TO_STRING_PREFIX + tester + '}';
    }
}
