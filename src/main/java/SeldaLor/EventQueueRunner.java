package SeldaLor;

import java.util.ArrayList;

/**
 * Runs the queued events one after the other, in the order they were queued. A task stays at the
 * head of the queue while it runs, so it can be cancelled; a cancelled task that is running
 * finishes but leaves no outcome. A failed event is followed by the error script, when one is set.
 */
class EventQueueRunner implements Runnable {
	/**
	 * Read under the queue lock; pausing never stops a task that is already running.
	 */
	volatile boolean paused = false;

	private final ConnectionManager host;
	private final ArrayList<EventTask> queue;

	EventQueueRunner(ConnectionManager host, ArrayList<EventTask> queue) {
		this.host = host;
		this.queue = queue;
	}

	void cancel(EventTask task) {
		task.cancelled = true;
	}

	@Override
	public void run() {
		while (!RuntimeState.isShuttingDown()) {
			EventTask task;
			synchronized (queue) {
				while (paused || queue.isEmpty()) {
					try {
						// Waits at most a second, so shutdown and unpausing are noticed even
						// without a notify.
						queue.wait(1000);
					} catch (InterruptedException e) {
						// An interrupt ends the runner for good.
						return;
					}
					if (RuntimeState.isShuttingDown()) {
						return;
					}
				}
				// Read but not removed: the task stays at the head while it runs, so it can still
				// be cancelled.
				task = queue.get(0);
			}
			runTask(task);
			synchronized (queue) {
				// EventTask defines no equals, so this removes this very task.
				queue.remove(task);
			}
		}
	}

	private void runTask(EventTask task) {
		ParamSet outcome = new ParamSet(task.name);
		outcome.load(task.parameters);
		try {
			host.runEvent(task);
			if (task.cancelled) {
				// A cancelled task leaves no outcome: no items are written and nothing is stored.
				return;
			}
			outcome.set("status", "success");
			if (task.onSuccessParams != null && task.output != null) {
				task.output.write(task.onSuccessParams);
			}
		} catch (Throwable e) {
			if (task.cancelled) {
				return;
			}
			String message = WrappedException.describe(e);
			outcome.set("status", "error");
			outcome.set("message", message);
			try {
				if (task.onErrorParams != null && task.output != null) {
					ParamSet item = new ParamSet(task.name);
					item.load(task.onErrorParams);
					item.set("message", message);
					task.output.write(item);
				}
			} catch (Throwable ignored) {
				// the error is reported through the error script below
			}
			reportError(task, e);
		}
		if (task.store != null) {
			try {
				task.store.save(task.name, outcome);
			} catch (Throwable e) {
				// A failed save is reported like a failed event, even after a success.
				reportError(task, e);
			}
		}
	}

	/** Queues the error script behind the failed event, unless the error script itself failed. */
	private void reportError(EventTask task, Throwable e) {
		String script = ConnectionManager.errorScript;
		// A failure of the error script itself is not reported, which would otherwise queue it
		// again and again.
		if (PlatformUtil.isNullOrEmpty(script) || script.equalsIgnoreCase(task.name)) {
			return;
		}
		ParamSet params = new ParamSet();
		params.set("message", "Exception caused when executing the event " + task.name + ".\n" + StackTraces.format(e));
		params.set("script", task.name);
		params.set("type", "error");
		params.set("timestamp", Timestamps.now());
		synchronized (queue) {
			// The error task has no success or error items and no store, so its outcome is not
			// kept.
			queue.add(new EventTask(script, params, task.output, null, null, null));
			Monitors.pulse(queue);
		}
	}
}
