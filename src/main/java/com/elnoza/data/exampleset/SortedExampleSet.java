/*
 * Presents a view of an example set in a different order without reordering the underlying example
 * table. The constructor clones the parent and sorts an array of row indices with
 * ExampleComparator, using the same attributes on both sides. Every later access, including
 * getExample, the iterator and size, goes through that index array. Attributes, annotations, the
 * table and cleanup are all delegated to the cloned parent.
 */
package com.elnoza.data.exampleset;

import com.rapidminer.example.Attribute;
import com.rapidminer.example.Attributes;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.example.set.AbstractExampleSet;
import com.rapidminer.example.table.ExampleTable;
import com.rapidminer.operator.Annotations;
import com.rapidminer.operator.UserError;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

import org.apache.commons.lang.ArrayUtils;

/**
 * This class can be used for accessing {@link ExampleSet}s sorted instead of changing the order of
 * an {@link ExampleTable}
 * 
 */
public class SortedExampleSet extends AbstractExampleSet {

    private static final long serialVersionUID = 1482422148934385825L;
    /**
     * Display names for the two directions; the int constants below are the factors that
     * ExampleComparator multiplies its results by.
     */
    public static final String[] SORTING_DIRECTIONS = new String[] { "increasing", "decreasing" };

    public static final int INCREASING = 1;
    public static final int DECREASING = -1;

    private ExampleSet parentSet;
    /**
     * Entry i is the row of the parent that appears at position i of this view.
     */
    private int[] sortedIndices;

    /**
     * Each attribute is given its own sign. Arrays.sort on objects is stable, so rows that tie on
     * every attribute keep their parent order. For example, with values 3, 1 and 2 in rows 0, 1
     * and 2 sorted INCREASING, the result is [1, 2, 0].
     */
    public SortedExampleSet(ExampleSet parent, int[] sortingDirectionOfSpecificAttribute, boolean enableLexicographicSorting, Attribute... sortingAttributes) {
        this.parentSet = (ExampleSet) parent.clone();
        // The indices are boxed because Arrays.sort accepts a Comparator only for object arrays.
        Integer[] sortedIndices = new Integer[parentSet.size()];
        for (int i = 0; i < parentSet.size(); i++) {
            sortedIndices[i] = i;
        }

        Arrays.sort(sortedIndices, new Comparator<Integer>() {
            private final com.elnoza.data.exampleset.ExampleComparator exampleComparator = new com.elnoza.data.exampleset.ExampleComparator(
                    sortingDirectionOfSpecificAttribute, enableLexicographicSorting, sortingAttributes, sortingAttributes);

            @Override
            public int compare(Integer index1, Integer index2) {
                Example o1 = parentSet.getExample(index1);
                Example o2 = parentSet.getExample(index2);
                return exampleComparator.compare(o1, o2);
            }
        });
        // Unboxed once so that later lookups work on plain ints.
        this.sortedIndices = ArrayUtils.toPrimitive(sortedIndices);
    }

    /**
     * Applies a single direction to every sorting attribute by expanding it into a per-attribute
     * array.
     */
    public SortedExampleSet(ExampleSet parent, int sortingDirection, boolean enableLexicographicSorting, Attribute... sortingAttributes) {
        this(parent, createArray(sortingDirection, sortingAttributes.length), enableLexicographicSorting, sortingAttributes);
    }

    private static int[] createArray(int sortingDirection, int length) {
        int[] sortingDirections = new int[length];
        Arrays.fill(sortingDirections, sortingDirection);
        return sortingDirections;
    }

    public SortedExampleSet(ExampleSet parent, int sortingDirection, boolean enableLexicographicSorting, String... sortingAttributeNames) throws UserError {
        this(parent, sortingDirection, enableLexicographicSorting, getSelectedAttributes(parent, sortingAttributeNames));
    }

    /**
     * Resolves names against the parent's attributes in the given order; the first unknown name
     * aborts the search with UserError 160 carrying that name.
     */
    private static Attribute[] getSelectedAttributes(ExampleSet parent, String... sortingAttributeNames) throws UserError {
        Attribute[] selectedAttributes = new Attribute[sortingAttributeNames.length];
        Attributes parentAttributes = parent.getAttributes();
        int i = 0;
        for (String attributeName : sortingAttributeNames) {
            // Always true, because the array has exactly one slot per name.
            if (i < selectedAttributes.length) {
                Attribute selectedAttribute = parentAttributes.get(attributeName);
                if (selectedAttribute == null) {
                    throw new UserError(null, 160, new Object[] { attributeName });
                }
                selectedAttributes[i] = selectedAttribute;
            }

            i++;
        }
        return selectedAttributes;
    }

    /**
     * The copy constructor gets its own parent clone and its own index array, so the copy and the
     * original do not share sort state.
     */
    public SortedExampleSet(SortedExampleSet exampleSet) {
        this.parentSet = (ExampleSet) exampleSet.parentSet.clone();
        if (exampleSet.sortedIndices != null) {
            this.sortedIndices = new int[exampleSet.sortedIndices.length];
            System.arraycopy(exampleSet.sortedIndices, 0, this.sortedIndices, 0, exampleSet.sortedIndices.length);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o))
            return false;
        if (!(o instanceof SortedExampleSet))
            return false;
        SortedExampleSet other = (SortedExampleSet) o;
        // After super.equals, two views are equal when they have the same length and position by
        // position return examples that are equal, even if their parents store those rows at
        // different indices.
        if (this.sortedIndices.length != other.sortedIndices.length)
            return false;
        for (int i = 0; i < this.sortedIndices.length; i++) {
            if (!parentSet.getExample(this.sortedIndices[i]).equals(other.parentSet.getExample(other.sortedIndices[i])))
                return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int sortHash = Arrays.hashCode(sortedIndices);
        // Mixes the index order into the parent hash, so the same rows in another order usually
        // hash differently.
        return super.hashCode() ^ sortHash;
    }

    @Override
    public Iterator<Example> iterator() {
        // Walks the view in sorted order; calling next after the last position throws an array
        // index exception instead of NoSuchElementException.
        return new Iterator<Example>() {
            private int counter = 0;

            @Override
            public boolean hasNext() {
                return counter < sortedIndices.length;
            }

            @Override
            public Example next() {
                Example currentExample = parentSet.getExample(sortedIndices[counter]);
                counter++;
                return currentExample;
            }
        };
    }

    @Override
    public Example getExample(int index) {
        // Translates a sorted position into a parent row, so an index outside 0..size()-1 throws.
        return parentSet.getExample(sortedIndices[index]);
    }

    @Override
    public int size() {
        return sortedIndices.length;
    }

    @Override
    public Attributes getAttributes() {
        return parentSet.getAttributes();
    }

    @Override
    public Annotations getAnnotations() {
        return parentSet.getAnnotations();
    }

    @Override
    public ExampleTable getExampleTable() {
        return parentSet.getExampleTable();
    }

    @Override
    public void cleanup() {
        parentSet.cleanup();
    }

}
