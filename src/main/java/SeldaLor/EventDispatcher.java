package SeldaLor;

import java.util.ArrayList;

/**
 *  Contains logic for starting the thread to execute events in a thread-safe manner as well as pausing the event thread.
 *   Event thread is lazy started when the first event is put onto the queue.
 */
public class EventDispatcher {
	private String name;

	public ConnectionManager host = null;

	private EventQueueRunner queueRunner = null;
	private final ArrayList<EventTask> queue = new ArrayList<EventTask>();
	private Thread workerThread = null;

	/**
	 * Public constructor for creating EventDispatchers.
	 * <p/>
	 *
	 * @param host
	 */
	public EventDispatcher(ConnectionManager host) {
		this.host = host;
		queueRunner = new EventQueueRunner(host, queue);
	}

	/**
	 * Used to temporarily pause executing the events.
	 */
	public void pause() {
		synchronized (queue) {
			queueRunner.paused = true;
		}
	}

	/**
	 * Queues an event.
	 * <p/>
	 *
	 * @param name
	 * @param parameters
	 * @param oi
	 */
	public void dispatch(String name, ParamSet parameters, OutputHandler oi) {
		dispatchWithCallbacks(name, parameters, oi, null, null);
	}

	/**
	 * Dispatches the task to the event queue.
	 *
	 * @param name
	 * @param parameters
	 * @param oi
	 * @param onSuccessParams
	 * @param onErrorParams
	 */
	public void dispatchWithCallbacks(String name, ParamSet parameters, OutputHandler oi,
			ParamSet onSuccessParams, ParamSet onErrorParams) {
		dispatchEvent(name, parameters, oi, onSuccessParams, onErrorParams, null);
	}

	public void dispatchEvent(String name, ParamSet parameters,
			OutputHandler oi, ParamSet onSuccessParams, ParamSet onErrorParams,
			EventStore sivDao) {
		// Events are silently dropped during shutdown, when the name is null or empty, or when
		// there is no host.
		if (RuntimeState.isShuttingDown())
			return;

		try {
			if (name == null || name.length() < 1 || host == null)
				return;
			EventTask task = new EventTask(name, parameters, oi,
					onSuccessParams, onErrorParams, sivDao);
			synchronized (queue) {
				queue.add(task);
				// The worker starts lazily and is recreated if a previous one has died; being a
				// daemon, it never keeps the JVM alive.
				if (workerThread == null || !workerThread.isAlive()) {
					workerThread = new Thread(queueRunner);
					workerThread.setDaemon(true);
					workerThread.start();
				}
				// Wakes the runner waiting on the queue monitor.
				Monitors.pulse(queue);
			}
		} catch (Throwable e) {
			// report the failure through the error script, unless the error script itself failed
			if (!PlatformUtil.isNullOrEmpty(ConnectionManager.errorScript)
					&& !name.toLowerCase().equals(ConnectionManager.errorScript.toLowerCase())) {
				ParamSet params = new ParamSet();
				params.set(
						"message",
						"Exception caused when trying to execute the event "
								+ name + ".\n" + StackTraces.format(e));
				params.set("script", name);
				params.set("type", "error");
				params.set("timestamp", Timestamps.now());
				dispatch(ConnectionManager.errorScript, params, oi);
			}
		}
	}

	/**
	 * Removes an event from the event queue.
	 * <p/>
	 *
	 * @param eventName the name of the event to remove, if null or empty all events are removed.
	 */
	public void removeEvents(String eventName) {
		if (RuntimeState.isShuttingDown() || host == null || queueRunner == null)
			return;

		synchronized (queue) {
			if (queue.size() <= 0)
				return;
			// Matches are collected first so the queue is not altered while it is scanned; each is
			// cancelled in the runner before removal.
			ArrayList rmQueue = new ArrayList();
			if (PlatformUtil.isNullOrEmpty(eventName))
				rmQueue.addAll(queue);
			else {
				for (int i = 0; i < queue.size(); i++) {
					EventTask task = queue.get(i);
					if (PlatformUtil.equalsIgnoreCase(eventName, task.name)) {
						rmQueue.add(task);
					}
				}
			}
			for (int i = 0; i < rmQueue.size(); i++) {
				EventTask task = (EventTask) rmQueue.get(i);
				queueRunner.cancel(task);
				queue.remove(task);
			}
		}
	}
}
