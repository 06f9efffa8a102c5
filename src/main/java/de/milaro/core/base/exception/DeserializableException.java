/*
 * Checked exception that keeps the Tree which could not be unmarshalled, so that toString can
 * report it.
 */
package de.milaro.core.base.exception;

import de.milaro.core.base.abstracttree.Tree;

public class DeserializableException extends Exception{

    private final Tree tree;

    public DeserializableException(Tree tree) {
        this.tree = tree;
    }

    public DeserializableException(Tree tree, String message) {
        super(message);
        this.tree = tree;
    }

    public DeserializableException(Tree tree, Throwable cause) {
        super(cause);
        this.tree = tree;
    }

    public DeserializableException(Tree tree, Throwable cause, String message) {
        super(message, cause);
        this.tree = tree;
    }

    @Override
    public String toString() {
        // Quotes the tree and appends the reason only when a message exists, so the one-argument
        // constructor yields just the quoted-tree sentence.
        return "Could not unmarshall an object from the given Tree \"" + tree + "\"" +
                (this.getMessage() != null ? " (Reason: " + this.getMessage() + ")" : "");
    }
}
