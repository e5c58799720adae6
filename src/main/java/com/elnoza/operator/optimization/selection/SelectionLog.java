/*
 * Records individuals of a bit-chromosome feature-selection run as rows in a process data table.
 * The two log methods take an evolution result and write rows either for its best phenotype or for
 * its whole population. Each then returns the result unchanged, so the call can be chained. The
 * table is built lazily from the first successful individual's performance criteria, so its
 * columns follow that vector, and getDataTable yields null until then. A shared counter numbers
 * the logged rows across generations.
 */
package com.elnoza.operator.optimization.selection;

import com.rapidminer.Process;
import com.rapidminer.datatable.SimpleDataTable;
import com.rapidminer.datatable.SimpleDataTableRow;
import com.rapidminer.example.Attribute;
import com.rapidminer.operator.performance.PerformanceVector;

import io.jenetics.BitChromosome;
import io.jenetics.BitGene;
import io.jenetics.Phenotype;
import io.jenetics.engine.EvolutionResult;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public class SelectionLog {
    private SimpleDataTable dataTable;
    private Process process;
    private Attribute[] selectionAttributes;
    /**
     * Starts at 1 and is read with getAndIncrement, so the first logged row gets Individual 1;
     * failed individuals take no number.
     */
    private AtomicInteger counter = new AtomicInteger(1);
    private boolean includeAttributeNames;

    public SelectionLog(Process process, Attribute[] selectionAttributes, boolean includeAttributeNames) {
        this.process = process;
        this.selectionAttributes = selectionAttributes;
        this.includeAttributeNames = includeAttributeNames;
    }

    EvolutionResult<BitGene, SelectionResult> logBestIndividualOfGeneration(EvolutionResult<BitGene, SelectionResult> result) {
        logIndividual(result.bestPhenotype(), result.generation());

        return result;
    }

    private void logIndividual(Phenotype<BitGene, SelectionResult> individual, long generation) {
        // Individuals whose evaluation failed carry no performance vector and are skipped without
        // writing a row.
        if (!individual.fitness().isError()) {
            PerformanceVector performance = individual.fitness().performanceVector;

            if (dataTable == null) {
                initializeDataTable(performance);
            }

            double[] rowValues = new double[dataTable.getNumberOfColumns()];
            SimpleDataTableRow row = new SimpleDataTableRow(rowValues);

            rowValues[0] = counter.getAndIncrement();
            rowValues[1] = generation;
            rowValues[2] = individual.genotype().chromosome().as(BitChromosome.class).bitCount();
            // The data table keeps strings as mapped indices, so the gene string is stored as the
            // number mapString returns for column 3.
            rowValues[3] = dataTable.mapString(3, individual.genotype().chromosome().toString());

            if (includeAttributeNames) {
                // The positions of one-bits index selectionAttributes, so the chromosome must not
                // be longer than that array.
                String attributeNames = individual.genotype()
                        .chromosome()
                        .as(BitChromosome.class)
                        .ones()
                        .mapToObj(i -> selectionAttributes[i].getName())
                        .collect(Collectors.joining(", "));
                rowValues[4] = dataTable.mapString(4, attributeNames);
            }

            // Criterion i fills startOffset+2i with its average and startOffset+2i+1 with its
            // standard deviation; with names included the offset is 5, so criterion 1 lands in
            // columns 7 and 8.
            int startOffset = 4 + (includeAttributeNames ? 1 : 0);

            for (int i = 0; i < performance.getSize(); i++) {
                rowValues[startOffset + i * 2] = performance.getAveragable(i).getAverage();
                rowValues[startOffset + i * 2 + 1] = performance.getAveragable(i).getStandardDeviation();
            }
            dataTable.add(row);
        }
    }

    EvolutionResult<BitGene, SelectionResult> logAllIndividualsOfGeneration(EvolutionResult<BitGene, SelectionResult> result) {
        for (Phenotype<BitGene, SelectionResult> individual : result.population()) {
            logIndividual(individual, result.generation());
        }

        return result;
    }

    /**
     * Each criterion yields a _Value and a _StandardDeviation column in criterion order, matching
     * the pairs written in logIndividual. For example, two criteria with attribute names give
     * 4+1+4 = 9 columns. Each call builds a new table and adds it to the process.
     */
    public void initializeDataTable(PerformanceVector performance) {
        String[] performanceMeasureNames = Arrays.stream(performance.getCriteriaNames()) // stream of performance measure names
                .flatMap(n -> Arrays.stream(new String[] { n + "_Value", n + "_StandardDeviation" }))
                .toArray(String[]::new);
        String[] columnNames = new String[performanceMeasureNames.length + 4 + (includeAttributeNames ? 1 : 0)];
        columnNames[0] = "Individual";
        columnNames[1] = "Generation";
        columnNames[2] = "NumberOfSelected";
        columnNames[3] = "Genes";
        if (includeAttributeNames) {
            columnNames[4] = "SelectedAttributeNames";
        }
        System.arraycopy(performanceMeasureNames, 0, columnNames, 4 + (includeAttributeNames ? 1 : 0), performanceMeasureNames.length);
        dataTable = new SimpleDataTable("Optimization Log", columnNames);
        process.addDataTable(dataTable);
    }

    public SimpleDataTable getDataTable() {
        return dataTable;
    }
}
