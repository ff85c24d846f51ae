/*
 * Sorted map over a tree of h_2 nodes that carry RED or BLACK colors, ordered only by the given
 * Comparator. Lookups walk down from the root; v and B wrap a new root in a new PersistentTreeMap
 * and never reassign this instance's root. TreeBuilder creates a tree in one pass from sorted
 * keys: it splits the key count into power-of-two runs, appends one spine node or two per run
 * linked through t(), and hangs a perfect right subtree under each spine node.
 */
package persistent.sortedmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import persistent.sortedmap.c_2;
import persistent.sortedmap.d_2;
import persistent.sortedmap.f_2;
import persistent.sortedmap.g_2;
import persistent.sortedmap.h_2;
import persistent.sortedmap.i_2;
import persistent.sortedmap.j_2;

public class PersistentTreeMap extends c_2 {
  /**
   * An empty tree is an h_2 whose isEmpty() is true (build falls back to g_2.i()), not null,
   * because findNode, size and isEmpty call it directly.
   */
  private h_2 root;
  private Comparator comparator;

  private PersistentTreeMap(h_2 root, Comparator comp) {
    this.root = root;
    comparator = comp;
  }

  // Create a tree from a list of keys; the list is sorted in place first.
  public static PersistentTreeMap fromSortedList(List keys,
                                                 Map valueMap,
                                                 c_2.a_2.a_3 keyMapper,
                                                 Comparator comp) {
    return TreeBuilder.build(
        keys,
        valueMap,
        keyMapper,
        comp);
  }

  // Conventional way to construct a Persistent Tree.
  public static PersistentTreeMap fromMap(Map map, Comparator comp) {
    // The key set is copied into a new ArrayList so the sort inside build does not touch the
    // caller's map.
    return TreeBuilder.build(
        new ArrayList(map.keySet()),
        map,
        c_2.a_2.d(),
        comp);
  }

  /**
   * Binary search from the root: smaller keys go to c() and larger keys to e(); reaching an empty
   * node returns null, which callers read as an absent key.
   */
  private h_2 findNode(Object key) {
    h_2 treeNode = root;
    while (!treeNode.isEmpty()) {
      final int cmp = comparator.compare(key, treeNode.getKey());

      if (cmp < 0) {
        treeNode = treeNode.c();
      } else if (cmp == 0) {
        return treeNode;
      } else {
        treeNode = treeNode.e();
      }
    }

    return null;
  }

  @Override
  public Iterator A(Object start) {
    return new d_2(
        root,
        start,
        comparator,
        false);
  }


  // Just remove a key from a tree, return the new tree.
  // Even returns the same tree if there's no need to create a new object.
  @Override
  public c_2 B(Object key) {

    if (!g(key)) {
      return this;
    }

    // For a present key, the result of d goes through a(...) with BLACK as its color argument and
    // is wrapped in a new map that shares this comparator.
    final h_2 newRoot =
        root.d(key, comparator).
            a(null, null, h_2.a_2.BLACK, null, null);

    return new PersistentTreeMap(newRoot, comparator);
  }

  @Override
  public boolean g(Object key) {
    return findNode(key) != null;
  }

  @Override
  public boolean isEmpty() {
    return root.isEmpty();
  }

  @Override
  public Iterator iterator() {
    return new d_2(root, null, comparator, false);
  }

  @Override
  public Object n(Object key) {
    final h_2 node = findNode(key);
    // A null result means either the key is absent or it maps to null; g tells the two cases
    // apart.
    return node != null ? node.getValue() : null;
  }

  @Override
  public Comparator q() {
    return comparator;
  }

  @Override
  public Object r() {
    return root.h().getKey();
  }

  @Override
  public Object s() {
    return root.g().getKey();
  }

  @Override
  public int size() {
    return root.size();
  }

  @Override
  public c_2 v(Object key, Object value) {
    // There is no early return here, unlike B: every call allocates a new map, even when the key
    // already holds this value.
    final h_2 newRoot =
        root.b(key, value, comparator).
            a(null, null, h_2.a_2.BLACK, null, null);

    return new PersistentTreeMap(newRoot, comparator);
  }


  /*
   * Helper class that sorts a list of keys and then builds a new Tree from it
   * in a single pass.
   */
  private static class TreeBuilder {
    /**
     * head is the first spine node appended (the largest index) and tail is the most recent one.
     */
    private j_2 head;
    private j_2 tail;
    private final List keys;

    private final Map valueMap;
    private final c_2.a_2.a_3 keyMapper;

    private TreeBuilder(List keys, Map valueMap,
                        c_2.a_2.a_3 keyMapper) {

      this.keys = keys;
      this.valueMap = valueMap;
      this.keyMapper = keyMapper;
    }

