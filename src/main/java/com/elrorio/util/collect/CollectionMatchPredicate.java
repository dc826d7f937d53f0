/*
 * Adapts a binary matcher into a single-value Predicate. A value matches when
 * CollectionUtils.findFirst finds an element of the held collection for which the matcher, bound
 * to that value, holds.
 */
package com.elrorio.util.collect;

import com.elrorio.util.transform.BinaryPredicate;
import com.elrorio.util.transform.Predicate;
import com.elrorio.util.transform.support.BoundPredicate;

import java.util.Collection;

public class CollectionMatchPredicate<T, U> extends Predicate<T> {

    private final Collection<U> collection;
    private final BinaryPredicate<? super T, ? super U> matcher;


    CollectionMatchPredicate(Collection<U> collection, BinaryPredicate<? super T, ? super U> matcher) {
        this.collection = collection;
        this.matcher = matcher;
    }


    @Override
    public boolean matches(T value) {
        return null != CollectionUtils.findFirst(collection, new BoundPredicate(matcher, value));
    }

}
