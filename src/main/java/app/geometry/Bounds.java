/*
 * Immutable axis-aligned rectangle with a precomputed center, used for point and rectangle tests;
 * the constructor takes minX, maxX, minY, maxY in that order.
 */
package app.geometry;

public class Bounds
{
    public final double minX;
    public final double minY;
    public final double maxX;
    public final double maxY;
    public final double centerX;
    public final double centerY;

    public Bounds(double minX, double maxX, double minY, double maxY)
    {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
        this.centerX = (minX + maxX) / 2;
        this.centerY = (minY + maxY) / 2;
    }

    public boolean contains(double x, double y)
    {
        // Edges are inclusive, so a point lying on any edge counts as inside.
        return minX <= x && x <= maxX && minY <= y && y <= maxY;
    }

    public boolean contains(Point point)
    {
        return contains(point.x, point.y);
    }

    public boolean contains(Bounds bounds)
    {
        return bounds.minX >= this.minX && bounds.maxX <= this.maxX &&
                bounds.minY >= this.minY && bounds.maxY <= this.maxY;
    }

    public boolean intersects(Bounds other)
    {
        return intersects(other.minX, other.maxX, other.minY, other.maxY);
    }

    public boolean intersects(double minX, double maxX, double minY, double maxY)
    {
        // Uses strict comparisons, so touching edges do not count: for x ranges [0,10] and
        // [10,20], 10 < 10 is false and the result is false.
        return this.minX < maxX && minX < this.maxX && this.minY < maxY && minY < this.maxY;
    }
}
