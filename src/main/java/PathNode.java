/**
 * One tile of Enemy.findPath's search: the tile, the node it was reached from, the steps taken so
 * far and the cost the search ranks by, steps plus the distance left to the goal.
 */
final class PathNode
{
	int x, y;
	int steps;
	int cost;
	PathNode parent;

	PathNode(PathNode parent, int x, int y, int steps, int goalX, int goalY)
	{
		this.parent = parent;
		this.x = x;
		this.y = y;
		this.steps = steps;
		cost = steps + Math.abs(x - goalX) + Math.abs(y - goalY);
	}

	final boolean isAt(int x, int y)
	{
		return this.x == x && this.y == y;
	}
}
