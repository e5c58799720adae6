package com.elnoza.operator.optimization.selection;

import com.elnoza.tools.ExampleSetMaterializer;
import com.rapidminer.example.Attribute;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.performance.PerformanceVector;
import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.studio.concurrency.internal.ConcurrencyExecutionServiceProvider;

import io.jenetics.BitGene;
import io.jenetics.Genotype;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

/**
 * This class implements the evaluation for the feature set optimization. This implementation assumes
 * that multiple threads assess individuals at the same time.
 */
public class ParallelSelectionTask {

	private OptimizeFeatureSetOperatorChain parentOperator;
	private ExampleSet parentSet;
	private Attribute[] parentSelectionAttributes;
	/**
	 * The counter starts at 1, and each evaluation takes the next number for its operator task.
	 */
	private AtomicInteger applyCount = new AtomicInteger(1);

	/**
	 * Keeps one example set for each thread.
	 */
	private ThreadLocal<ExampleSet> threadExampleSet = new ThreadLocal<ExampleSet>() {

		@Override
		protected ExampleSet initialValue() {
			System.out.println("copying data set...");
			try {
				return (ExampleSet) parentOperator.getDataCopy(parentSet);
			} catch (UndefinedParameterError e) {
				return ExampleSetMaterializer.materializeExampleSet(parentSet);
			} finally {
				System.out.println("...done");
			}
		}

	};

	/**
	 * Keeps one array of attributes for each thread. The array stores the selection
	 * attributes of the corresponding example set in {@link #threadExampleSet}.
	 */
	private ThreadLocal<Attribute[]> threadSelectionAttribute = new ThreadLocal<Attribute[]>() {

		// Attributes are looked up by name in this thread's copy. Removing and adding then act on
		// that copy's own attribute objects, not on the parent set's.
		@Override
		protected Attribute[] initialValue() {
			ExampleSet set = threadExampleSet.get();
			Attribute[] attributes = new Attribute[parentSelectionAttributes.length];
			IntStream.range(0, parentSelectionAttributes.length).forEach(i -> attributes[i] = set.getAttributes().get(parentSelectionAttributes[i].getName()));
			return attributes;
		}

	};

	/**
	 * Keeps one thread local clone of the operator for each thread
	 */
	private ThreadLocal<OptimizeFeatureSetOperatorChain> threadOperator = new ThreadLocal<OptimizeFeatureSetOperatorChain>() {

		@Override
		protected OptimizeFeatureSetOperatorChain initialValue() {
			synchronized (parentOperator) {
				return (OptimizeFeatureSetOperatorChain) parentOperator.cloneOperator(parentOperator.getName(), true);
			}
		}

	};

	/**
	 * Constructor of this class.
	 * 
	 * @param parentOperator
	 *            the operator this class is executed within
	 * @param exampleSet
	 *            the example set which is used as selection basis
	 * @param selectionAttributes
	 *            the attributes in the example set which should be used for feature selection
	 */
	public ParallelSelectionTask(OptimizeFeatureSetOperatorChain parentOperator, ExampleSet exampleSet, Attribute[] selectionAttributes) {
		this.parentOperator = parentOperator;
		this.parentSet = exampleSet;
		this.parentSelectionAttributes = selectionAttributes;
	}

	/**
	 * This method evaluates the genotypes. It is called per individual.
	 * 
	 * @param gt
	 *            the genotype to evaluate
	 * @return the selection result
	 */
	SelectionResult eval(Genotype<BitGene> gt) {
		// All candidates are removed before the selected ones are re-added. This way the copy
		// reflects only this genotype, whatever this thread evaluated before.
		ExampleSet exampleSet = threadExampleSet.get();
		Attribute[] selectionAttributes = threadSelectionAttribute.get();
		Arrays.stream(selectionAttributes).sequential().forEach(exampleSet.getAttributes()::remove);
		IntStream.range(0, selectionAttributes.length).sequential().filter(i -> gt.chromosome().get(i).booleanValue()).forEach(i -> exampleSet.getAttributes().addRegular(selectionAttributes[i]));

		// sync needed to ensure that operators are cloned correctly
		OptimizeFeatureSetOperatorChain operator;
		// Cloning is serialized on the parent operator, the same monitor used in threadOperator. A
		// fresh clone per evaluation keeps inner ports from being shared between concurrent
		// evaluations.
		synchronized (parentOperator) {
			operator = (OptimizeFeatureSetOperatorChain) parentOperator.cloneOperator(parentOperator.getName(), true);
		}
		Callable<SelectionResult> task = ConcurrencyExecutionServiceProvider.INSTANCE.getService()
				.prepareOperatorTask(parentOperator.getProcess(), operator, applyCount.getAndIncrement(), false, new Callable<SelectionResult>() {

					@Override
					public SelectionResult call() throws Exception {
						operator.innerExampleSource.deliver(exampleSet);
						operator.getSubprocess(0).execute();
						return new SelectionResult(operator.innerPerformanceSink.getData(PerformanceVector.class));
					}
				});

		// Any failure is turned into an error result instead of an exception, so the evolution
		// stream keeps running. The operator chain rethrows it only if it ends up best.
		try {
			return ConcurrencyExecutionServiceProvider.INSTANCE.getService().executeBlockingTask(task);
		} catch (Exception e) {
			return new SelectionResult(new OperatorException("Optimization failed due to error.", e));
		}
	}
}
