/*
 * Selects a subset of the example set's attributes with a genetic algorithm from the Jenetics
 * library. Each individual is a bit chromosome with one bit per candidate attribute, and its
 * fitness comes from running the inner learning process on the example set restricted to the set
 * bits. doWork builds the engine, evolves for up to number_of_generations generations, and
 * delivers the best subset as a reduced example set, 0/1 attribute weights and the best
 * performance vector. Evaluation goes through ParallelSelectionTask or SequentialSelectionTask.
 * NumberOfSelectedConstraint optionally caps how many bits may be set.
 */
package com.elnoza.operator.optimization.selection;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.ParallelOperatorChain;
import com.rapidminer.example.Attribute;
import com.rapidminer.example.AttributeWeights;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.performance.PerformanceVector;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.metadata.ExampleSetPassThroughRule;
import com.rapidminer.operator.ports.metadata.GenerateNewMDRule;
import com.rapidminer.operator.ports.metadata.PassThroughRule;
import com.rapidminer.operator.ports.metadata.SetRelation;
import com.rapidminer.operator.ports.metadata.SubprocessTransformRule;
import com.rapidminer.operator.tools.AttributeSubsetSelector;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.parameter.ParameterTypeDouble;
import com.rapidminer.parameter.ParameterTypeInt;
import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.parameter.conditions.BooleanParameterCondition;

import io.jenetics.BitChromosome;
import io.jenetics.BitGene;
import io.jenetics.Genotype;
import io.jenetics.Phenotype;
import io.jenetics.engine.Constraint;
import io.jenetics.engine.Engine;
import io.jenetics.engine.EvolutionResult;
import io.jenetics.engine.EvolutionStream;
import io.jenetics.util.Factory;

import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Stream;

public class OptimizeFeatureSetOperatorChain extends ParallelOperatorChain {

	/** The parameter name of the maximal number of generations to compute. */
	public static final String PARAMETER_NUMBER_OF_GENERATIONS = "number_of_generations";

	/** The parameter name of the parameter which indicates if logging should be activated */
	public static final String PARAMETER_ENABLE_LOGGING = "enable_logging";

	/** The parameter name of the parameter which indicates if all individuals should be logged */
	public static final String PARAMETER_LOGGING_ALL_INDIVIDUALS = "log_all_individuals";

	/** The parameter name of the population size */
	public static final String PARAMETER_POPULATION_SIZE = "population_size";

	/** The parameter name of the initial probability. */
	public static final String PARAMETER_INITIAL_PROBABILITY = "initial_probability";

	/**
	 * The parameter name of the parameter which indicates if the number of attributes should be
	 * limited.
	 */
	public static final String PARAMETER_LIMIT_MAX_NUMBER_OF_ATTRIBUTES = "limit_number_of_attributes";

	/**
	 * The parameter name of the maximal number of concurrently used attributes.
	 */
	public static final String PARAMETER_MAX_NUMBER_OF_ATTRIBUTES = "max_number_of_attributes";

	/**
	 * The parameter name of the parameter which indicates if the names of all best selected
	 * attributes should be included in the log.
	 */
	public static final String PARAMETER_INCLUDE_ATTRIBUTE_NAMES = "include_attribute_names";

	/**
	 * This class checks for the number of attributes used in individuals. It is used to limit the
	 * number that can be used.
	 */
	public static final class NumberOfSelectedConstraint implements Constraint<BitGene, SelectionResult> {

		/**
		 * Unseeded, so repairs differ from run to run.
		 */
		private Random random = new Random();
		private int maxNumberOfAttributes;

		public NumberOfSelectedConstraint(int maxNumberOfAttributes) {
			this.maxNumberOfAttributes = maxNumberOfAttributes;
		}

		@Override
		public boolean test(Phenotype<BitGene, SelectionResult> individual) {
			// An individual passes when its number of set bits does not exceed the maximum.
			return countAttributes(individual) <= maxNumberOfAttributes;
		}

