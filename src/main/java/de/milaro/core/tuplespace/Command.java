package de.milaro.core.tuplespace;

/**
 * command option in tuplespace write and take operations.
 * write: add tuple to tuplespace.
 * take: remove tuple from tuplespace.
 */
public enum Command {
  /**
   * Carried by TuplespaceEvent notifications to tell whether a write or a take changed the space.
   */
  WRITE,  //add tuple to tuplespace
  TAKE    //remove tuple from tuplespace
}
