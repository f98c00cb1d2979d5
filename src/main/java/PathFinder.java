/*
 * Finds a walking route over the map's cell grid (A* search). The grid is the caller's own
 * array of blocked flags, indexed y*width+x, and is read live, so cells blocked or freed after
 * setGrid count at the next findPath. A route is a list of cell indices y*width+x with the goal
 * first and the start cell last; the walkers step from index length-2 down to 0.
 */
final class PathFinder {
    private int width;
    private int height;
    private byte[] grid;
    private int straightCost;
    private int diagonalCost;
    /** A cell is walkable when its grid value equals this. */
    private int freeValue;
    /** 4: straight steps only; 8: diagonal steps too. */
    private int directions;

    /** Cost from the start, the cell each cell was reached from, and 0 new / 1 open / 2 closed. */
    private int[] cost;
    private int[] estimate;
    private int[] from;
    private byte[] state;
    /** Open cells as a binary heap ordered by estimate; heapIndex[cell] is its place in it. */
    private int[] heap;
    private int[] heapIndex;
    private int heapSize;

    private short[] path;
    private int pathLength;

    private static final int[] STEP_X = {1, -1, 0, 0, 1, 1, -1, -1};
    private static final int[] STEP_Y = {0, 0, 1, -1, 1, -1, 1, -1};

    /**
     * w by h cells, blocked flags in grid (y*w+x); straight and diagonal step costs; the value
     * of a walkable cell; 4 or 8 directions.
     */
    public void setGrid(int w, int h, byte[] grid, int straightCost, int diagonalCost, int freeValue, int directions) {
        this.width = w;
        this.height = h;
        this.grid = grid;
        this.straightCost = straightCost;
        this.diagonalCost = diagonalCost;
        this.freeValue = freeValue;
        this.directions = directions < 8 ? 4 : 8;
        int cells = w * h;
        cost = new int[cells];
        estimate = new int[cells];
        from = new int[cells];
        state = new byte[cells];
        heap = new int[cells];
        heapIndex = new int[cells];
        path = new short[cells];
        pathLength = 0;
    }

    /**
     * Plans a route from (startX, startY) to (goalX, goalY). The start cell may be blocked (the
     * walker stands on it); every other cell of the route, the goal included, must be walkable.
     * Diagonal steps are not taken past a blocked corner. With no route, or a point off the grid,
     * the length is 0; when start and goal are the same cell it is 1. Both callers pass 1 as
     * mode, whose meaning they do not show; it is not used.
     */
    public void findPath(int startX, int startY, int mode, int goalX, int goalY) {
        pathLength = 0;
        if (!inGrid(startX, startY) || !inGrid(goalX, goalY)) {
            return;
        }
        int start = startY * width + startX;
        int goal = goalY * width + goalX;
        if (start != goal && !isFree(goalX, goalY)) {
            return;
        }
        for (int i = 0; i < state.length; i++) {
            state[i] = 0;
        }
        heapSize = 0;
        cost[start] = 0;
        from[start] = -1;
        open(start, distance(startX, startY, goalX, goalY));
        while (heapSize > 0) {
            int cell = pop();
            if (cell == goal) {
                for (int c = goal; c != -1; c = from[c]) {
                    path[pathLength++] = (short) c;
                }
                return;
            }
            state[cell] = 2;
            int x = cell % width;
            int y = cell / width;
            for (int d = 0; d < directions; d++) {
                int nx = x + STEP_X[d];
                int ny = y + STEP_Y[d];
                if (!inGrid(nx, ny) || !isFree(nx, ny)) {
                    continue;
                }
                if (d >= 4 && (!isFree(nx, y) || !isFree(x, ny))) {
                    continue;
                }
                int next = ny * width + nx;
                if (state[next] == 2) {
                    continue;
                }
                int newCost = cost[cell] + (d < 4 ? straightCost : diagonalCost);
                if (state[next] == 1 && newCost >= cost[next]) {
                    continue;
                }
                cost[next] = newCost;
                from[next] = cell;
                open(next, newCost + distance(nx, ny, goalX, goalY));
            }
        }
    }

    /** The last route's cells, goal first; only the first getPathLength() entries are valid. */
    public short[] getPath() {
        return path;
    }

    public int getPathLength() {
        return pathLength;
    }

    private boolean inGrid(int x, int y) {
        return x >= 0 && y >= 0 && x < width && y < height;
    }

    private boolean isFree(int x, int y) {
        return grid[y * width + x] == freeValue;
    }

    /** The cheapest cost between two cells with no walls in the way. */
    private int distance(int x1, int y1, int x2, int y2) {
        int dx = Math.abs(x1 - x2);
        int dy = Math.abs(y1 - y2);
        if (directions == 4) {
            return (dx + dy) * straightCost;
        }
        int diagonal = Math.min(dx, dy);
        return diagonal * diagonalCost + (dx + dy - 2 * diagonal) * straightCost;
    }

    /** Adds the cell to the heap, or moves it up after its estimate dropped. */
    private void open(int cell, int value) {
        estimate[cell] = value;
        int i;
        if (state[cell] == 1) {
            i = heapIndex[cell];
        } else {
            state[cell] = 1;
            i = heapSize++;
        }
        while (i > 0 && estimate[heap[(i - 1) >> 1]] > value) {
            heap[i] = heap[(i - 1) >> 1];
            heapIndex[heap[i]] = i;
            i = (i - 1) >> 1;
        }
        heap[i] = cell;
        heapIndex[cell] = i;
    }

    private int pop() {
        int top = heap[0];
        int last = heap[--heapSize];
        int i = 0;
        while (true) {
            int child = 2 * i + 1;
            if (child >= heapSize) {
                break;
            }
            if (child + 1 < heapSize && estimate[heap[child + 1]] < estimate[heap[child]]) {
                child++;
            }
            if (estimate[heap[child]] >= estimate[last]) {
                break;
            }
            heap[i] = heap[child];
            heapIndex[heap[i]] = i;
            i = child;
        }
        heap[i] = last;
        heapIndex[last] = i;
        return top;
    }
}
