/*
 * Test cluster event handlers that record each event they receive into one shared list, so cluster
 * tests can assert which handler on which server saw which event. Each annotated subclass inherits
 * the recording and differs only in the event ids it declares or in throwing after it has
 * recorded.
 */
package com.zaldavan.springframework.core.cluster;

import com.zaldavan.springframework.core.cluster.annotation.CssClusterEventProcessor;
import com.zaldavan.springframework.core.cluster.event.CssClusterEvent;
import com.zaldavan.springframework.core.cluster.processor.AbsClusterEventProcessor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.factory.annotation.Value;

/** Handlers found by the scanner in the test classes directory; each records "port name eventId parameter". */
public abstract class TestClusterEventProcessors extends AbsClusterEventProcessor {

	/**
	 * Static and thread-safe, so every handler instance on every test server in this JVM appends
	 * to the one list the tests read.
	 */
	static final List<String> SEEN = new CopyOnWriteArrayList<>();

	@Value("${server.port}")
	private int port;

	@Override
	public void eventProcess(CssClusterEvent event) {
		// The port prefix tells apart entries from several servers running in the same JVM.
		SEEN.add(port + " " + getName() + " " + event.getEventId() + " " + event.getParameter());
	}

	@Override
	public List<String> getEventIds() {
		// CluAllProcessor keeps this null list of event ids, while CluOneProcessor overrides it
		// with one id.
		return null;
	}

	@Override
	public String getName() {
		return getClass().getSimpleName();
	}
}

@CssClusterEventProcessor
class CluOneProcessor extends TestClusterEventProcessors {
	@Override
	public List<String> getEventIds() {
		return List.of("clu-one");
	}
}

@CssClusterEventProcessor
class CluAllProcessor extends TestClusterEventProcessors {
}

@CssClusterEventProcessor
class CluFailingProcessor extends TestClusterEventProcessors {
	@Override
	public void eventProcess(CssClusterEvent event) {
		super.eventProcess(event);
		// Recording happens before the throw, so a test can see that the event reached this
		// handler even though handling failed.
		throw new IllegalStateException("handler fails");
	}
}
