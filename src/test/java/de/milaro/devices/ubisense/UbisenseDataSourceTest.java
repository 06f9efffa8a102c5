/*
 * Runs UbisenseDataSource inside a multithreaded pipeline. UbisenseAdapter receives UDP packets,
 * the source registered on it turns them into data items, and a PUSH edge carries those to a
 * DataItemObservableProducer, whose observer puts each item into a queue. Of a calibration, a
 * button and a location packet, only the location must come out as a row.
 */
package de.milaro.devices.ubisense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.datahandling.DataItem;
import de.milaro.core.datahandling.operators.consumer.DataItemObservableProducer;
import de.milaro.core.datahandling.operators.consumer.DataItemObservableProducer.GenericDataItemEvent;
import de.milaro.core.datahandling.pipelines.Pipeline;
import de.milaro.core.datahandling.pipelines.mutlithreaded.MultiThreadedPipeline;
import de.milaro.devices.ubisense.datahandling.UbisenseDataSource;
import de.milaro.devices.ubisense.server.UbisenseAdapter;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * UbisenseDataSource in a pipeline, fed by UbisenseAdapter and the Ubisense stand-in.
 */
public class UbisenseDataSourceTest {

	/**
	 * The timeout fails the test instead of hanging when the pipeline never delivers a row.
	 */
	@Test(timeout = 60000)
	public void locationsBecomeRowsAndOtherPacketsDoNot() throws Exception {
		UbisenseAdapter adapter = new UbisenseAdapter(23604);
		UbisenseDataSource source = new UbisenseDataSource();
		source.addUbisense(adapter, "ubisense");
		DataItemObservableProducer sink = new DataItemObservableProducer();
		final BlockingQueue<DataItem> rows = new LinkedBlockingQueue<>();
		sink.getObservable().addObserver(new Observer<GenericDataItemEvent>() {
			@Override
			public void notify(Observable<? extends GenericDataItemEvent> sender, GenericDataItemEvent event,
					Filter filter) {
				rows.add(event.getDataItem());
			}
		});
		Pipeline pipe = new MultiThreadedPipeline();
		pipe.add(source, "ubisense");
		pipe.add(sink, "rows");
		pipe.connect(source.getOutputPorts()[0], sink.getInputPorts()[0], Pipeline.EdgeType.PUSH);
		// The pipeline is started before any packet is sent.
		pipe.start();
		try {
			UbisenseAdapterTest.send(23604, "calibration; sleep 50; button 001-002-003-004 true true; sleep 50;"
					+ " location 001-002-003-004 1.5 2 0.25");
			DataItem row = rows.poll(10, TimeUnit.SECONDS);
			// The location 1.5, 2, 0.25 comes out as 150, 200 and 25, so each coordinate is
			// multiplied by 100; the tag id is the fourth column.
			assertEquals(150.0, row.getAsDouble(0), 1e-6);
			assertEquals(200.0, row.getAsDouble(1), 1e-6);
			assertEquals(25.0, row.getAsDouble(2), 1e-6);
			assertEquals("001-002-003-004", row.getAsString(3));
			// No second row within 300 ms, so neither the calibration nor the button packet
			// produced one.
			assertNull(rows.poll(300, TimeUnit.MILLISECONDS));
		} finally {
			// Stopping in finally ends the pipeline's threads even when an assertion fails.
			pipe.stop();
		}
	}
}
