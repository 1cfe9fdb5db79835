package com.galvozo.macros;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

/**
 * Utils to generate or shuffle random numbers or values
 */
public class Random {

    /**
     * Lists shorter than this are shuffled in place even without RandomAccess. Copying to an array
     * pays off only for longer sequential lists.
     */
    private final static int SHUFFLE_THRESHOLD = 5;

    /**
     * Digits sit at 0-9, 'a'-'z' at 10-35 and 'A'-'Z' at 36-61, filled by the static block below.
     */
    private final static char[] FILENAME_CHARS = new char[62];
    /**
     * One shared unseeded generator. The ranged float, long and double methods use Math.random
     * instead.
     */
    private final static java.util.Random RANDOM = new java.util.Random();

    static {
        for (int i = 0; i < 10; i++) {
            FILENAME_CHARS[i] = (char) ('0' + i);
        }
        for (int i = 10; i < 36; i++) {
            FILENAME_CHARS[i] = (char) ('a' + i - 10);
        }
        for (int i = 36; i < 62; i++) {
            FILENAME_CHARS[i] = (char) ('A' + i - 36);
        }
    }

    // Selection

    /**
     * Choose a random element from a var-arg list of elements.
     *
     * @param values the values to choose from
     * @return a random element from the var-arg list
     */
    public static <T> T next(T... values) {
        // Empty input throws IllegalArgumentException, since nextInt(0) rejects a zero bound.
        return values[nextInt(values.length)];
    }

    /**
     * Choose a random element from a list of elements passed as a collection.
     *
     * @param values the values to choose from
     * @return a random element from the collection
     */
    public static <T> T next(Collection<T> values) {
        // Walks the iterator i steps, so the cost grows with the position. An empty collection
        // throws as above.
        int         i   = nextInt(values.size());
        Iterator<T> itr = values.iterator();
        for (int n = 0; n < i; n++) {
            itr.next();
        }
        return itr.next();
    }


    // Swapping

    /**
     * Swaps two elements in a list given the indices
     *
     * @param list a non-null list of elements
     * @param i    the index of the first element
     * @param j    the index of the second element
     * @return the list
     */
    public static <T> List<T> swap(List<T> list, int i, int j) {
        // set(j, ...) returns the old element at j, which then goes to i.
        list.set(i, list.set(j, list.get(i)));
        return list;
    }

    /**
     * Swaps two elements in an array given the indices
     *
     * @param array a non-null array of elements
     * @param i     the index of the first element
     * @param j     the index of the second element
     * @return the array
     */
    public static <T> T[] swap(T[] array, int i, int j) {
        T t = array[i];
        array[i] = array[j];
        array[j] = t;
        return array;
    }

    // Shuffling

    /**
     * Shuffles the given list
     * <p/>
     *
     * @param list a list of elements
     */
    public static <T> void shuffle(List<T> list) {
        int size = list.size();
        // Fisher-Yates: each position from the end swaps with a random index at or below it. Long
        // sequential lists go through an array to avoid slow positional access.
        if (size < SHUFFLE_THRESHOLD || list instanceof RandomAccess) {
            for (int i = size; i > 1; i--)
                swap(list, i - 1, RANDOM.nextInt(i));
        } else {
            Object[] array = list.toArray();

            for (int i = size; i > 1; i--)
                swap(array, i - 1, RANDOM.nextInt(i));
            
            // The list must support ListIterator.set. Shuffled elements are written back in array
            // order.
            ListIterator<T> it = list.listIterator();
            for (Object e : array) {
                //noinspection unchecked
                it.next();
                it.set((T) e);
            }
        }
    }

    /**
     * Shuffles the given array
     * <p/>
     *
     * @param array an array of elements
     * @return the array
     */
    public static <T> T[] shuffle(T... array) {
        int size = array.length;
        for (int i = size; i > 1; i--)
            swap(array, i - 1, RANDOM.nextInt(i));

        return array;
    }


    // Generators

    /**
     * Generates a new random string of length lenght, using only characters
     * within a-z, A-Z and 0-9 in order to be a filename.
     *
     * @param length the length of the String
     * @return a new String with random characters
     */
    public static String nextString(int length) {
        // Length 0 gives "", and a negative length throws NegativeArraySizeException.
        char[] buf = new char[length];
        for (int i = 0; i < length; i++) {
            buf[i] = FILENAME_CHARS[RANDOM.nextInt(FILENAME_CHARS.length)];
        }
        return new String(buf);
    }

