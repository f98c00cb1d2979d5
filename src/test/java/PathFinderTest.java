/*
 * Checks PathFinder on a 6x6 grid of bytes indexed y*N+x, where -1 marks a blocked cell. A route
 * comes back goal first and start last, using only neighbouring steps onto free cells, and no
 * diagonal cuts past a blocked corner.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PathFinderTest {
    private static final int N = 6;

    /** Cells blocked as initMap/setCell mark them: -1 blocked, 0 free, indexed y*N+x. */
    private static PathFinder finder(byte[] cells) {
        PathFinder f = new PathFinder();
        f.setGrid(N, N, cells, 10, 14, 0, 8);
        return f;
    }

    @Test
    public void routeGoesAroundBlockedCellsGoalFirst() {
        byte[] cells = new byte[N * N];
        for (int y = 0; y < N - 1; y++) {
            cells[y * N + 3] = -1; // a wall at x=3 with a gap at the bottom row
        }
        // The route must still end on this start cell even though it is blocked.
        cells[0] = -1; // the walker's own cell is blocked under it
        PathFinder f = finder(cells);
        f.findPath(0, 0, 1, 5, 0);
        short[] path = f.getPath();
        int len = f.getPathLength();
        assertEquals(5, path[0]);
        assertEquals(0, path[len - 1]);
        for (int i = 0; i < len - 1; i++) {
            int ax = path[i] % N, ay = path[i] / N, bx = path[i + 1] % N, by = path[i + 1] / N;
            assertTrue("steps are to neighbours", Math.abs(ax - bx) <= 1 && Math.abs(ay - by) <= 1);
            assertEquals("no step onto a blocked cell", 0, cells[path[i]]);
            assertTrue("no diagonal past a blocked corner", cells[ay * N + bx] == 0 && cells[by * N + ax] == 0);
        }
        // Traced: (5,0),(4,1),(4,2),(4,3),(4,4),(4,5),(3,5), since (4,4) to (3,5) would cut the
        // blocked corner (3,4). Then (2,5),(1,4),(1,3),(1,2),(1,1),(0,0) follow, giving 13 cells.
        assertEquals("through the gap at (3,5), the shortest way", (N - 1) * N + 3, path[6]);
        assertEquals(13, len);
    }

    @Test
    public void walledOffGoalGivesNoRouteAndTheGridIsReadLive() {
        byte[] cells = new byte[N * N];
        PathFinder f = finder(cells);
        f.findPath(0, 0, 1, 4, 4);
        assertTrue(f.getPathLength() > 0);
        // These walls enclose the block from (4,4) to (5,5). They are written into the same array
        // after setGrid, so the next search has to see them.
        for (int y = 3; y < N; y++) {
            cells[y * N + 3] = -1;
        }
        for (int x = 3; x < N; x++) {
            cells[3 * N + x] = -1;
        }
        f.findPath(0, 0, 1, 4, 4);
        assertEquals(0, f.getPathLength());
        // A goal on a blocked cell yields no route.
        f.findPath(0, 0, 1, 3, 3); // a blocked goal
        assertEquals(0, f.getPathLength());
    }
}
