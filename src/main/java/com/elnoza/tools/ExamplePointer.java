/*
 * Lets a Pointer walk the examples of an ExampleSet by index, returning null once the index passes
 * the last example.
 */
package com.elnoza.tools;

import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;

public class ExamplePointer extends Pointer<Example> {

    private ExampleSet exampleSet;

    public ExamplePointer(ExampleSet exampleSet) {
        this.exampleSet = exampleSet;
    }

    @Override
    protected Example get(long absoluteIndex) {
        if (absoluteIndex >= exampleSet.size()) {
            return null;
        }
        return exampleSet.getExample((int) absoluteIndex);
    }
}
