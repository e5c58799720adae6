package com.elnoza.tools.aggregation.function;

import com.elnoza.tools.aggregation.state.DistinctState;

/**
 * Keeps, per distinct key, how often it occurs in the window; the map size is the number of
 * distinct values.
 */
public final class CountDistinctAggregation extends AbstractAggregation<DistinctState> {

	public CountDistinctAggregation(AbstractAggregationConfiguration props) {
		super(props, DistinctState.class);
	}

	@Override
	protected void removeFromResult(DistinctState result, DistinctState value) {
		value.map.forEach((key, valueOfKey) -> {
			// The key is present because every removed state was added earlier. Reaching zero
			// deletes the key so it stops counting as distinct; e.g. {1:2, 4:1} minus {1:2} leaves
			// {4:1}.
			int countLeft = result.map.get(key) - valueOfKey;
			if (countLeft == 0) {
				result.map.remove(key);
			} else {
				result.map.put(key, countLeft);
			}
		});
	}

	@Override
	protected void addToResult(DistinctState result, DistinctState value) {
		value.map.forEach((key, keyValue) -> {
			int countAdded = result.map.containsKey(key) ? (result.map.get(key) + keyValue) : keyValue;
			result.map.put(key, countAdded);
		});
	}

	@Override
	protected void addValueToSubsetAggregationStore(DistinctState subsetState, double value) {
		//Values are cast to int to be used as map keys.
		//Nominal values are integral indices, so this is lossless for them.
		int key = (int) value;
		int countAdded = subsetState.map.containsKey(key) ? (subsetState.map.get(key) + 1) : 1;

		subsetState.map.put(key, countAdded);
	}

	@Override
	protected void advanceEndHook(DistinctState result) {
		//we don't need to do anything here
	}

}
