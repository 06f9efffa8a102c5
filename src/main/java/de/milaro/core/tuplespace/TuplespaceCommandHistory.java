/*
 * Collects command-history entries from the tuplespace into a list sorted newest first. getHistory
 * scans, without removing them, the tuples <":command-history-queue-elem", id, ?, entry>. In each,
 * entry is a struct holding the command at index 0 and a long time at index 1. Each tuple is
 * wrapped in a Command, and the list is sorted by time.
 */
package de.milaro.core.tuplespace;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.exception.DeserializableException;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * reads the command history entries stored in the tuplespace
 * and returns them sorted by time, newest first.
 */
public class TuplespaceCommandHistory {
  private static final Logger LOGGER = LogManager.getLogger(TuplespaceCommandHistory.class);

  private final Tuplespace space;

  public static class Command {
    private final Tree id;
    private final Tree command;
    private final long time;

    public Command(Tree id, Tree command, long time) {
      this.id = id;
      this.command = command;
      this.time = time;
    }

    public Tree getId() {
      return id;
    }

    public Tree getCommand() {
      return command;
    }

    public long getTime() {
      return time;
    }
  }

  public TuplespaceCommandHistory(Tuplespace space) {
    this.space = space;
  }

  public List<Command> getHistory(Tree id) throws TuplespaceException {
    // A null id becomes the "?" wildcard, so entries of every id are returned.
    if (id == null) id = new LeafNode("?");

    InnerNode pattern = new InnerNode(new LeafNode(":command-history-queue-elem"),
        id, new LeafNode("?"), new LeafNode("?"));
    List<Tree> list = space.scan(pattern);

    Command[] commands = new Command[list.size()];
    int i = 0;
    for (Tree e : list) {
      InnerNode exp = (InnerNode) e;
      // Taken from the matched tuple itself, since the pattern id may be the wildcard.
      Tree id_ = exp.getSubTree(1);
      Tree entry = exp.getSubTree(3);
      if (!(entry instanceof InnerNode)) {
        LOGGER.warn("Warning: " + entry + " is not a Struct", new Exception("Warning: " + entry + " is not a Struct"));
        // A skipped tuple leaves its slot null; i only advances on success, so all null slots sit
        // at the end of the array.
        continue;
      }

      InnerNode en = (InnerNode) entry;
      long time;
      try {
        time = en.getSubTree(1).getAsLong();
      } catch (DeserializableException e1) {
        LOGGER.warn(e1, e1);
        continue;
      }
      Command c = new Command(id_, en.getSubTree(0), time);
      commands[i++] = c;
    }
    // newest first, skipped (null) slots last
    Arrays.sort(commands, new Comparator<Command>() {

      @Override
      public int compare(Command o1, Command o2) {
        // A larger time sorts first and null slots sort last; for example times 5, 9 and a null
        // slot become 9, 5, null.
        if (o1 != null && o2 != null) {
          if (o1.time > o2.time) return -1;
          if (o1.time < o2.time) return 1;
        } else {
          if (o1 == null && o2 != null) return 1;
          if (o1 != null && o2 == null) return -1;
        }
        return 0;
      }
    });
    LinkedList<Command> result = new LinkedList<TuplespaceCommandHistory.Command>();

    // Drops the null slots left by skipped tuples.
    for (Command c : commands) {
      if (c != null) result.add(c);
    }

    return result;
  }

}
