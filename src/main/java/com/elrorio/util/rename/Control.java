/*
 * Holds one package-wide static flag; the private constructor blocks instances.
 */
package com.elrorio.util.rename;

final class Control {

    static boolean stopped;

    private Control() {
    }
}
