/*
 * Immutable 2D coordinate pair, produced by MercatorProjection and read by Bounds and QuadTree.
 */
package app.geometry;

public class Point
{
    public final double x;
    public final double y;

    public Point(double x, double y)
    {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString()
    {
        return "Point{" +
                "x=" + x +
                ", y=" + y +
                '}';
    }
}
