/*
 * Declares an IOObject container that maps a composite key to one element each. The key holds
 * parallel nominal and numeric arrays. Keys compare and hash by array content, so two keys built
 * from equal values reach the same entry in hash-based maps. getIndexColumnNames and
 * getIndexColumnTypes describe the columns the key arrays stand for.
 */
package com.elnoza.objects.indexed;

import com.rapidminer.operator.IOObject;
import com.rapidminer.tools.container.Pair;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public interface IndexedIOObject<T extends IOObject> extends IOObject {

    /**
     * Stores value under key. What happens to an existing element under an equal key depends on
     * the implementation.
     */
    public void put(IndexedIOObjectKey key, T value);

    public T get(IndexedIOObjectKey key);

    /**
     * Gets all elements in this container as a list of tuples with the index as first and the
     * element as second value.
     * 
     * @return list of all index-element pairs
     */
    public List<Pair<IndexedIOObjectKey, T>> getAll();

    public String[] getIndexColumnNames();

    public int[] getIndexColumnTypes();

    /**
     * This is a value-style key. Its fields are public and mutable, so changing a key after using
     * it in a hash map leaves it under its old hash.
     */
    public class IndexedIOObjectKey implements Serializable {

        private static final long serialVersionUID = 217118053315506253L;

        public String[] nominalValues;
        public double[] numericalValues;

        public IndexedIOObjectKey(String[] nominalValues, double[] numericalValues) {
            this.nominalValues = nominalValues;
            this.numericalValues = numericalValues;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Arrays.hashCode uses element contents, and a null array hashes to 0.
            result = prime * result + Arrays.hashCode(nominalValues);
            result = prime * result + Arrays.hashCode(numericalValues);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Comparing exact classes means an instance of a subclass is never equal to a plain
            // key.
            if (getClass() != obj.getClass())
                return false;
            IndexedIOObjectKey other = (IndexedIOObjectKey) obj;
            // Arrays.equals treats two null arrays as equal, and a null array as unequal to a
            // non-null one.
            if (!Arrays.equals(nominalValues, other.nominalValues))
                return false;
            if (!Arrays.equals(numericalValues, other.numericalValues))
                return false;
            return true;
        }
    }
}
