// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.tools;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import com.rapidminer.operator.Operator;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.parameter.ParameterTypeInt;
import com.rapidminer.parameter.conditions.BooleanParameterCondition;

/**
 * Random numbers from the process's seed, or from an operator's own seed.
 */
public class RandomGenerator extends Random {

	private static final long serialVersionUID = 1L;

	public static final String PARAMETER_USE_LOCAL_RANDOM_SEED = "use_local_random_seed";
	public static final String PARAMETER_LOCAL_RANDOM_SEED = "local_random_seed";

	/** The seed of a process; the stand-in's processes have no seed parameter. */
	private static final int PROCESS_SEED = 2001;

	public RandomGenerator(long seed) {
		super(seed);
	}

	/** A generator from the local seed if asked for, else from the process's seed. */
	public static RandomGenerator getRandomGenerator(boolean useLocalSeed, int localSeed) {
		return new RandomGenerator(useLocalSeed ? localSeed : PROCESS_SEED);
	}

	/** The parameters of an operator's own seed. */
	public static List<ParameterType> getRandomGeneratorParameters(Operator operator) {
		List<ParameterType> types = new LinkedList<>();
		types.add(new ParameterTypeBoolean(PARAMETER_USE_LOCAL_RANDOM_SEED, "Use a seed of this operator's own.", false));
		ParameterType type = new ParameterTypeInt(PARAMETER_LOCAL_RANDOM_SEED, "The seed of this operator.", 1, Integer.MAX_VALUE, 1992);
		type.registerDependencyCondition(new BooleanParameterCondition(operator, PARAMETER_USE_LOCAL_RANDOM_SEED, true, true));
		types.add(type);
		return types;
	}
}
