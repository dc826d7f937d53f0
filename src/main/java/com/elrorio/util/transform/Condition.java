package com.elrorio.util.transform;

/**
 * A condition that is asked again each time it is checked.
 */
public interface Condition {

    /**
     * Shared stateless instance that is met on every check.
     */
    Condition ALWAYS = new Condition() {
        @Override
        public boolean isMet() {
            return true;
        }
    };

    boolean isMet();
}
