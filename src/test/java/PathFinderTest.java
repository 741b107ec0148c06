import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** The walk's search, with the costs Actor gives it: straight and diagonal 10, a turn 5, four neighbours. */
public class PathFinderTest {
    @Test
    public void stepsUpCostNoTurn() {
        PathFinder finder = new PathFinder();
        finder.init(3, 4, new byte[12], 10, 10, 5, 4);
        finder.search(0, 3, 0, 2, 0);
        // from the target back: along the top row, then down the left column, one turn in all
        int[] path = new int[finder.getPathLength() * 2];
        for (int i = 0; i < finder.getPathLength(); i++) {
            path[2 * i] = finder.getPathX(i);
            path[2 * i + 1] = finder.getPathY(i);
        }
        assertArrayEquals(new int[] {2, 0, 1, 0, 0, 0, 0, 1, 0, 2, 0, 3}, path);
    }
}
