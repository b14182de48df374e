package redis.clients.jedis;

/**
 * JedisPubSub that may be unsubscribed from another thread before the subscribing thread has
 * subscribed: the subscription is then cancelled (no SUBSCRIBE is sent later) and
 * onUnsubscribe/onPUnsubscribe are still called. An unsubscribe after the subscribe started waits
 * for the server's confirmation, so the two commands never cross on the connection.
 */
public abstract class CssJedisPubSub extends JedisPubSub {

	private boolean started;

	private boolean confirmed;

	private boolean finished;

	private boolean cancelled;

	@Override
	public void proceed(Client client, String... channels) {
		if (begin()) {
			try {
				super.proceed(client, channels);
			} finally {
				end();
			}
		}
	}

	@Override
	public void proceedWithPatterns(Client client, String... patterns) {
		if (begin()) {
			try {
				super.proceedWithPatterns(client, patterns);
			} finally {
				end();
			}
		}
	}

	@Override
	public void onSubscribe(String channel, int subscribedChannels) {
		confirm();
	}

	@Override
	public void onPSubscribe(String pattern, int subscribedChannels) {
		confirm();
	}

	@Override
	public void unsubscribe(String... channels) {
		if (awaitSubscribed()) {
			super.unsubscribe(channels);
		} else {
			onUnsubscribe(null, 0);
		}
	}

	@Override
	public void punsubscribe(String... patterns) {
		if (awaitSubscribed()) {
			super.punsubscribe(patterns);
		} else {
			onPUnsubscribe(null, 0);
		}
	}

	private synchronized boolean begin() {
		started = !cancelled;
		return started;
	}

	private synchronized void confirm() {
		confirmed = true;
		notifyAll();
	}

	private synchronized void end() {
		finished = true;
		notifyAll();
	}

	/**
	 * Cancels a subscription that has not started; otherwise waits until the server confirmed it.
	 * Returns true when there is a live subscription to end.
	 */
	private synchronized boolean awaitSubscribed() {
		if (!started) {
			cancelled = true;
			return false;
		}
		while (!confirmed && !finished) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return confirmed && !finished;
	}
}
