/*
 * Checked failure that carries only a message; RenameStrategy.apply declares it.
 */
package com.elrorio.util.rename;

public class RenameException extends Exception {

    private static final long serialVersionUID = 1L;

    public RenameException(String message) {
        super(message);
    }
}
