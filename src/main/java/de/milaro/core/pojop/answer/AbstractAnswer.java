/*
 * Writes a reply of one of six kinds to a stream. The constructors fix the kind and whatever it
 * carries: a tree, raw bytes, an event with its ID and filter, or an error message with an
 * optional exception. writeTo turns OK and Quit into ":ok", passes an S-expression through, wraps
 * an event under ":event" and builds an ":error" node for Error. It then writes that tree,
 * prefixed with the request id if one is given. Bytes go out unchanged. Only Quit asks for the
 * session to end.
 */
package de.milaro.core.pojop.answer;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.abstracttree.writer.SExpressionWriter;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A class for basic functionality of an answer.
 */
public class AbstractAnswer implements Answer {

    public enum Type {
        SExpression, Bytes, Error, OK, Quit, Event
    }

    private final Type type;
    private Tree expression, ID, filter;
    private byte[] bytes;

    public Type getType() {
        return type;
    }

    /**
     * Always true here. It is passed to Tree.fromObject for the exception's type and for the
     * exception itself.
     */
    private boolean explicit = true;
    private String errorMessage;
    private Throwable throwable;





    public AbstractAnswer(Type type, Tree expression) {
        this(type, expression, null, null);
    }

    public AbstractAnswer(Type type, Tree expression, Tree ID, Tree filter) {
        this.type = type;
        this.expression = expression;
        this.ID = ID;
        this.filter = filter;
    }

    public AbstractAnswer(Type type) {
        this(type, null);
    }

    public AbstractAnswer(String errorMessage) {
        this(Type.Error, null);
        this.errorMessage = errorMessage;
    }

    public AbstractAnswer(Throwable throwable) {
        this(Type.Error, null);
        // getMessage may return null, so writeTo then writes the fixed "unexpected unknown error"
        // text instead.
        this.errorMessage = throwable.getMessage();
        this.throwable = throwable;
    }

    public AbstractAnswer(String errorMessage, Throwable throwable) {
        this(Type.Error, null);
        this.errorMessage = errorMessage;
        this.throwable = throwable;
    }

    public AbstractAnswer(Tree expression) {
        this(Type.SExpression, expression);
    }

    public AbstractAnswer(byte[] bytes) {
        this(Type.Bytes);
        this.bytes = bytes;
    }


    @Override
    public void writeTo(OutputStream out, Tree id) throws IOException {
        Tree result = null;

        switch (type) {
            case OK:
                result = new LeafNode(":ok");
                break;
            // The raw bytes are written directly and result stays null. The id is therefore
            // ignored and no S-expression follows.
            case Bytes:
                out.write(bytes);
                break;
            case SExpression:
                result = expression;
                break;
            case Quit:
                result = new LeafNode(":ok");
                break;
            case Event:
                // Event answers keep the order ID, event expression, filter after the ":event"
                // marker.
                result = new InnerNode(new LeafNode(":event"), ID, expression, filter);
                break;
            // Reached only by Error. The node holds ":error", then the exception type if there is
            // an exception, then the message, then the exception itself.
            default:
                InnerNode errorExpression = new InnerNode(new LeafNode(":error"));
                if (throwable != null) {
                    errorExpression.add(Tree.fromObject(new de.milaro.core.base.type.Type(throwable.getClass()),
                            explicit));
                }
                errorExpression.add(errorMessage != null ? Tree.fromObject(errorMessage)
                        : new LeafNode("unexpected unknown error occurred"));
                if (throwable != null) {
                    errorExpression.add(Tree.fromObject(throwable, explicit));
                }
                result = errorExpression;
        }

        // result is null only for Bytes, which has already been written.
        if (result != null) {
            if (id != null) {
                // With an id, the written tree is the id followed by the result, so the receiver
                // can match the reply to its request.
                result = new InnerNode(id, result);
            }

            SExpressionWriter.writeSExpression(result, out, false, true);
        }
    }

    @Override
    public boolean isEndOfSessionRequested() {
        return type == Type.Quit;
    }
}
