/*
 * Runs Runnables one after another in the background, using the head of a list as the running
 * operation. Each operation gets its own AsyncTask, and when it finishes, finishedOperation
 * removes it and starts the next head. Each change to the list is wrapped in will/did
 * notifications for "operationCount", which are sent to observers registered through the shared
 * ObservationManager.
 */
package com.altero.pugpig.util;

import android.os.AsyncTask;

import java.util.ArrayList;

public class OperationQueue implements Observable {

	private Observable.ObservationManager om = new Observable.ObservationManager(this);
	private ArrayList<Runnable> operations = new ArrayList<Runnable>();

	public OperationQueue() {
	}

	public void setMaxConcurrentOperationCount(int count) {
		// not applied; operations always run one at a time
	}

	/**
	 * The list's first element is the running operation. A task starts only when the list goes
	 * from empty to one; otherwise the new operation waits.
	 */
	public void addOperation(Runnable operation) {
		willChangeValueForKey("operationCount");
		operations.add(operation);
		didChangeValueForKey("operationCount");
		if (operations.size() == 1)
			new Task(this, operations.get(0));
	}

	public int operationCount() {
		return operations.size();
	}

	/**
	 * The operation is removed by identity, then the new head, if any, is started.
	 */
	private void finishedOperation(Runnable operation) {
		for (int i = 0; i < operations.size(); i++) {
			if (operations.get(i) == operation) {
				willChangeValueForKey("operationCount");
				operations.remove(i);
				didChangeValueForKey("operationCount");
				break;
			}
		}
		if (operations.size() > 0)
			new Task(this, operations.get(0));
	}

	@Override
	public void addObserver(Object observer, String key, int options, Object context) {
		om.addObserver(observer, key, options, context);
	}

	@Override
	public void removeObserver(Object observer, String key) {
		om.removeObserver(observer, key);
	}

	@Override
	public void willChangeValueForKey(String key) {
		om.willChangeValueForKey(key);
	}

	@Override
	public void didChangeValueForKey(String key) {
		om.didChangeValueForKey(key);
	}

	private static class Task extends AsyncTask<Runnable, Object, Runnable> {
		private OperationQueue queue;
		public Task(OperationQueue queue, Runnable operation) {
			this.queue = queue;
			// execute starts the task at once. The extra null argument is ignored because
			// doInBackground reads only index 0.
			execute(operation, null);
		}
		@Override
		protected Runnable doInBackground(Runnable... operations) {
			final Runnable operation = operations[0];
			operation.run();
			return operation;
		}
	    @Override
        protected void onPostExecute(Runnable operation) {
			queue.finishedOperation(operation);
		}
	}
}