		@Override
		public Phenotype<BitGene, SelectionResult> repair(Phenotype<BitGene, SelectionResult> individual, long generation) {
			// Number of features to remove
			int removeAttributeCount = countAttributes(individual) - maxNumberOfAttributes;
			// Select random features that can be removed
			BitChromosome bitChromosome = individual.genotype().chromosome().as(BitChromosome.class);
			int chromosomeLength = bitChromosome.length();
			BitSet chromosomeBitSet = bitChromosome.toBitSet();
			int deletionCandidate = 0;
			// Each pass clears one set bit: it starts at a random index, then scans cyclically to
			// the next set bit. With max 2 and bits 1 0 1 1 0, one bit is removed: start 1 is
			// clear, so the scan moves to 2 and clears it, leaving 1 0 0 1 0. The scan always
			// finds a bit, because more bits are set than the maximum allows. A count at or under
			// the maximum skips the loop.
			for (int i = 0; i < removeAttributeCount; i++) {
				deletionCandidate = random.nextInt(chromosomeLength);
				// Find next selected feature
				while (!chromosomeBitSet.get(deletionCandidate)) {
					// increase index (cyclic)
					deletionCandidate = (deletionCandidate + 1) % chromosomeLength;
				}
				// Remove selected feature
				chromosomeBitSet.set(deletionCandidate, false);
			}

			// create repaired genotype
			return Phenotype.of(Genotype.of(BitChromosome.of(chromosomeBitSet, chromosomeLength)), individual.generation());
		}

		/**
		 * The number of set bits is the number of selected attributes.
		 */
		private int countAttributes(Phenotype<BitGene, SelectionResult> individual) {
			return individual.genotype().chromosome().as(BitChromosome.class).bitCount();
		}
	}

	/**
	 * Its example set feeds both the evolution and subsetSelector, which picks the candidate
	 * attributes.
	 */
	private final InputPort exampleSetInput = getInputPorts().createPort("training set", ExampleSet.class);

	/**
	 * Package-visible so that ParallelSelectionTask can deliver each candidate example set to a
	 * clone's inner source and read the clone's performance vector from innerPerformanceSink.
	 */
	final OutputPort innerExampleSource = getSubprocess(0).getInnerSources().createPort("training set");

	final InputPort innerPerformanceSink = getSubprocess(0).getInnerSinks().createPort("performance vector", PerformanceVector.class);

	private final OutputPort performanceVectorOutput = getOutputPorts().createPort("performance vector");
	private final OutputPort exampleSetOutput = getOutputPorts().createPort("example set");
	private final OutputPort attributeWeightsOutput = getOutputPorts().createPort("attribute weights");

	private final AttributeSubsetSelector subsetSelector = new AttributeSubsetSelector(this, exampleSetInput);

	/**
	 * Constructor of this class.
	 * 
	 * @param description
	 *            the operator description
	 */
	public OptimizeFeatureSetOperatorChain(OperatorDescription description) {
		super(description, "Learning Process");
		// Metadata rules: the input passes to the inner source, the subprocess transforms it, the
		// inner performance passes out, the output set is a subset of the input's attributes, and
		// the weights are new.
		getTransformer().addRule(new PassThroughRule(exampleSetInput, innerExampleSource, true));
		getTransformer().addRule(new SubprocessTransformRule(getSubprocess(0)));
		getTransformer().addRule(new PassThroughRule(innerPerformanceSink, performanceVectorOutput, true));
		getTransformer().addRule(new ExampleSetPassThroughRule(exampleSetInput, exampleSetOutput, SetRelation.SUBSET));
		getTransformer().addRule(new GenerateNewMDRule(attributeWeightsOutput, AttributeWeights.class));
	}

