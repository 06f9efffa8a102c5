package de.milaro.core.tuplespace;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.pojop.NetworkPublisherClient;
import de.milaro.core.pojop.PublisherClient;
import de.milaro.core.pojop.PublisherClientProxy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Connects to a remote tuplespace through a network proxy. It makes sure the shared
 * "informationprovider" multikey map exists for the given id.
 */
public abstract class TuplespaceInformationProvider {
  private static final Logger LOGGER = LogManager.getLogger(TuplespaceInformationProvider.class);
  protected Tuplespace space;
  //TODO make it one map allowing multiple information providers working concurrently and asynchronously
  //but use only one multikey map, use primary key/secondary key mechanism to distinguish producers
  protected TuplespaceMultikeyMap map;
  private static final String MAP_NAME = "informationprovider";

  public TuplespaceInformationProvider(Tree id, String host, int port) throws TuplespaceException {
    //create tuplespace proxy
    try {
      // Proxy creation failure is rethrown as TuplespaceException, keeping the cause.
      space = PublisherClientProxy.createProxy(Tuplespace.class, new NetworkPublisherClient(host, port));
    } catch (PublisherClient.PublisherClientException e) {
      throw new TuplespaceException("error while creating NetworkProxy", e);
    }
    map = new TuplespaceMultikeyMap(space, MAP_NAME, id);

    //initialize map if not present
    if (!map.isPresent()) {
      LOGGER.warn("WARNING: information provider map \"" + id + "\" not found, generating new one");
      map.initMap();
    }
  }
}