    /**
     * Builds keys[start .. start+size-1] with the middle key as root. Callers pass length - 1
     * where length is a power of two, so size is 0 or odd, size = 2m + 1, and each half gets m
     * keys; for example, size 3 from start 5 puts keys[6] at the root with keys[5] and keys[7]
     * below it.
     */
    private h_2 buildSubtree(int start, int size) {
      if (size == 0) {
        return g_2.i();
      }

      if (size == 1) {
        final Object key = keys.get(start);

        return new f_2(
            key,
            lookupValue(key),
            null, null);
      }

      int m = size / 2;
      int mid = start + m;

      final h_2 left = buildSubtree(
          start,
          m);

      final h_2 right = buildSubtree(
          mid + 1,
          m);

      final Object key = keys.get(mid);

      return new f_2(
          key,
          lookupValue(key),
          left, right);
    }

    public static PersistentTreeMap build(List keys,
                                          Map valueMap,
                                          c_2.a_2.a_3 keyMapper,
                                          Comparator comparator) {

      TreeBuilder tb = new TreeBuilder(
          keys,
          valueMap,
          keyMapper);

      // Every index used below assumes ascending order, so the sort must come first; it reorders
      // the caller's list.
      Collections.sort(keys, comparator);

      int restSize = keys.size();

      // restSize counts the keys not yet placed, and each run takes indices from the end downward.
      // The runs add up to exactly n: with n + 1 = 2^exp + mask, clear bits give 2^bit and set
      // bits give 2·2^bit, for a total of 2^exp - 1 + mask = n.
      for (RunEntry e : new PowerOfTwoRuns(keys.size())) {
        restSize -= e.length;

        // For n = 6, n + 1 = 7 gives two red runs of lengths 2 and 1. The spine becomes keys[4]
        // black over keys[5], keys[2] red over keys[3], keys[1] black, then keys[0] red.
        if (e.black) {
          tb.appendNode(
              h_2.a_2.BLACK,
              e.length,
              restSize);
        } else {

          /*
           * Append a black run, then a red run built from the keys before it.
           */
          tb.appendNode(
              h_2.a_2.BLACK,
              e.length,
              restSize);

          restSize -= e.length;

          tb.appendNode(
              h_2.a_2.RED,
              e.length,
              restSize);
        }
      }

      // An empty key list yields no runs, so head stays null and the map gets the empty node
      // g_2.i().
      return new PersistentTreeMap(
          tb.head != null ? tb.head : g_2.i(),
          comparator);
    }

    /**
     * Uses keys[restSize] as the node and the length - 1 keys after it as its right subtree,
     * leaving the left side null; RED picks i_2 and any other color picks f_2.
     */
    private void appendNode(h_2.a_2 color, int length, int restSize) {
      final h_2 right = buildSubtree(
          restSize + 1,
          length - 1);

      final Object key = keys.get(restSize);
      final j_2 node;

      if (color == h_2.a_2.RED) {
        node = new i_2(key, lookupValue(key), null, right);
      } else {
        node = new f_2(key, lookupValue(key), null, right);
      }

      // The first node becomes both head and tail; each later node is attached to the previous
      // tail through t().
      if (head == null) {
        head = node;
        tail = node;
      } else {
        tail.t(node);
        tail = node;
      }
    }

    private Object lookupValue(Object key) {
      // The value is looked up under keyMapper.a(key), not the key itself, so the mapper must turn
      // a key into the form valueMap is keyed by.
      return valueMap.get(keyMapper.a(key));
    }


    /*
     * Splits size + 1 into descending powers of two: a zero bit yields a single
     * black run, a one bit yields a black run followed by a red run.
     */
    static class PowerOfTwoRuns implements Iterable<RunEntry> {
      private final int exponent;
      private long mask;

      public PowerOfTwoRuns(int inputSize) {
        // Works on n + 1: exponent is its highest set bit and mask keeps the bits below it, so n =
        // 6 gives 7, exponent 2 and mask 3.
        inputSize += 1;
        this.exponent = (int)Math.floor(
            Math.log(inputSize) / Math.log(2));

        long d = (long)Math.pow(2, exponent) - 1;
        this.mask = d & inputSize;
      }

      public Iterator<RunEntry> iterator() {
        return new Iterator<RunEntry>() {
          // Bits run from exponent - 1 down to 0, so runs come longest first and the top bit
          // itself never forms a run.
          private int bit = exponent - 1;


          @Override
          public RunEntry next() {
            final long r = mask & (1 << bit);
            final RunEntry entry = new RunEntry();

            // A clear bit marks a single black run and a set bit marks a black-plus-red pair, each
            // 2^bit keys long.
            entry.black = r == 0;
            entry.length = (int)Math.pow(2, bit);

            bit--;

            return entry;
          }

          @Override
          public boolean hasNext() {
            return bit >= 0;
          }

          @Override
          public void remove() {}
        };
      }
    }

    /**
     * One run: its length, and whether build appends only a black node for it.
     */
    static class RunEntry {
      public boolean black;
      public int length;
    }
  }
}
