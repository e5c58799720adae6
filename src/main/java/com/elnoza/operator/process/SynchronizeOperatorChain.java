package com.elnoza.operator.process;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperatorChain;
import com.elnoza.process.ports.OneToOneExtender;
import com.elnoza.process.ports.metadata.SubprocessesTransformationRule;
import com.rapidminer.RepositoryProcessLocation;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This operator blocks two parallel executions from running the same code simultaneously. All
 * {@link SynchronizeOperatorChain}s with the same name and same process path will be prevented from
 * overlapping executions.
 */
public class SynchronizeOperatorChain extends LicensedOperatorChain {
	/**
	 * Identifies one lock by repository location and operator name. Null parts compare equal, so
	 * processes without a repository location share a lock per operator name.
	 */
	private class LockKey {
		private String absoluteProcessLocation;
		private String operatorName;

		public LockKey(String absoluteProcessLocation, String operatorName) {
			this.absoluteProcessLocation = absoluteProcessLocation;
			this.operatorName = operatorName;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((absoluteProcessLocation == null) ? 0 : absoluteProcessLocation.hashCode());
			result = prime * result + ((operatorName == null) ? 0 : operatorName.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			LockKey other = (LockKey) obj;
			if (absoluteProcessLocation == null) {
				if (other.absoluteProcessLocation != null)
					return false;
			} else if (!absoluteProcessLocation.equals(other.absoluteProcessLocation))
				return false;
			if (operatorName == null) {
				if (other.operatorName != null)
					return false;
			} else if (!operatorName.equals(other.operatorName))
				return false;
			return true;
		}

	}

	/**
	 * This is shared by all instances. An entry exists only while at least one execution with that
	 * key is running or waiting.
	 */
	private static ConcurrentHashMap<LockKey, AtomicInteger> LOCK_TABLE = new ConcurrentHashMap<>();

	private OneToOneExtender inputExtender;
	private OneToOneExtender outputExtender;

	public SynchronizeOperatorChain(OperatorDescription description) {
		super(description, "Synchronized");
		inputExtender = new OneToOneExtender("input", getInputPorts(), getSubprocess(0).getInnerSources()).startAndReturn();
		outputExtender = new OneToOneExtender("output", getSubprocess(0).getInnerSinks(), getOutputPorts()).startAndReturn();

		getTransformer().addRule(inputExtender.makePassThroughRule());
		getTransformer().addRule(new SubprocessesTransformationRule(this));
		getTransformer().addRule(outputExtender.makePassThroughRule());

	}

	@Override
	public void doWork(boolean isLicensed) throws OperatorException {
		if (!isLicensed) {
			throw new UserError(this, "toolkit.license_exceeded_functionality");
		}

		// Inputs are delivered before waiting for the lock.
		inputExtender.passDataThrough();

		RepositoryProcessLocation processLocation = getProcess().getProcessLocation() instanceof RepositoryProcessLocation ? (RepositoryProcessLocation) getProcess().getProcessLocation() : null;
		// the full lock is identified by the absolute location in the repository + operator name in
		// the process
		LockKey key = new LockKey(processLocation == null ? null : processLocation.getRepositoryLocation().getAbsoluteLocation(), getName());
		AtomicInteger lock;
		// Lookup and increment happen under the table monitor, so a thread cannot obtain a counter
		// that the cleanup below is about to remove.
		synchronized (LOCK_TABLE) {
			LOCK_TABLE.putIfAbsent(key, new AtomicInteger());
			lock = LOCK_TABLE.get(key);
			// increment as it is running or waiting for execution
			lock.incrementAndGet();
		}

		// The counter object's monitor serializes executions; its value only counts holders and
		// waiters.
		try {
			synchronized (lock) {
				// the actual execution is guarded by a key-specific lock
				getSubprocess(0).execute();
			}
		} finally {
			// concurrency mark-lock
			synchronized (LOCK_TABLE) {
				// clear me up if I am the only one
				if (lock.get() == 1) {
					// remove the lock (as no other thread has it either)
					LOCK_TABLE.remove(key);
				} else {
					// decrement to not block the running next thread
					lock.decrementAndGet();
				}
			}
		}

		// Outputs are delivered after the lock is released.
		outputExtender.passDataThrough();
	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
	}

}
