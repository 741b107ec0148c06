/**
 * Finds a route across a grid of cells with A*, for maps of at most 5000 cells. init stores the
 * grid, the move costs and how many neighbours to try, and allocates the per-cell arrays, so it
 * must run before search. search keeps its open list as a doubly linked list in openPrev and
 * openNext, sorted by cost plus estimate. It marks expanded cells with -1 in costSoFar and records
 * each cell's parent. Afterwards getPathLength, getPathX and getPathY read the result cell by
 * cell, with index 0 being the target.
 */
final class PathFinder
{
    /**
     * Column and row step pairs per direction: 0 is row -1, 1 row +1, 2 column -1, 3 column +1, 4
     * both -1, 5 column +1 row -1, 6 column -1 row +1, 7 both +1. With neighborCount 4 only the
     * first four are tried.
     */
    private static int[] neighborOffsets;
    private short[] parents;
    private short[] openPrev;
    private short[] openNext;
    /**
     * Cost from the start per cell index, kept as short; -1 marks a cell already expanded, which
     * the neighbour loop then skips.
     */
    private short[] costSoFar;
    private short[] heuristic;
    private int straightCost;
    private int diagonalCost;
    private int turnPenalty;
    private int neighborCount;
    private int mapWidth;
    private int mapHeight;
    private byte[] blockGrid;
    private int blockMask;
    /**
     * Cell indices of the found path; pathLength is the last used slot, or -1 when the last search
     * found no path.
     */
    private short[] pathCells;
    private int pathLength;
    /**
     * Index of the open cell with the lowest cost plus estimate, or -1 when the open list is
     * empty.
     */
    private int openHead;
    private boolean ready;
    
    static {
        PathFinder.neighborOffsets = new int[] { 0, -1, 0, 1, -1, 0, 1, 0, -1, -1, 1, -1, -1, 1, 1, 1 };
    }
    
    public PathFinder() {
        this.ready = false;
    }
    
    public final void init(final int width, final int height, final byte[] blockGrid, final int straightCost, final int diagonalCost, final int turnPenalty, final int neighborCount) {
        this.mapWidth = width;
        this.mapHeight = height;
        this.blockGrid = blockGrid;
        // A mask of -1 makes any nonzero byte in blockGrid a wall.
        this.blockMask = -1;
        this.straightCost = straightCost;
        this.diagonalCost = diagonalCost;
        this.turnPenalty = turnPenalty;
        this.neighborCount = neighborCount;
        // Every per-cell array has a fixed 5000 entries and indices are stored as short, so width
        // times height must not exceed 5000.
        this.parents = new short[5000];
        this.openPrev = new short[5000];
        this.openNext = new short[5000];
        this.costSoFar = new short[5000];
        this.heuristic = new short[5000];
        this.openHead = -1;
        this.pathCells = new short[5000];
        this.pathLength = -1;
        this.ready = true;
    }
    
