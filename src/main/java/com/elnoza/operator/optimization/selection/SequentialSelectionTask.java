/*
 * Evaluates one feature subset, encoded as a bit genotype, by reshaping a shared example set and
 * running the parent operator's first subprocess on it. Bit i selects selectionAttributes[i]. The
 * resulting performance vector, or the OperatorException raised, is wrapped in a SelectionResult.
 */
package com.elnoza.operator.optimization.selection;

import com.rapidminer.example.Attribute;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.performance.PerformanceVector;

import io.jenetics.BitGene;
import io.jenetics.Genotype;

import java.util.Arrays;
import java.util.stream.IntStream;

public class SequentialSelectionTask {
    private OptimizeFeatureSetOperatorChain operator;
    private ExampleSet exampleSet;
    private Attribute[] selectionAttributes;

    public SequentialSelectionTask(OptimizeFeatureSetOperatorChain parentOperator, ExampleSet exampleSet, Attribute[] selectionAttributes) {
        this.operator = parentOperator;
        this.exampleSet = exampleSet;
        this.selectionAttributes = selectionAttributes;
    }

    /**
     * Synchronized because every call rewrites the same example set's attributes and runs the same
     * subprocess. Removing all selection attributes first makes the subset depend only on this
     * genotype, not on the previous call.
     */
    synchronized SelectionResult eval(Genotype<BitGene> gt) {
        // Remove all selection attributes, then add back the ones selected by the genotype
        Arrays.stream(selectionAttributes).sequential().forEach(exampleSet.getAttributes()::remove);
        IntStream.range(0, selectionAttributes.length)
                .sequential()
                .filter(i -> gt.chromosome().get(i).booleanValue())
                .forEach(i -> exampleSet.getAttributes().addRegular(selectionAttributes[i]));

        // now start subprocess
        operator.innerExampleSource.deliver(exampleSet);
        try {
            operator.getSubprocess(0).execute();
            return new SelectionResult(operator.innerPerformanceSink.getData(PerformanceVector.class));
        } catch (OperatorException e) {
            return new SelectionResult(e);
        }
    }
}