	@Override
	public void doWork(boolean isLicensed) throws OperatorException {
		// Read before the license check; without a license the run stops with a UserError before
		// any data is read.
		boolean isParallelizable = checkParallelizability();

		// Check license
		if (!isLicensed) {
			throw new UserError(this, "toolkit.license_exceeded_functionality");
		}

		ExampleSet set = exampleSetInput.getData(ExampleSet.class);

		// Only these attributes are encoded in the chromosome; any other attributes in the set are
		// left alone.
		Attribute[] selectionAttributes = subsetSelector.getAttributeSubset(set, false).toArray(new Attribute[] {});

		// Used only when enable_logging is on, through the peek steps below.
		SelectionLog log = new SelectionLog(getProcess(), selectionAttributes, getParameterAsBoolean(PARAMETER_INCLUDE_ATTRIBUTE_NAMES));

		Function<Genotype<BitGene>, SelectionResult> fitnessFunction;
		// ParallelSelectionTask keeps a per-thread copy of the example set, so evaluations running
		// at once on the pool do not edit the same attribute list.
		if (isParallelizable) {
			ParallelSelectionTask task = new ParallelSelectionTask(this, set, selectionAttributes);
			fitnessFunction = task::eval;
		} else {
			SequentialSelectionTask task = new SequentialSelectionTask(this, set, selectionAttributes);
			fitnessFunction = task::eval;
		}

		// One bit per selection attribute, each set with initial_probability; 40 attributes at 0.1
		// start with about 4 selected.
		Factory<Genotype<BitGene>> genotypeFactory = Genotype.of(BitChromosome.of(selectionAttributes.length, getParameterAsDouble(PARAMETER_INITIAL_PROBABILITY)));
		// toUniquePopulation replaces duplicate genotypes, so a generation does not evaluate the
		// same subset twice. Evaluation runs on a pool with one thread per available processor,
		// shut down when the run ends.
		ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
		Engine.Builder<BitGene, SelectionResult> builder = Engine.builder(fitnessFunction, genotypeFactory)
				.mapping(EvolutionResult.toUniquePopulation())
				.populationSize(getParameterAsInt(PARAMETER_POPULATION_SIZE))
				.executor(executor);

		// Without this flag any number of bits may be set; with it, individuals over the limit are
		// repaired by NumberOfSelectedConstraint.
		if (getParameterAsBoolean(PARAMETER_LIMIT_MAX_NUMBER_OF_ATTRIBUTES))
			builder = builder.constraint(new NumberOfSelectedConstraint(getParameterAsInt(PARAMETER_MAX_NUMBER_OF_ATTRIBUTES)));

		Engine<BitGene, SelectionResult> engine = builder.build();

		// The stream ends after number_of_generations generations, or as soon as the process is
		// asked to stop.
		EvolutionStream<BitGene, SelectionResult> evoStream = engine.limit(getParameterAsInt(PARAMETER_NUMBER_OF_GENERATIONS))
				.stream()
				.limit(t -> !getProcess().shouldStop());
		Stream<EvolutionResult<BitGene, SelectionResult>> stream;
		if (isParallelizable) {
			stream = evoStream.parallel();
		} else {
			stream = evoStream.sequential();
		}

		// Logging observes each generation's result as it passes and does not change it.
		if (getParameterAsBoolean(PARAMETER_ENABLE_LOGGING)) {
			if (getParameterAsBoolean(PARAMETER_LOGGING_ALL_INDIVIDUALS)) {
				stream = stream.peek(log::logAllIndividualsOfGeneration);
			} else {
				stream = stream.peek(log::logBestIndividualOfGeneration);
			}
		}
		EvolutionResult<BitGene, SelectionResult> result;
		try {
			// Reduces the generations to the best result seen; the finally block shuts the pool
			// down even if evaluation throws.
			result = stream.collect(EvolutionResult.toBestEvolutionResult());
		} finally {
			executor.shutdown();
		}

		// A stop request raised during the run ends the operator here, before any output is
		// delivered.
		checkForStop();

		/*
		 * throw the occurred exception if the result is from an exception
		 */
		if (result.bestFitness().isError()) {
			OperatorException exception = result.bestFitness().operatorException;
			if (exception instanceof UserError && ((UserError) exception).getOperator() != null) {
				UserError error = (UserError) exception;
				// The exception came from a clone that has the same name, so the UserError is
				// pointed at the operator of that name in the process.
				error.setOperator(getProcess().getOperator(error.getOperator().getName()));
			}
			throw exception;
		}

		Genotype<BitGene> bestGenotype = result.bestPhenotype().genotype();

		// Removes all candidate attributes, then re-adds only the chosen ones as regular
		// attributes. Candidates a, b, c with best bits 1 0 1 leave a and c in the set and give
		// the weights a=1, b=0, c=1.
		Arrays.stream(selectionAttributes).sequential().forEach(set.getAttributes()::remove);
		AttributeWeights weights = new AttributeWeights(set);
		for (int i = 0; i < selectionAttributes.length; i++) {
			boolean attributeSelected = bestGenotype.chromosome().get(i).booleanValue();
			if (attributeSelected) {
				set.getAttributes().addRegular(selectionAttributes[i]);
			}
			weights.setWeight(selectionAttributes[i].getName(), attributeSelected ? 1 : 0);
		}
		attributeWeightsOutput.deliver(weights);
		exampleSetOutput.deliver(set);
		// Delivers the performance vector of the best individual.
		performanceVectorOutput.deliver(result.bestFitness().performanceVector);

	}