    // A* search; the resulting path is stored from the target back to the start cell
    public final void search(final int startX, final int startY, int prevDir, final int targetX, final int targetY) {
        int targetCol = targetX;
        int targetRow = targetY;
        final int w = this.mapWidth;
        final int h = this.mapHeight;
        // Clears everything left by a previous search; the start cell's parent must stay -1,
        // because the path walk at the end stops there.
        for (int i = 0; i < 5000; ++i) {
            this.parents[i] = -1;
            this.openPrev[i] = -1;
            this.openNext[i] = -1;
            this.costSoFar[i] = 0;
            this.heuristic[i] = 0;
            this.pathCells[i] = 0;
        }
        this.openHead = -1;
        // The start cell is expanded first with cost 0 without ever being in the open list;
        // removeOpen on it changes nothing.
        int startIndex = startY * w + startX;
        while (startIndex != -1) {
            this.removeOpen(startIndex);
            final short baseCost = this.costSoFar[startIndex];
            this.costSoFar[startIndex] = -1;
            this.heuristic[startIndex] = -1;
            final int col = startIndex % w;
            final int row = startIndex / w;
            // Stops with startIndex on the target; if start equals target the path is that single
            // cell.
            if (col == targetCol && row == targetRow) {
                break;
            }
            for (int dir = 0; dir < this.neighborCount; ++dir) {
                final int nc = col + PathFinder.neighborOffsets[dir << 1];
                final int nr = row + PathFinder.neighborOffsets[(dir << 1) + 1];
                if (nc >= 0 && nc < w && nr >= 0 && nr < h) {
                    final int nidx = nr * w + nc;
                    if (this.costSoFar[nidx] != -1) {
                        // Diagonal moves cost diagonalCost and are refused when either orthogonal
                        // cell they pass is blocked, so the path cannot cut a blocked corner.
                        int moveCost = this.straightCost;
                        if (dir >= 4) {
                            moveCost = this.diagonalCost;
                            final int ccol = startIndex % w;
                            final int crow = startIndex / w;
                            if (dir == 4) {
                                if ((this.blockGrid[crow * this.mapWidth + ccol - 1] & this.blockMask) != 0x0 || (this.blockGrid[(crow - 1) * this.mapWidth + ccol] & this.blockMask) != 0x0) {
                                    continue;
                                }
                            }
                            else if (dir == 5) {
                                if ((this.blockGrid[crow * this.mapWidth + ccol + 1] & this.blockMask) != 0x0 || (this.blockGrid[(crow - 1) * this.mapWidth + ccol] & this.blockMask) != 0x0) {
                                    continue;
                                }
                            }
                            else if (dir == 6) {
                                if ((this.blockGrid[crow * this.mapWidth + ccol - 1] & this.blockMask) != 0x0 || (this.blockGrid[(crow + 1) * this.mapWidth + ccol] & this.blockMask) != 0x0) {
                                    continue;
                                }
                            }
                            else if (dir == 7 && ((this.blockGrid[crow * this.mapWidth + ccol + 1] & this.blockMask) != 0x0 || (this.blockGrid[(crow + 1) * this.mapWidth + ccol] & this.blockMask) != 0x0)) {
                                continue;
                            }
                        }
                        if ((this.blockGrid[nr * this.mapWidth + nc] & this.blockMask) != 0x0) {
                            continue;
                        }
                        // Continuing in prevDir adds no penalty. Example: with straightCost 10 and
                        // turnPenalty 5, after heading in direction 3 a step in direction 3 costs
                        // 10 and a step in direction 0 costs 15.
                        final int newCost = baseCost + moveCost + ((prevDir == dir) ? 0 : this.turnPenalty);
                        int estimate = 0;
                        final int dx = Math.abs(nc - targetCol);
                        final int dy = Math.abs(nr - targetRow);
                        // Four neighbours use Manhattan distance; eight use diagonal steps for the
                        // shorter axis plus straight steps for the rest. Example: diagonalCost 14,
                        // straightCost 10, dx 3, dy 1 gives 14 + 20 = 34.
                        if (this.neighborCount == 4) {
                            estimate = this.straightCost * (dx + dy);
                        }
                        else {
                            estimate = ((dx > dy) ? (this.diagonalCost * dy + this.straightCost * (dx - dy)) : (this.diagonalCost * dx + this.straightCost * (dy - dx)));
                        }
                        // Takes the neighbour when it is in no list yet (no links and not the
                        // head) or when this route is cheaper. It is unlinked and reinserted so
                        // the list stays sorted.
                        if ((this.openPrev[nidx] == -1 && this.openNext[nidx] == -1 && this.openHead != nidx) || this.costSoFar[nidx] > newCost) {
                            this.parents[nidx] = (short)startIndex;
                            this.costSoFar[nidx] = (short)newCost;
                            this.heuristic[nidx] = (short)estimate;
                            this.removeOpen(nidx);
                            this.insertOpen(nidx);
                        }
                    }
                }
            }
            // The cheapest open cell is expanded next; an empty list leaves -1 and ends the loop.
            startIndex = this.openHead;
            if (startIndex == -1) {
                continue;
            }
            // Rebuilds prevDir from the parent-to-cell step, testing columns first, so a diagonal
            // step yields 2 or 3. After the first expansion, diagonal moves therefore always pay
            // turnPenalty. Example: parent in column 2 and cell in column 3 gives 3.
            final short parentIndex = this.parents[startIndex];
            if (startIndex % w != parentIndex % w) {
                if (startIndex % w > parentIndex % w) {
                    prevDir = 3;
                }
                else {
                    prevDir = 2;
                }
            }
            else if (startIndex / w > parentIndex / w) {
                prevDir = 1;
            }
            else {
                prevDir = 0;
            }
        }
        // No route exists, so getPathLength will report 0.
        if (startIndex == -1) {
            this.pathLength = -1;
            return;
        }
        this.pathLength = 0;
        // Example: a start next to the target fills two slots, pathLength counts to 2 and then
        // drops to 1, so getPathLength reports 2.
        while (startIndex != -1) {
            final int col2 = startIndex % w;
            final int row2 = startIndex / w;
            this.pathCells[this.pathLength++] = (short)(row2 * this.mapWidth + col2);
            startIndex = this.parents[startIndex];
        }
        --this.pathLength;
    }
    
    /**
     * Adds back the slot removed at the end of search, giving the number of path cells.
     */
    public final int getPathLength() {
        return this.pathLength + 1;
    }
    
    public final int getPathX(final int idx) {
        return this.pathCells[idx] % this.mapWidth;
    }
    
    public final int getPathY(final int idx) {
        return this.pathCells[idx] / this.mapWidth;
    }
    
    /**
     * Inserts before the first cell whose total is strictly larger, so cells with equal totals are
     * expanded in arrival order; an empty list makes the cell the head. Example: totals 10, 12, 12
     * with a new 12 places it after both 12s.
     */
    private void insertOpen(final int idx) {
        if (this.openHead == -1) {
            this.openHead = idx;
            return;
        }
        final int newF = this.costSoFar[idx] + this.heuristic[idx];
        int curIdx = this.openHead;
        while (curIdx != -1) {
            if (newF < this.costSoFar[curIdx] + this.heuristic[curIdx]) {
                if (this.openPrev[curIdx] == -1) {
                    this.openHead = idx;
                }
                else {
                    final short n = this.openPrev[curIdx];
                    this.openNext[n] = (short)idx;
                }
                this.openPrev[idx] = this.openPrev[curIdx];
                this.openNext[idx] = (short)curIdx;
                this.openPrev[curIdx] = (short)idx;
                return;
            }
            if (this.openNext[curIdx] == -1) {
                this.openNext[curIdx] = (short)idx;
                this.openPrev[idx] = (short)curIdx;
                return;
            }
            curIdx = this.openNext[curIdx];
        }
    }
    
    /**
     * Unlinks a cell, moving openHead on when it was the head, and resets its links to -1; for a
     * cell not in the list nothing changes.
     */
    private void removeOpen(final int idx) {
        if (this.openNext[idx] != -1) {
            final short next = this.openNext[idx];
            this.openPrev[next] = this.openPrev[idx];
        }
        if (this.openHead == idx) {
            this.openHead = this.openNext[idx];
        }
        else if (this.openPrev[idx] != -1) {
            final short prev = this.openPrev[idx];
            this.openNext[prev] = this.openNext[idx];
        }
        this.openPrev[idx] = -1;
        this.openNext[idx] = -1;
    }
}