    /**
     * Fills the given array with random bytes
     *
     * @param bytes the array that will be used to store the bytes
     * @see java.util.Random#nextBytes(byte[]) for more information
     */
    public static void nextBytes(byte[] bytes) {
        RANDOM.nextBytes(bytes);
    }

    /**
     * Generate a random boolean
     *
     * @return either a true or false value
     * @see java.util.Random#nextBoolean() for more information
     */
    public static boolean nextBoolean() {
        return RANDOM.nextBoolean();
    }

    /**
     * Generate a random int
     *
     * @return a random int value
     * @see java.util.Random#nextInt() for more information
     */
    public static int nextInt() {
        return RANDOM.nextInt();
    }

    /**
     * Generate a random int  inside the range 0 to {@code i}
     *
     * @param i the range of values to be randomly generated
     * @return a random int value
     * @see java.util.Random#nextInt(int) for more information
     */
    public static int nextInt(int i) {
        return RANDOM.nextInt(i);
    }

    /**
     * Generate a random int value inside a bounded range
     *
     * @param from the smallest value
     * @param to   the largest value
     * @return a random int value
     * @see java.util.Random#nextInt() for more information
     */
    public static int nextInt(int from, int to) {
        // The result lies in [from, to), so from=5, to=8 yields 5, 6 or 7. Requires to > from,
        // with to - from within int range.
        return nextInt(to - from) + from;
    }

    /**
     * Generate a random float value
     *
     * @return a float value
     */
    public static float nextFloat() {
        return RANDOM.nextFloat();
    }

    /**
     * Generates a random float based on the max value
     *
     * @param max the max value of the float to be randomized
     * @return a random float value
     * @see java.util.Random#nextFloat() for more information
     */
    public static float nextFloat(float max) {
        return (float) (Math.random() * max);
    }

    /**
     * Generates a random float with values bounded by a range.
     *
     * @param from the smallest float value
     * @param to   the largest float value
     * @return a random float value
     */
    public static float nextFloat(float from, float to) {
        return nextFloat(to - from) + from;
    }

    /**
     * Generates a random long value
     *
     * @return a random long value
     */
    public static long nextLong() {
        return RANDOM.nextLong();
    }

    /**
     * Generate a random long regarding the range
     *
     * @param range the maximum value of the range
     * @return the value itself
     * @see java.util.Random#nextLong() for more information
     */
    public static long nextLong(long range) {
        // The cast truncates toward zero, so a positive range gives values in [0, range).
        return (long) (Math.random() * range);
    }

    /**
     * Generates a random long value bounded by 2 values
     *
     * @param from the initial value
     * @param to   the value of the end value
     * @return a randomized long value bounded
     * @see java.util.Random#nextLong() for more information
     */
    public static long nextLong(long from, long to) {
        // from is inclusive and to is exclusive.
        return nextLong(to - from) + from;
    }

    /**
     * Generate a random Double between 0 and 1
     *
     * @return a double between 0 and 1
     * @see java.util.Random#nextDouble() for more information
     */
    public static double nextDouble() {
        return RANDOM.nextDouble();
    }

    /**
     * Generate a random Double based on the value end
     *
     * @param end the maximum value of the random Double
     * @return always a positive double between 0 and the specified value
     * @see java.util.Random#nextDouble() for more information
     */
    public static double nextDouble(double end) {
        // A negative end gives values in (end, 0].
        return Math.random() * end;
    }

    /**
     * Generates a random Double in the specified range
     *
     * @param from end initial value
     * @param end  end value
     * @return a double between from and end
     * @see java.util.Random#nextDouble() for more information
     */
    public static double nextDouble(double from, double end) {
        return nextDouble(end - from) + from;
    }

    /**
     * Generates a random Gaussian (normally distribute) Double.
     *
     * @return a random gaussian number
     * @see java.util.Random#nextGaussian() for more information
     */
    public static double nextGaussian() {
        return RANDOM.nextGaussian();
    }

    /**
     * Form just is a neat way of mapping vars to arrays, or
     * collections, that way java wont have problems parsing
     * arrays that have a common type
     *
     * @param elements the elements of the collection
     * @return {@param elements} as it is
     */
    public static <T> T[] form(T... elements) {
        // Returns the varargs array itself, so passing an existing array returns that same array.
        return elements;
    }
}
