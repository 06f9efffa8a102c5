package de.milaro.core.tuplespace;

import de.milaro.core.base.abstracttree.Tree;

/**
 * exception class denoting a tuplespace-specific exception (operation fault),
 * thrown from tuplespace-operations and handled further up the abstraction/IPC levels.
 *
 */
public class TuplespaceException extends Exception {
  /**
   * Keep unchanged so serialized instances stay compatible.
   */
  private static final long serialVersionUID = -283003043783627369L;

  /**
   * Null unless one of the constructors taking a Tree set it.
   */
  private Tree causingExpression;

  public TuplespaceException() {
    //noop
  }

  /**
   * @param message
   */
  public TuplespaceException(String message) {
    super(message);
  }

  /**
   * @param message
   * @param cause
   */
  public TuplespaceException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * @param cause
   */
  public TuplespaceException(Throwable cause) {
    super(cause);
  }

  /**
   * Leaves message and cause null; only the causing expression is recorded.
   */
  public TuplespaceException(Tree causingExpression) {
    this.causingExpression = causingExpression;
  }

  public TuplespaceException(String message, Tree causingExpression) {
    super(message);
    this.causingExpression = causingExpression;
  }

  public TuplespaceException(String message, Throwable cause, Tree causingExpression) {
    super(message, cause);
    this.causingExpression = causingExpression;
  }

  public TuplespaceException(Throwable cause, Tree causingExpression) {
    super(cause);
    this.causingExpression = causingExpression;
  }

  public Tree getCausingExpression() {
    return causingExpression;
  }
}
