package de.milaro.core.publishsubscribe;

import de.milaro.core.pojop.PojopTestObjects.DimmerImpl;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The second JVM of the publish/subscribe test: offers a dimmer as "lamp" and sets the levels
 * read from standard input.
 */
public class PubSubPeer {
	public static void main(String[] args) throws Exception {
		DimmerImpl lamp = new DimmerImpl();
		lamp.level = 2;
		PublishSubscribeImpl.getInstance().addObservable(lamp, "lamp");
		System.out.println("ready");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null)
			lamp.setLevel(Integer.parseInt(line.trim()));
		System.exit(0);
	}
}
