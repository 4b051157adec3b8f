/*
 * Point quadtree that stores items in leaf sets and answers rectangular range queries. Insertion
 * descends by comparing each point with the node's center. A leaf holding more than 50 items below
 * depth 40 splits into four children and pushes its items down, after which the split node holds
 * none. search skips nodes whose bounds do not intersect the query, takes a whole leaf when the
 * query covers it, and otherwise tests each item's point.
 */
package app.quadtree;

import app.geometry.Bounds;
import app.geometry.Point;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class QuadTree<T extends QuadTree.Item>
{
    /**
     * The point is read at insert, again when a leaf splits, and at search time, so it should not
     * change while the item is stored.
     */
    public interface Item
    {
        public Point getPoint();
    }

    /**
     * Bounds of the area tracked by this node.
     */
    private final Bounds bounds;

    /**
     * Depth of the node
     */
    private final int depth;

    /**
     * Child nodes.
     */
    private List<QuadTree<T>> children = null;

    /**
     * Items at this node.
     */
    private Set<T> items;

    public QuadTree(double minX, double maxX, double minY, double maxY)
    {
        this(new Bounds(minX, maxX, minY, maxY));
    }

    private QuadTree(double minX, double maxX, double minY, double maxY, int depth)
    {
        this(new Bounds(minX, maxX, minY, maxY), depth);
    }

    public QuadTree(Bounds bounds)
    {
        this(bounds, 0);
    }

    private QuadTree(Bounds bounds, int depth)
    {
        this.bounds = bounds;
        this.depth = depth;
    }

    /**
     * Child order is relied on by insert: index 0 is low x and low y, 1 is high x and low y, 2 is
     * low x and high y, 3 is high x and high y.
     */
    private void split()
    {
        children = new ArrayList<QuadTree<T>>(4);
        children.add(new QuadTree<T>(bounds.minX, bounds.centerX, bounds.minY, bounds.centerY, depth + 1));
        children.add(new QuadTree<T>(bounds.centerX, bounds.maxX, bounds.minY, bounds.centerY, depth + 1));
        children.add(new QuadTree<T>(bounds.minX, bounds.centerX, bounds.centerY, bounds.maxY, depth + 1));
        children.add(new QuadTree<T>(bounds.centerX, bounds.maxX, bounds.centerY, bounds.maxY, depth + 1));

        // Clearing items leaves this node without items; since children is already set, each
        // reinsertion goes to a child.
        Set<T> oldItems = this.items;
        items = null;

        for (T item : oldItems)
        {
            this.insert(item.getPoint().x, item.getPoint().y, item);
        }
    }


    public void insert(T item)
    {
        Point p = item.getPoint();
        // Points outside the root bounds are dropped without notice; points on an edge are
        // accepted.
        if (bounds.contains(p.x, p.y))
        {
            insert(p.x, p.y, item);
        }
    }

    private void insert(double x, double y, T item)
    {
        if (children != null)
        {
            // A point exactly on a center line goes to the higher side; with center (50,50), the
            // point (50,10) goes to child 1.
            if (y < bounds.centerY)
            {
                if (x < bounds.centerX)
                {
                    children.get(0).insert(x, y, item);
                }
                else
                {
                    children.get(1).insert(x, y, item);
                }
            }
            else
            {
                if (x < bounds.centerX)
                {
                    children.get(2).insert(x, y, item);
                }
                else
                {
                    children.get(3).insert(x, y, item);
                }
            }
            return;
        }

        if (items == null)
        {
            items = new HashSet<T>();
        }

        // A set, so adding an item already present in this leaf keeps one copy, judged by equals
        // and hashCode.
        items.add(item);

        // Splits on the 51st item; the depth cap of 40 ends the recursion when more than 50 items
        // share one point.
        if (items.size() > 50 && depth < 40)
        {
            split();
        }
    }

    /**
     * Drops all children and empties this node's items; bounds and depth stay as they were.
     */
    public void clear()
    {
        this.children = null;
        if (items != null)
        {
            items.clear();
        }
    }

    public Collection<T> search(Bounds bounds)
    {
        final List<T> results = new ArrayList<T>();
        search(bounds, results);
        return results;
    }

    private void search(Bounds bounds, final Collection<T> results)
    {

        if (!this.bounds.intersects(bounds))
        {
            return;
        }

        if (children != null)
        {
            for (QuadTree<T> child : children)
            {
                child.search(bounds, results);
            }

            // leaf with items
        }
        else if (items != null)
        {
            // A leaf lying fully inside the query is added whole without testing its items, e.g.
            // leaf (0,50,0,50) under query (0,100,0,100).
            if (bounds.contains(this.bounds))
            {
                results.addAll(items);
            }
            else
            {
                for (T item : items)
                {
                    // Inclusive point test, so items lying on the query's edge are returned.
                    if (bounds.contains(item.getPoint()))
                    {
                        results.add(item);
                    }
                }
            }
        }
    }
}
