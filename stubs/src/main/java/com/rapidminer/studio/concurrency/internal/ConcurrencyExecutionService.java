// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.studio.concurrency.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;

import com.rapidminer.Process;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorChain;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ProcessStoppedException;

/**
 * Runs operator tasks on a thread pool. Each task sees its own copy of the process's macros; the
 * macros of the last task are kept afterwards.
 */
public class ConcurrencyExecutionService {

	private final ForkJoinPool pool = new ForkJoinPool(Runtime.getRuntime().availableProcessors());

	/**
	 * Wraps a task that works on a copy of an operator. The copy and its inner operators count as
	 * run {@code iteration - 1} times before, as in the sequential run of that iteration.
	 */
	public <T> Callable<T> prepareOperatorTask(Process process, Operator operator, int iteration, boolean isLast, Callable<T> task) {
		Callable<T> scoped = process.getMacroHandler().inOwnScope(task, isLast);
		return () -> {
			operator.setApplyCount(iteration - 1);
			if (operator instanceof OperatorChain) {
				for (Operator inner : ((OperatorChain) operator).getAllInnerOperators()) {
					inner.setApplyCount(iteration - 1);
				}
			}
			return scoped.call();
		};
	}

	/** Runs the tasks in parallel and returns their results in task order. */
	public <T> List<T> executeOperatorTasks(Operator operator, List<Callable<T>> tasks) throws OperatorException {
		List<ForkJoinTask<T>> futures = new ArrayList<>();
		for (Callable<T> task : tasks) {
			futures.add(pool.submit(task));
		}
		List<T> results = new ArrayList<>();
		try {
			for (ForkJoinTask<T> future : futures) {
				results.add(future.get());
			}
		} catch (ExecutionException e) {
			throw ExecutionExceptionHandling.INSTANCE.processExecutionException(e, operator.getProcess());
		} catch (InterruptedException e) {
			throw new ProcessStoppedException(operator);
		} finally {
			for (ForkJoinTask<T> future : futures) {
				future.cancel(true);
			}
		}
		return results;
	}

	/** Runs a task that waits for other tasks, in the calling thread. */
	public <T> T executeBlockingTask(Callable<T> task) throws ExecutionException, ProcessStoppedException {
		try {
			return task.call();
		} catch (ExecutionException | ProcessStoppedException e) {
			throw e;
		} catch (Exception e) {
			throw new ExecutionException(e);
		}
	}
}
