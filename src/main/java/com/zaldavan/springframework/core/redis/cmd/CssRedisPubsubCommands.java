/*
 * Declares Redis publish/subscribe operations and the MessageListener that each subscribe method
 * takes. A listener takes one Jedis connection, and taking it builds an inner JedisPubSub that
 * forwards messages to the overridable onMessage and onPMessage and logs anything they throw.
 * Subscribing hands that pubsub to the connection. Unsubscribing waits on a single-permit
 * semaphore, which the unsubscribe callbacks release once nothing is left subscribed, and then
 * closes the connection. After close, both references are null, so the listener can take a new
 * connection.
 */
package com.zaldavan.springframework.core.redis.cmd;

import com.zaldavan.springframework.core.common.CssLogger;

import java.util.concurrent.Semaphore;

import redis.clients.jedis.CssJedisPubSub;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

public interface CssRedisPubsubCommands {

	void asyncSubscribe(MessageListener listener, String... channels);

	void subscribe(MessageListener listener, String... channels);

	void unsubscribe(MessageListener listener, String... channels);

	void asyncPsubscribe(MessageListener listener, String... patterns);

	void psubscribe(MessageListener listener, String... patterns);

	void punsubscribe(MessageListener listener, String... patterns);

    long publish(final String channel, final String message);


	class MessageListener {

		private static final CssLogger log = CssLogger.getLogger(MessageListener.class);

		public void onMessage(String channel, String message) {
		}

		public void onPMessage(String pattern, String channel, String message) {
		}

		private Jedis jedis;
		private JedisPubSub pubsub;
		private Semaphore unsubscribeSemaphore = new Semaphore(1);

		/**
		 * A second call while a connection is held is ignored; a new connection is taken, and a
		 * fresh pubsub built, only after close has cleared jedis.
		 */
		void setJedis(Jedis jedis) {
			if (this.jedis != null) {
				return;
			}
			this.jedis = jedis;
			init();
		}

		Jedis getJedis() {
			return jedis;
		}

		void subscribe(String... channels) {
			try {
                // Jedis runs its subscription loop on this thread, so this returns only when the
                // subscription ends; on failure the connection is closed before the error is
                // rethrown.
                jedis.subscribe(pubsub, channels);
            } catch (Exception e) {
                close();
                throw new RuntimeException("执行subscribe时异常", e);
            }
		}

		/**
		 * The first acquire takes the single permit, and the second waits until the onUnsubscribe
		 * callback releases it, so close runs only after the server has confirmed. An interrupt does
		 * not cut the waits short, and the thread's interrupt status is kept.
		 */
		void unsubscribe(String... channels) {
			try {
                if (pubsub != null) {
                    unsubscribeSemaphore.acquireUninterruptibly();
                    pubsub.unsubscribe(channels);
                    // 等待onUnsubscribe回调释放许可
                    unsubscribeSemaphore.acquireUninterruptibly();
                    // Returns the permit so that a later unsubscribe or punsubscribe does not
                    // block on its first acquire.
                    unsubscribeSemaphore.release();
                }
            } finally {
                close();
            }
		}

		/**
		 * Drops the pubsub, then closes and forgets the connection; a second call finds jedis null
		 * and does nothing more.
		 */
		void close() {
		    pubsub = null;
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
		}

		void psubscribe(String... patterns) {
			try {
                jedis.psubscribe(pubsub, patterns);
            } catch (Exception e) {
                close();
                throw new RuntimeException("执行psubscribe时异常", e);
            }
		}

		void punsubscribe(String... patterns) {
			try {
                if (pubsub != null) {
                    unsubscribeSemaphore.acquireUninterruptibly();
                    pubsub.punsubscribe(patterns);
                    // 等待onPUnsubscribe回调释放许可
                    unsubscribeSemaphore.acquireUninterruptibly();
                    unsubscribeSemaphore.release();
                }
            } finally {
                close();
            }
		}

		/**
		 * Any earlier pubsub is told to leave all channels and patterns before it is replaced.
		 */
		private void init() {
			if (pubsub != null) {
				pubsub.unsubscribe();
				pubsub.punsubscribe();
				pubsub = null;
			}

			pubsub = new CssJedisPubSub() {
				@Override
				public void onMessage(String channel, String message) {
					// Throwable is caught so that an error in the subclass handler is only logged
					// and never reaches the Jedis receive loop.
					try {
						MessageListener.this.onMessage(channel, message);
					} catch (Throwable e) {
						MessageListener.log.error("处理redis订阅通道" + channel + "消息时出错", e);
					}
				}

				@Override
				public void onPMessage(String pattern, String channel, String message) {
					try {
						MessageListener.this.onPMessage(pattern, channel, message);
					} catch (Throwable e) {
						MessageListener.log.error("处理redis订阅通道" + channel + "消息时出错", e);
					}
				}

				// Releases the permit that unsubscribe is waiting on. This fires once for each
				// channel that is removed, so only the last one, leaving none subscribed, releases.
				@Override
				public void onUnsubscribe(String channel, int subscribedChannels) {
					if (subscribedChannels == 0) {
						unsubscribeSemaphore.release();
					}
				}

				@Override
				public void onPUnsubscribe(String pattern, int subscribedChannels) {
					if (subscribedChannels == 0) {
						unsubscribeSemaphore.release();
					}
				}
			};
		}
	}
}
