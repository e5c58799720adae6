/*
 * Holds IOObjects under composite keys in an insertion-ordered LinkedHashMap, alongside the names
 * and value types of the key columns. Elements enter only through put or the constructor map,
 * because add always throws. Example sets passed to put are materialized in memory first.
 * getObjects, getAll and getElement expose the elements in insertion order. getGroupInformation
 * turns the keys into an ExampleSet table. clone and copy duplicate every element. The static
 * unfold and isCompatible helpers flatten collections and compare key layouts.
 */
package com.elnoza.objects.indexed;

import com.elnoza.tools.ExampleSetCreator;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.gui.renderer.RendererService;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.IOObjectCollection;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.preprocessing.MaterializeDataInMemory;
import com.rapidminer.tools.Ontology;
import com.rapidminer.tools.container.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class IndexedIOObjectsCollection extends IOObjectCollection<IOObject> implements IndexedIOObject<IOObject> {

    private static final long serialVersionUID = -4442792232101591518L;

    /**
     * This maps a vector of the index attributes to a specific IOObject.
     */
    public LinkedHashMap<IndexedIOObjectKey, IOObject> indexedContainer = new LinkedHashMap<IndexedIOObjectKey, IOObject>();
    /**
     * The names and types are parallel arrays. Position i describes position i of every key's
     * nominal and numeric arrays.
     */
    private String[] groupAttributeNames;
    private int[] groupAttributeTypes;

    public IndexedIOObjectsCollection(String[] groupAttributeNames, int[] groupAttributeTypes) {
        super();
        this.groupAttributeNames = groupAttributeNames;
        this.groupAttributeTypes = groupAttributeTypes;
    }

    public IndexedIOObjectsCollection(LinkedHashMap<IndexedIOObjectKey, IOObject> indexedObjects, String[] groupAttributeNames,
            int[] groupAttributeTypes) {
        super();
        // The given map becomes the backing map as it is, so later changes the caller makes to
        // that map show up in this collection.
        this.indexedContainer = indexedObjects;
        this.groupAttributeNames = groupAttributeNames;
        this.groupAttributeTypes = groupAttributeTypes;
    }

    public ExampleSet getGroupInformation() {
        // One row is built per key, in insertion order, with one column per group attribute.
        ExampleSetCreator creator = new ExampleSetCreator(groupAttributeNames, groupAttributeTypes);

        for (IndexedIOObjectKey currentGroupKey : indexedContainer.keySet()) {
            String[] currentGroupNominalValues = currentGroupKey.nominalValues;
            double[] currentGroupNumericalValues = currentGroupKey.numericalValues;
            // Each key's arrays must be at least as long as groupAttributeNames. A null nominal
            // value marks a numeric column. For example, nominal {"a", null} and numeric {0, 3.5}
            // give the row (a, 3.5).
            for (int i = 0; i < currentGroupNominalValues.length; i++) {
                if (currentGroupNominalValues[i] == null) {
                    creator.setValue(groupAttributeNames[i], currentGroupNumericalValues[i]);
                } else {
                    creator.setValue(groupAttributeNames[i], currentGroupNominalValues[i]);
                }

            }
            creator.commit();
        }
        return creator.finish();
    }

    @Override
    public IndexedIOObjectsCollection clone() {
        // The map is copied first, and then each value is replaced by its own copy. Putting to
        // existing keys does not change the map's structure, so the iteration continues safely.
        // The keys and the name and type arrays stay shared with the original.
        LinkedHashMap<IndexedIOObjectKey, IOObject> newIndex = new LinkedHashMap<IndexedIOObjectKey, IOObject>(indexedContainer);
        for (Map.Entry<IndexedIOObjectKey, IOObject> entry : newIndex.entrySet()) {
            newIndex.put(entry.getKey(), entry.getValue().copy());
        }

        return new IndexedIOObjectsCollection(newIndex, groupAttributeNames, groupAttributeTypes);
    }

    @Override
    public String[] getIndexColumnNames() {
        return groupAttributeNames;
    }

    @Override
    public int[] getIndexColumnTypes() {
        return groupAttributeTypes;
    }

    /**
     * Returns normally when both layouts have the same names and types in the same order, and
     * otherwise throws on the first mismatch. For example, names {"a","b"} against {"a","c"}
     * report "b(...)" against "c(...)". The types are used as indexes into
     * Ontology.VALUE_TYPE_NAMES.
     */
    public static void isCompatible(String[] attributeNamesFirst, int[] attributeTypesFirst, String[] attributeNamesSecond,
            int[] attributeTypesSecond) throws UserError {
        if (attributeNamesFirst.length != attributeNamesSecond.length) {
            throw new UserError(null, "toolkit.attributes_miss_match", "attributessize= " + attributeNamesFirst.length, "attributessize= "
                    + attributeNamesSecond.length);
        }
        int i = 0;
        for (String currentAttributeName : attributeNamesFirst) {
            if (!currentAttributeName.equals(attributeNamesSecond[i]) || attributeTypesFirst[i] != attributeTypesSecond[i]) {
                throw new UserError(null, "toolkit.attributes_miss_match", currentAttributeName + "("
                        + Ontology.VALUE_TYPE_NAMES[attributeTypesFirst[i]] + ")", attributeNamesSecond[i] + "("
                        + Ontology.VALUE_TYPE_NAMES[attributeTypesSecond[i]] + ")");
            }
            i++;
        }
    }

    @Override
    public IOObjectCollection<IOObject> copy() {
        // Delegates to clone, so a copy duplicates each element rather than sharing it.
        return clone();
    }

    @Override
    public synchronized void put(IndexedIOObjectKey key, IOObject value) {
        // An example set is stored as the result of materializeExampleSet, not as the object
        // passed in. Writing under an equal key replaces the earlier element.
        if (value instanceof ExampleSet) {
            ExampleSet materializeExampleSet = MaterializeDataInMemory.materializeExampleSet((ExampleSet) value);
            indexedContainer.put(key, materializeExampleSet);
        } else {
            indexedContainer.put(key, value);
        }
    }

    @Override
    public int size() {
        // The size counts map entries, which is where every element of this collection lives.
        return indexedContainer.size();
    }

    @Override
    public IOObject get(IndexedIOObjectKey key) {
        return indexedContainer.get(key);
    }

    @Override
    public List<Pair<IndexedIOObjectKey, IOObject>> getAll() {
        // The list is a new snapshot of pairs in insertion order. Changing the list does not
        // change the map.
        List<Pair<IndexedIOObjectKey, IOObject>> all = new LinkedList<Pair<IndexedIOObjectKey, IOObject>>();
        for (Map.Entry<IndexedIOObjectKey, IOObject> entry : indexedContainer.entrySet()) {
            all.add(new Pair<IndexedIOObjectKey, IOObject>(entry.getKey(), entry.getValue()));
        }
        return all;
    }

    /**
     * Unfolds all io objects contained in the given collections and its subcollections. The
     * specific IOObject classes are saved to the given list. Indexed collections are kept as a
     * whole.
     * 
     * @param collection
     * @param results
     * @param desiredClass
     * @param portName
     *            the port name used in the error message
     * @throws UserError
     */
    public static <T extends IOObject> void unfold(IOObjectCollection collection, List<T> results, Class<T> desiredClass, String portName)
            throws UserError {
        // A desired class that accepts an indexed collection, such as IOObject or
        // IndexedIOObjectsCollection, takes an indexed input whole. Otherwise plain nested
        // collections are flattened recursively, nested indexed collections count as single
        // elements, and the first element that does not match the desired class raises UserError
        // 156. For example, a plain collection holding an indexed collection and an example set,
        // unfolded for ExampleSet, fails on the indexed one.
        if (desiredClass.isAssignableFrom(IndexedIOObjectsCollection.class) && collection instanceof IndexedIOObjectsCollection) {
            results.add((T) collection);
        } else {
            for (Object object : collection.getObjects()) {
                IOObject obj = (IOObject) object;

                if (obj instanceof IOObjectCollection && !(obj instanceof IndexedIOObjectsCollection)) {
                    unfold((IOObjectCollection) obj, results, desiredClass, portName);
                } else {
                    if (desiredClass.isInstance(obj)) {
                        results.add((T) obj);
                    } else {
                        throw new UserError(null, 156, RendererService.getName(obj.getClass()), portName, RendererService.getName(desiredClass));
                    }
                }
            }
        }

    }

    @Override
    public void add(IOObject ioobject) {
        // Elements need a key, so they can only be added through put.
        throw new RuntimeException("Method not supported");
    }

    @Override
    public List<IOObject> getObjects() {
        // The values are returned in insertion order as an unmodifiable list. Later puts do not
        // change a list that was already returned.
        List<IOObject> objects = new ArrayList<IOObject>(indexedContainer.size());
        for (IOObject object : indexedContainer.values()) {
            objects.add(object);
        }
        return Collections.unmodifiableList(objects);
    }

    @Override
    public List<IOObject> getObjectsRecursive() {
        ArrayList<IOObject> allChildren = new ArrayList<>();
        getElementsRecursive(allChildren);
        return allChildren;
    }

    /**
     * Private helper method to recursively add elements of this collection contained in sub
     * collections.
     * 
     * @param result
     *            a list that will contain the result
     */
    private void getElementsRecursive(List<IOObject> result) {
        // Nested indexed collections recurse through this helper, other collections through their
        // own getObjectsRecursive, and leaf objects are added directly.
        for (IOObject object : getObjects()) {
            if (object instanceof IndexedIOObjectsCollection) {
                ((IndexedIOObjectsCollection) object).getElementsRecursive(result);
            } else if (object instanceof IOObjectCollection) {
                result.addAll(((IOObjectCollection<?>) object).getObjectsRecursive());
            } else {
                result.add(object);
            }
        }
    }

    public IOObject getElement(int index, boolean recursive) {
        if (!recursive) {
            // Without recursion, the index counts keys in insertion order, and any index outside 0
            // to size−1 throws NoSuchElementException. With recursion, it counts the flattened
            // list, whose get throws IndexOutOfBoundsException. For elements {A, collection{B,
            // C}}, index 1 gives the collection without recursion and B with it.
            IndexedIOObjectKey[] keys = indexedContainer.keySet().toArray(new IndexedIOObjectKey[] {});
            if (index >= 0 && index < keys.length)
                return get(keys[index]);
            throw new NoSuchElementException();
        } else {
            return getObjectsRecursive().get(index);
        }

    }
}