	@Override
	public IOObject getDataCopy(IOObject input) throws UndefinedParameterError {
		return super.getDataCopy(input);
	}

	@Override
	public List<ParameterType> getParameterTypes() {

		List<ParameterType> types = super.getParameterTypes();

		types.addAll(subsetSelector.getParameterTypes());

		types.add(new ParameterTypeInt(PARAMETER_NUMBER_OF_GENERATIONS, "The maximum number of generations.", 1, Integer.MAX_VALUE, 50));
		// No default is given here for the population size.
		types.add(new ParameterTypeInt(PARAMETER_POPULATION_SIZE, "The size of the population in each generation.", 1, Integer.MAX_VALUE));
		types.add(new ParameterTypeDouble(PARAMETER_INITIAL_PROBABILITY, "The probability for each attribute to be part of an individual of the first generation.", 0.0, 1.0, 0.1));

		types.add(new ParameterTypeBoolean(PARAMETER_LIMIT_MAX_NUMBER_OF_ATTRIBUTES, "If enabled, the maximum number of used attributes is restricted. Can be used to limit time for computing the result.", false));

		ParameterType type;
		// Shown only when limit_number_of_attributes is on.
		types.add(type = new ParameterTypeInt(PARAMETER_MAX_NUMBER_OF_ATTRIBUTES, "The maximum number of used attributes. Can be used to limit time for computing the result.", 1, Integer.MAX_VALUE, true));
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_LIMIT_MAX_NUMBER_OF_ATTRIBUTES, true, true));

		types.add(new ParameterTypeBoolean(PARAMETER_ENABLE_LOGGING, "If checked, logging will be activated.", true));
		types.add(type = new ParameterTypeBoolean(PARAMETER_LOGGING_ALL_INDIVIDUALS, "If checked, every individual will be logged, otherwise only the best of a generation.", false));
		// Both logging sub-options depend on enable_logging.
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ENABLE_LOGGING, false, true));
		types.add(type = new ParameterTypeBoolean(PARAMETER_INCLUDE_ATTRIBUTE_NAMES,
				"If checked, beside the genes a list of all selected attributes will be included in the log. Could cause severe memory strain for long optimization runs.", true));
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ENABLE_LOGGING, false, true));
		// Every type, including those from the superclass and the subset selector, is marked
		// non-expert.
		for (ParameterType typeI : types) {
			typeI.setExpert(false);
		}

		return types;
	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
	}

}
