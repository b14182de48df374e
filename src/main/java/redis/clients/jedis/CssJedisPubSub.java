package redis.clients.jedis;

import java.io.IOException;

import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.util.RedisOutputStream;
import redis.clients.util.SafeEncoder;

/**
 * JedisPubSub that may be unsubscribed from another thread before the subscribing thread has
 * subscribed: the subscription is then cancelled (no SUBSCRIBE is sent later) and
 * onUnsubscribe/onPUnsubscribe are still called. An unsubscribe after the subscribe started waits
 * for the server's confirmation, so the two commands never cross on the connection. Either way the
 * unsubscribe returns only after the subscribing thread has left proceed, so the connection goes
 * back to the pool with no subscription and no reply left on it.
 */
public abstract class CssJedisPubSub extends JedisPubSub {

	private Client client;

	/**
	 * All four flags are read and written only under this object's monitor.
	 */
	private boolean started;

	private boolean confirmed;

	private boolean finished;

	private boolean cancelled;

	@Override
	public void proceed(Client client, String... channels) {
		try {
			if (begin(client)) {
				// Skipped when an unsubscribe cancelled first.
				super.proceed(client, channels);
			}
		} finally {
			// In finally, so waiting unsubscribers wake even when proceed throws on a broken
			// connection.
			end();
		}
	}

	@Override
	public void proceedWithPatterns(Client client, String... patterns) {
		try {
			if (begin(client)) {
				super.proceedWithPatterns(client, patterns);
			}
		} finally {
			end();
		}
	}

	@Override
	public void onSubscribe(String channel, int subscribedChannels) {
		// Wakes an unsubscribe that waits for the subscription to be live.
		confirm();
	}

	@Override
	public void onPSubscribe(String pattern, int subscribedChannels) {
		confirm();
	}

	/**
	 * Ends the whole subscription whatever channels are named: the listener closes the connection
	 * next, and waiting for a subscription that goes on would never return.
	 */
	@Override
	public void unsubscribe(String... channels) {
		if (awaitSubscribed()) {
			// Written straight to the socket; see send.
			send(Protocol.Command.UNSUBSCRIBE);
			awaitFinished();
		} else {
			// No live subscription to end, but the listener still gets its callback.
			onUnsubscribe(null, 0);
		}
	}

	@Override
	public void punsubscribe(String... patterns) {
		if (awaitSubscribed()) {
			send(Protocol.Command.PUNSUBSCRIBE);
			awaitFinished();
		} else {
			onPUnsubscribe(null, 0);
		}
	}

	/**
	 * Writes the command straight to the socket. The subscribing thread flushes the client's buffer
	 * before every read, so a command put in that buffer from this thread could be sent twice and
	 * leave a stray reply on the connection.
	 */
	private void send(Protocol.Command command, String... args) {
		try {
			RedisOutputStream out = new RedisOutputStream(client.getSocket().getOutputStream());
			Protocol.sendCommand(out, command, SafeEncoder.encodeMany(args));
			out.flush();
		} catch (IOException e) {
			throw new JedisConnectionException(e);
		}
	}

	private synchronized boolean begin(Client client) {
		// Set before the cancel check, so send has the socket as soon as started is true.
		this.client = client;
		started = true;
		return !cancelled;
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
	 * Cancels a subscription that has not started and waits until its thread has passed proceed;
	 * otherwise waits until the server confirmed it. Returns true when there is a live subscription
	 * to end.
	 */
	private synchronized boolean awaitSubscribed() {
		// If proceed has not begun yet, begin will return false and no SUBSCRIBE is sent.
		cancelled = !started;
		while (!confirmed && !finished) {
			if (!await()) {
				return false;
			}
		}
		// false when proceed ended before any confirmation arrived.
		return !finished;
	}

	/**
	 * Waits until the subscribing thread has read the last unsubscribe reply and left proceed.
	 */
	private synchronized void awaitFinished() {
		// Stops when proceed has finished or the wait is interrupted.
		while (!finished && await()) {
		}
	}

	private boolean await() {
		try {
			wait();
			return true;
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller still sees it.
			Thread.currentThread().interrupt();
			return false;
		}
	}
}
