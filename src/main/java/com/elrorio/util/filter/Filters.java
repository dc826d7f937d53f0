/*
 * Non-instantiable holder of one mutable static counter for the package.
 */
package com.elrorio.util.filter;

final class Filters {

    static int counter;

    private Filters() {
    }
}
