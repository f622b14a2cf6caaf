/*
 * Small generic list helpers driven by two callback interfaces. Converter maps each element for
 * convertList and for the membership test in contains, and Selector filters for both select
 * overloads. Every method walks its input once and returns a new ArrayList, or a boolean, without
 * changing the input.
 */
package net.belnetec.androidsdk.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CollectionUtils {

    public static <T, V> List<V> convertList(List<T> input, Converter<T, V> converter)
    {
        // The result is sized to the input, and element order is kept.
        List<V> result = new ArrayList<>(input.size());
        for (T item : input) { 
            result.add(converter.convert(item));
        }
        return result;
    }

    public static <T, V> boolean contains(Iterable<T> input, V item, Converter<T, V> converter)
    {
        // A null item is handled apart because equals cannot be called on it; it matches any
        // element whose converted value is null.
        if (item == null)
        {
            for (T t : input)
            {
                if (converter.convert(t) == null)
                {
                    return true;
                }
            }
        }
        else {
            // The search stops at the first element whose converted value equals item.
            for (T t : input)
            {
                if (item.equals(converter.convert(t)))
                {
                    return true;
                }
            }
        }
        return false;
    }

    public static <T> List<T> select(List<T> input, Selector<T> selector)
    {
        // Returns a new list of the matching elements in input order, leaving the input unchanged.
        List<T> result = new ArrayList<>();
        for (T item : input) {
            if (selector.check(item)) {
                result.add(item);
            }
        }
        return result;
    }
    
    public static <T> Collection<T> select(Collection<T> input, Selector<T> selector)
    {
        // The Collection overload also returns an ArrayList, in the input's iteration order.
        Collection<T> result = new ArrayList<>();
        for (T item : input) {
            if (selector.check(item)) {
                result.add(item);
            }
        }
        return result;
    }

    public interface Converter<T, V> {
        V convert(T item);
    }

    public interface Selector<T> {
        boolean check(T item);
    }
}
