// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.tools;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import com.rapidminer.operator.Operator;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.parameter.ParameterTypeInt;
import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.parameter.conditions.BooleanParameterCondition;

/**
 * Random numbers for an operator: seeded by its local random seed when it uses one, otherwise by
 * the process's seed {@value #DEFAULT_SEED}.
 */
public class RandomGenerator extends Random {

	private static final long serialVersionUID = 1L;

	public static final String PARAMETER_USE_LOCAL_RANDOM_SEED = "use_local_random_seed";
	public static final String PARAMETER_LOCAL_RANDOM_SEED = "local_random_seed";
	public static final int DEFAULT_SEED = 2001;

	public RandomGenerator(long seed) {
		super(seed);
	}

	public static RandomGenerator getRandomGenerator(Operator operator) throws UndefinedParameterError {
		if (operator.getParameterAsBoolean(PARAMETER_USE_LOCAL_RANDOM_SEED)) {
			return new RandomGenerator(operator.getParameterAsInt(PARAMETER_LOCAL_RANDOM_SEED));
		}
		return new RandomGenerator(DEFAULT_SEED);
	}

	/** The operator's parameters for its random seed. */
	public static List<ParameterType> getRandomGeneratorParameters(Operator operator) {
		List<ParameterType> types = new LinkedList<>();
		types.add(new ParameterTypeBoolean(PARAMETER_USE_LOCAL_RANDOM_SEED, "Whether to use a seed of this operator's own.", false));
		ParameterType seed = new ParameterTypeInt(PARAMETER_LOCAL_RANDOM_SEED, "The operator's own seed.", 1, Integer.MAX_VALUE, 1992);
		seed.registerDependencyCondition(new BooleanParameterCondition(operator, PARAMETER_USE_LOCAL_RANDOM_SEED, true, true));
		types.add(seed);
		return types;
	}

	/** A number from lower (inclusive) to upper (exclusive). */
	public int nextIntInRange(int lower, int upper) {
		return lower + nextInt(upper - lower);
	}

	/** A number from lower (inclusive) to upper (exclusive). */
	public long nextLongInRange(long lower, long upper) {
		return lower + (long) (nextDouble() * (upper - lower));
	}

	/** A number from lower (inclusive) to upper (exclusive). */
	public double nextDoubleInRange(double lower, double upper) {
		return lower + nextDouble() * (upper - lower);
	}
	/** A generator from the local seed if asked for, else from the process's seed. */
	public static RandomGenerator getRandomGenerator(boolean useLocalSeed, int localSeed) {
		return new RandomGenerator(useLocalSeed ? localSeed : DEFAULT_SEED);
	}

}
